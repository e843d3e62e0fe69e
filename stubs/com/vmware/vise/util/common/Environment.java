// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package com.vmware.vise.util.common;

/**
 * Stand-in for the vendor's server environment (not served by any registry): the HTTP port of the
 * host's Tomcat, from the system property o6jia.http.port, which the host's start also uses.
 */
public final class Environment {

    public static final String HTTP_PORT_PROPERTY = "o6jia.http.port";

    private Environment() {
    }

    public static String tomcatHttpPort() {
        return System.getProperty(HTTP_PORT_PROPERTY, "9090");
    }
}
