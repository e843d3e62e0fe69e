// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package com.vmware.vise.util;

/**
 * Stand-in for the vendor's build properties service (not served by any registry): the build kind
 * comes from the system property o6jia.release.build (default false) and the client's web context
 * path from o6jia.web.context.path (default /ui).
 */
public class BuildPropertiesServiceImpl implements BuildPropertiesService {

    @Override
    public boolean isReleaseBuild() {
        return Boolean.getBoolean("o6jia.release.build");
    }

    @Override
    public String getWebContextPath() {
        return System.getProperty("o6jia.web.context.path", "/ui");
    }
}
