package com.vmware.o6jia.context.support;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Bundle state, class loader and web context path helpers shared by the activator and the web
 * registration code.
 */
public final class OsgiBundleUtils {

    private static final String WEB_CONTEXT_PATH_HEADER = "Web-ContextPath";

    private static final String O6JIA_CONTEXT_PACKAGE = "com.vmware.o6jia.context";

    private OsgiBundleUtils() {
        // Util class
    }

    public static boolean isBundleActive(Bundle bundle) {
        return bundle != null && bundle.getState() == Bundle.ACTIVE;
    }

    public static boolean isBundleInstalled(Bundle bundle) {
        return bundle != null && bundle.getState() == Bundle.INSTALLED;
    }

    /**
     * The class loader of the bundle's current wiring, or null when the bundle is not resolved.
     */
    public static ClassLoader getBundleClassLoader(Bundle bundle) {
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        return wiring != null ? wiring.getClassLoader() : null;
    }

    /**
     * The Web-ContextPath header of the bundle; null for a null bundle or one without the header.
     */
    public static String getContextPath(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return bundle.getHeaders().get(WEB_CONTEXT_PATH_HEADER);
    }

    /**
     * The class loader of the bundle that the given bundle's com.vmware.o6jia.context package is
     * wired to, or null when the bundle does not import that package.
     */
    public static ClassLoader getO6jiaContextClassLoader(BundleContext bundleContext) {
        BundleWiring wiring = bundleContext.getBundle().adapt(BundleWiring.class);
        if (wiring == null) {
            return null;
        }
        for (BundleWire wire : wiring.getRequiredWires(PackageNamespace.PACKAGE_NAMESPACE)) {
            if (O6JIA_CONTEXT_PACKAGE.equals(wire.getCapability().getAttributes().get(PackageNamespace.PACKAGE_NAMESPACE))) {
                return wire.getProviderWiring().getClassLoader();
            }
        }
        return null;
    }
}
