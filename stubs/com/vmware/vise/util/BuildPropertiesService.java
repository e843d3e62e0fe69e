package com.vmware.vise.util;

/**
 * Stand-in for the vendor's build properties service (not served by any registry).
 */
public interface BuildPropertiesService {

    boolean isReleaseBuild();

    String getWebContextPath();
}
