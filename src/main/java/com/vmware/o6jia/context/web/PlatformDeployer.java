/*
 * Starts the platform bundles in the order given by the ordered.platform.bundles property of
 * platform.bundles.properties, found in the OSGi configuration area. Each listed name is matched
 * to an installed bundle by the file-name part of its location. The name list and the
 * name-to-bundle map are both built once in the constructor, so later calls see only the bundles
 * installed then. A missing bundle or a failed start becomes an ArtifactDeploymentException, and
 * starting the extension framework jar also posts a platform-deployed event.
 */
package com.vmware.o6jia.context.web;

import com.vmware.o6jia.context.support.OsgiBundleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

class PlatformDeployer {

    private static final String EXTENSION_FRAMEWORK_JAR = "extension_framework_server.jar";
    /**
     * Event topic posted once the extension framework jar has started.
     */
    public static final String CORE_PLATFORM_DEPLOYED = "o6jia/platform/DEPLOYED";

    private static final Log _logger =
            LogFactory.getLog(MethodHandles.lookup().lookupClass());

    private final BundleContext _context;
    private final String[] _platformJarNames;
    private final Map<String, Bundle> _bundlesByFileName;

    PlatformDeployer(BundleContext context)
            throws URISyntaxException, IOException {
        _context = context;
        _platformJarNames = getOrderedJarNames();
        _bundlesByFileName = getBundlesByFile();
    }

    void deployAll() throws Exception {
        // The configured order is kept. A bundle that OsgiBundleUtils.isBundleInstalled rejects is
        // logged and skipped rather than failing the run.
        for (String fileName : _platformJarNames) {
            Bundle bundle = _bundlesByFileName.get(fileName);
            if (bundle == null) {
                throw new ArtifactDeploymentException("Cannot find bundle for "
                        + fileName +
                        " Shutting down server! Please keep platform.bundles.properties in sync!");
            } else if (!OsgiBundleUtils.isBundleInstalled(bundle)) {
                _logger.error("Bundle " + bundle + " is not INSTALLED");
            } else {
                try {
                    bundle.start();
                    // File names are compared ignoring case.
                    if (EXTENSION_FRAMEWORK_JAR.equalsIgnoreCase(fileName)) {
                        postUserRegionReadyEvent();
                    }
                } catch (BundleException e) {
                    _logger.error("Error starting bundle " + fileName, e);
                    throw new ArtifactDeploymentException(e.getMessage());
                }
            }
        }
    }

    boolean isPlatformBundle(final Bundle bundle) {
        for(String fileName : _platformJarNames) {
            Bundle platformBundle = _bundlesByFileName.get(fileName);
            // Platform membership is decided by bundle id, looked up through the configured names.
            if (bundle.getBundleId() == platformBundle.getBundleId()) {
                return true;
            }
        }
        return false;
    }

    private String[] getOrderedJarNames()
            throws URISyntaxException, IOException {
        URI configAreaUri = new URI(_context.getProperty("osgi.configuration.area"));
        Properties properties = new Properties();
        URI platformBundlePropsUri =
                new URI(configAreaUri + "/platform.bundles.properties");

        try (InputStream pbPropertiesIs =
                     platformBundlePropsUri.toURL().openStream()) {
            properties.load(pbPropertiesIs);
        }

        String platformBundlePropertiesContents =
                (String) properties.get("ordered.platform.bundles");

        // A missing or empty property yields no names, so deployAll does nothing and no bundle
        // counts as platform.
        if (StringUtils.isEmpty(platformBundlePropertiesContents)) {
            return new String[0];
        }

        // Names are split on commas with no trimming; for example "a.jar,b.jar" gives "a.jar" and
        // "b.jar".
        return platformBundlePropertiesContents.split(",");
    }

    private Map<String, Bundle> getBundlesByFile() {
        Map<String, Bundle> result = new HashMap<>();
        for (final Bundle bundle : _context.getBundles()) {
            // Only the second "/"-separated segment is used, for example "plugins/x.jar" gives
            // "x.jar". Locations without a "/" are skipped, and a later bundle with the same
            // segment replaces an earlier one.
            String[] pluginAndFileName = bundle.getLocation().split("/");
            if (pluginAndFileName.length > 1) {
                result.put(pluginAndFileName[1], bundle);
            }
        }
        return result;
    }

    private void postUserRegionReadyEvent() {

        ServiceReference<EventAdmin> eventAdminServiceRef =
                _context.getServiceReference(EventAdmin.class);
        // Without an EventAdmin service no event is posted.
        if (eventAdminServiceRef != null) {
            Event event = new Event(CORE_PLATFORM_DEPLOYED,
                    new HashMap<String, String>());

            EventAdmin eventAdmin = _context.getService(eventAdminServiceRef);
            // postEvent hands the event over for asynchronous delivery, so this returns without
            // waiting for handlers.
            eventAdmin.postEvent(event);

            _context.ungetService(eventAdminServiceRef);
        }
    }
}
