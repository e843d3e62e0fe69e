// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package com.vmware.vise.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the vendor's annotation (not served by any registry): marks a member whose
 * visibility is wider only so that tests can reach it.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}
