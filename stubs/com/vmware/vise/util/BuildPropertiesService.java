// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package com.vmware.vise.util;

/**
 * Stand-in for the vendor's build properties service (not served by any registry).
 */
public interface BuildPropertiesService {

    boolean isReleaseBuild();

    String getWebContextPath();
}
