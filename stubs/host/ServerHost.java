// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package host;

import com.vmware.vise.util.common.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletMapping;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.MappingMatch;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.websocket.server.WsSci;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the server that hosted the bundle (a host program, not rebuilt): an embedded
 * Equinox with Equinox's HTTP service, EventAdmin and JSP support, bridged into an embedded
 * Tomcat 9 on 127.0.0.1. It installs the project's bundle, then the plugins of HOME/plugins, starts
 * the project's bundle, then the remaining plugins, and posts o6jia/coreplugins/DEPLOYED. The
 * framework stops bundles in the reverse of their install order, so the project's bundle hears the
 * plugins stop.
 * <p>
 * Start: {@code java -cp target/classes:$(cat target/host.classpath) host.ServerHost [HOME]}.
 * Settings (system properties): o6jia.http.port (Tomcat's port, default 9090), o6jia.bundle (the
 * project's bundle jar, default target/com.vmware.o6jia.context.web.jar).
 */
public final class ServerHost {

    public static final String BUNDLE_PROPERTY = "o6jia.bundle";

    public static final String CORE_PLUGINS_DEPLOYED = "o6jia/coreplugins/DEPLOYED";

    /** Packages of the host's class path that the system bundle exports, by prefix. */
    private static final List<String> EXPORTED_PREFIXES = Arrays.asList("javax.servlet", "javax.el",
            "javax.websocket", "javax.annotation", "org.apache.jasper", "org.apache.tomcat", "org.springframework", "org.apache.commons.logging",
            "org.apache.commons.lang3", "org.apache.http", "org.osgi.service.event", "com.vmware.vise", "org.eclipse.virgo.web.dm");

    /** A class of each host bundle, whose jar on the class path is installed. */
    private static final List<String> HOST_BUNDLE_CLASSES = Arrays.asList(
            "org.osgi.service.http.HttpService",
            "org.osgi.service.http.whiteboard.HttpWhiteboardConstants",
            "org.apache.felix.eventadmin.impl.Activator",
            "org.eclipse.equinox.http.servlet.HttpServiceServlet",
            "org.eclipse.equinox.jsp.jasper.JspServlet");

    private static final HttpServletMapping NO_MAPPING = new HttpServletMapping() {
        @Override
        public String getMatchValue() {
            return "";
        }

        @Override
        public String getPattern() {
            return "";
        }

        @Override
        public String getServletName() {
            return "";
        }

        @Override
        public MappingMatch getMappingMatch() {
            return null;
        }
    };

    private final Framework _framework;

    private final Tomcat _tomcat;

    private ServerHost(Framework framework, Tomcat tomcat) {
        _framework = framework;
        _tomcat = tomcat;
    }

    public static void main(String[] args) throws Exception {
        ServerHost host = start(new File(args.length > 0 ? args[0] : "home"));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "host stop"));
        System.err.println("[host] started on 127.0.0.1:" + Environment.tomcatHttpPort());
        host._framework.waitForStop(0);
    }

    public static ServerHost start(File home) throws Exception {
        File storage = Files.createTempDirectory("o6jia-host").toFile();
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, systemPackagesExtra());
        config.put("osgi.configuration.area", new File(home, "configuration").getAbsoluteFile().toURI().toString());
        Framework framework = new EquinoxFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();

        Bundle httpServletBundle = null;
        for (String hostBundleClass : HOST_BUNDLE_CLASSES) {
            String jar = jarOf(hostBundleClass);
            Bundle bundle = context.installBundle(new File(jar).toURI().toString());
            bundle.start();
            if (hostBundleClass.startsWith("org.eclipse.equinox.http.servlet")) {
                httpServletBundle = bundle;
            }
        }

        TomcatURLStreamHandlerFactory.disable();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(storage, "tomcat").getAbsolutePath());
        tomcat.setPort(Integer.parseInt(Environment.tomcatHttpPort()));
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.getConnector().setThrowOnFailure(true);
        Context root = tomcat.addContext("", null);
        root.addServletContainerInitializer(new WsSci(), null);
        Servlet bridge = (Servlet) httpServletBundle
                .loadClass("org.eclipse.equinox.http.servlet.HttpServiceServlet").getConstructor().newInstance();
        Wrapper wrapper = Tomcat.addServlet(root, "bridge", bridge);
        wrapper.setLoadOnStartup(1);
        wrapper.setAsyncSupported(true);
        root.addServletMappingDecoded("/*", "bridge");
        // A bundle servlet's mapping is Equinox's: the bridge's own mapping is hidden from it
        FilterDef hideBridgeMapping = new FilterDef();
        hideBridgeMapping.setFilterName("hide bridge mapping");
        hideBridgeMapping.setAsyncSupported("true");
        hideBridgeMapping.setFilter((request, response, chain) -> chain.doFilter(
                new HttpServletRequestWrapper((HttpServletRequest) request) {
                    @Override
                    public HttpServletMapping getHttpServletMapping() {
                        return NO_MAPPING;
                    }
                }, response));
        root.addFilterDef(hideBridgeMapping);
        FilterMap hideBridgeMappingMap = new FilterMap();
        hideBridgeMappingMap.setFilterName("hide bridge mapping");
        hideBridgeMappingMap.addURLPatternDecoded("/*");
        root.addFilterMap(hideBridgeMappingMap);
        tomcat.start();

        String bundleJar = System.getProperty(BUNDLE_PROPERTY, "target/com.vmware.o6jia.context.web.jar");
        Bundle projectBundle = context.installBundle(new File(bundleJar).getAbsoluteFile().toURI().toString());
        List<Bundle> plugins = new ArrayList<>();
        File[] pluginFiles = new File(home, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (pluginFiles != null) {
            Arrays.sort(pluginFiles);
            for (File pluginFile : pluginFiles) {
                try (InputStream in = new FileInputStream(pluginFile)) {
                    plugins.add(context.installBundle("plugins/" + pluginFile.getName(), in));
                }
            }
        }
        projectBundle.start();

        for (Bundle plugin : plugins) {
            if (plugin.getState() != Bundle.ACTIVE && plugin.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                plugin.start();
            }
        }
        ServiceTracker<EventAdmin, EventAdmin> eventAdmin = new ServiceTracker<>(context, EventAdmin.class, null);
        eventAdmin.open();
        eventAdmin.waitForService(30000).postEvent(new Event(CORE_PLUGINS_DEPLOYED, Collections.emptyMap()));
        eventAdmin.close();
        return new ServerHost(framework, tomcat);
    }

    public Framework getFramework() {
        return _framework;
    }

    public void stop() {
        try {
            _framework.stop();
            _framework.waitForStop(30000);
            _tomcat.stop();
            _tomcat.destroy();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String jarOf(String className) {
        URL classFile = ClassLoader.getSystemResource(className.replace('.', '/') + ".class");
        String jarUrl = classFile.getPath();
        return jarUrl.substring("file:".length(), jarUrl.indexOf("!/"));
    }

    /**
     * The packages of the class path under EXPORTED_PREFIXES, at the versions that their jars
     * export them, else at the jar's version; javax.servlet also at 3.1.0 for older importers.
     */
    private static String systemPackagesExtra() throws Exception {
        Set<String> exports = new LinkedHashSet<>();
        exports.add("javax.servlet;version=3.1.0");
        exports.add("javax.servlet.http;version=3.1.0");
        exports.add("javax.servlet.descriptor;version=3.1.0");
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isDirectory()) {
                addPackages(exports, packagesIn(file, file), "0.0.0");
            } else if (file.getName().endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    Manifest manifest = jar.getManifest();
                    String exportHeader = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.EXPORT_PACKAGE);
                    if (exportHeader != null) {
                        for (ManifestElement element : ManifestElement.parseHeader(Constants.EXPORT_PACKAGE, exportHeader)) {
                            String version = element.getAttribute(Constants.VERSION_ATTRIBUTE);
                            addPackages(exports, Arrays.asList(element.getValueComponents()), version == null ? "0.0.0" : version);
                        }
                    } else {
                        Set<String> packages = new LinkedHashSet<>();
                        for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                            String name = entries.nextElement().getName();
                            if (name.endsWith(".class") && name.indexOf('/') > 0) {
                                packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
                            }
                        }
                        String version = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
                        addPackages(exports, packages, version == null ? "0.0.0" : version.replaceAll("[^0-9.].*", ""));
                    }
                }
            }
        }
        return String.join(",", exports);
    }

    private static void addPackages(Set<String> exports, Iterable<String> packages, String version) {
        for (String pkg : packages) {
            for (String prefix : EXPORTED_PREFIXES) {
                if (pkg.equals(prefix) || pkg.startsWith(prefix + ".")) {
                    exports.add(pkg + ";version=" + version);
                }
            }
        }
    }

    private static Set<String> packagesIn(File root, File dir) throws IOException {
        Set<String> packages = new LinkedHashSet<>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                packages.addAll(packagesIn(root, file));
            } else if (file.getName().endsWith(".class")) {
                packages.add(root.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '.'));
            }
        }
        return packages;
    }
}
