package plugins;

import org.osgi.framework.BundleContext;

/** A bean of a plugin's Spring context: prints when it is created from its bundle and when it is closed. */
public class Greeter {

    private final String _bundleName;

    public Greeter(BundleContext bundleContext) {
        _bundleName = bundleContext.getBundle().getSymbolicName();
        System.err.println("greeter created in " + _bundleName);
    }

    public void close() {
        System.err.println("greeter closed in " + _bundleName);
    }
}
