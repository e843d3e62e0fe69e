/*
 * Runs the host against plugins that each hold only RecordingActivator and checks the order of
 * lines in the log: listed platform bundles start before the rest, the deployed event follows the
 * extension framework bundle, and server start and stop lines frame them. Other cases cover a
 * listed jar that is not installed, a web bundle without web.xml serving a file, and closing
 * Spring contexts when the process is stopped.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import plugins.RecordingActivator;

/** Jobs 1, 2, 4 and 11: platform deployment, a web bundle without web.xml, and the server's stop. */
class PlatformTest {

    /**
     * Each plugin gets its own symbolic name and the same activator; the log lines awaited below
     * carry that name.
     */
    private static void plugin(Host host, String jarName, String symbolicName) throws Exception {
        host.plugin(jarName, Map.of("Bundle-SymbolicName", symbolicName,
                "Bundle-Activator", RecordingActivator.class.getName(),
                "Import-Package", "org.osgi.framework,org.osgi.service.event"),
                List.of(RecordingActivator.class), Map.of());
    }

    @Test
    void platformBundlesStartInTheListedOrderAndTheEventFollowsTheExtensionFramework() throws Exception {
        try (Host host = new Host()) {
            plugin(host, "b.jar", "b");
            plugin(host, "extension_framework_server.jar", "extension");
            plugin(host, "later.jar", "later");
            // Only b.jar and the extension jar are listed, so later.jar starts afterwards as an
            // ordinary plugin.
            host.platformBundles("b.jar,extension_framework_server.jar").start();
            host.awaitLog("plugin started: later");
            host.awaitLog("heard: o6jia/platform/DEPLOYED");
            String log = host.log();
            int b = log.indexOf("plugin started: b");
            int extension = log.indexOf("plugin started: extension");
            int event = log.indexOf("heard: o6jia/platform/DEPLOYED");
            // A missing line gives indexOf -1 and fails the first bound, so every line must be
            // present and in the order server starting, b, extension, then the platform line.
            assertTrue(0 <= b && b < extension && extension < log.indexOf("Platform bundles started."), log);
            assertTrue(extension < event && log.indexOf("[ServerEvent] Server starting...") < b, log);
            assertTrue(log.indexOf("Platform bundles started.") < log.indexOf("plugin started: later"), log);
        }
    }

    @Test
    void aListedJarThatIsNotInstalledEndsTheProcess() throws Exception {
        try (Host host = new Host()) {
            plugin(host, "b.jar", "b");
            // Run as a child process, since the failure ends the whole process with exit code 1.
            host.platformBundles("b.jar,missing.jar").startProcess();
            assertTrue(host.process().waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, host.process().exitValue());
            assertTrue(host.log().contains("Cannot deploy vSphere Client platform."), host.log());
        }
    }

    @Test
    void aWebBundleWithoutWebXmlServesItsFiles() throws Exception {
        try (Host host = new Host()) {
            host.plugin("static.jar", Map.of("Bundle-SymbolicName", "static", "Web-ContextPath", "/static"),
                    List.of(), Map.of("docs/hello.txt", "hello from the bundle"));
            host.start();
            // awaitGet waits until the bundle is registered; the file is served from its entry
            // path under /static.
            assertEquals("200 hello from the bundle", host.awaitGet("/static/docs/hello.txt"));
        }
    }

    @Test
    void theServerLogsItsStopAndClosesSpringContextsOnShutdown() throws Exception {
        try (Host host = new Host()) {
            // springBundle packs the bundle whose application context and greeter bean are watched
            // for.
            SpringTest.springBundle(host, "spring.jar");
            host.startProcess();
            host.awaitLog("application context for bundle spring COMPLETED");
            // destroy asks for normal termination, unlike destroyForcibly in close, so the process
            // can still log its stop and the closed greeter.
            host.process().destroy();
            assertTrue(host.process().waitFor(60, TimeUnit.SECONDS));
            assertTrue(host.log().contains("[ServerEvent] Server stopped."), host.log());
            assertTrue(host.log().contains("[ServerEvent] Server stopping..."), host.log());
            assertTrue(host.log().contains("greeter closed in spring"), host.log());
        }
    }
}
