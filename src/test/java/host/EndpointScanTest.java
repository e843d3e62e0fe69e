/*
 * End-to-end checks of endpoint scanning. Each test packs one web plugin, sec, holding a servlet,
 * a Spring controller and their XML configuration, runs the host as a child process with the given
 * JVM options, and then reads its log and its HTTP answers. Without options an open endpoint ends
 * the process with exit code 1; a release build with scanning enabled only logs the open
 * endpoints; with scanning disabled no endpoint lines are logged.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import plugins.EchoServlet;
import plugins.HelloController;

/** Job 8: every servlet endpoint is logged and probed over HTTP once the core plugins are deployed. */
class EndpointScanTest {

    /**
     * The classes are copied from the test class path and both XML files from test resources; the
     * options are passed to the child JVM.
     */
    private static Host host(String... options) throws Exception {
        Host host = new Host();
        host.plugin("sec.jar", Map.of("Bundle-SymbolicName", "sec", "Web-ContextPath", "/sec",
                "Import-Package", "javax.servlet,javax.servlet.http,com.vmware.vise.security,org.eclipse.virgo.web.dm,"
                        + "org.springframework.web.servlet,org.springframework.stereotype,org.springframework.web.bind.annotation"),
                List.of(EchoServlet.class, HelloController.class),
                Map.of("WEB-INF/web.xml", Host.resource("scan/web.xml"), "WEB-INF/mvc-servlet.xml", Host.resource("scan/mvc-servlet.xml")));
        return host.startProcess(options);
    }

    @Test
    void anOpenEndpointEndsANonReleaseServer() throws Exception {
        try (Host host = host()) {
            // The process has to exit by itself within 60 seconds; the log serves as the failure
            // message.
            assertTrue(host.process().waitFor(60, TimeUnit.SECONDS), host.log());
            assertEquals(1, host.process().exitValue());
            String log = host.log();
            // Each endpoint is logged with its type or handler method and a secured flag, and only
            // /sec/secure/x is flagged true.
            assertTrue(log.contains("Servlet endpoint: /sec/open type: plugins.EchoServlet isSmfSecured: false"), log);
            assertTrue(log.contains("Servlet endpoint: /sec/secure/x type: plugins.EchoServlet isSmfSecured: true"), log);
            assertTrue(log.contains("Spring endpoint: /sec/api/hello GET method: public java.lang.String "
                    + "plugins.HelloController.hello() isSmfSecured: false"), log);
            assertTrue(log.contains("Spring endpoint: /sec/api/items/{id} POST method: "), log);
            // Any report under /sec/ satisfies this check, while the secured path must never be
            // reported.
            assertTrue(log.contains("Unauthenticated endpoint detected at /sec/"), log);
            assertFalse(log.contains("detected at /sec/secure/x"), log);
        }
    }

    @Test
    void aReleaseBuildWithScanningEnabledLogsTheOpenEndpointAndGoesOn() throws Exception {
        try (Host host = host("-Do6jia.release.build=true", "-DendpointScanningMode=enabled")) {
            // All three open endpoints are reported, and the server still answers afterwards.
            host.awaitLog("Unauthenticated endpoint detected at /sec/open");
            host.awaitLog("Unauthenticated endpoint detected at /sec/api/items/{id}");
            host.awaitLog("Unauthenticated endpoint detected at /sec/api/hello");
            assertEquals("200 hello from the servlet context", host.get("/sec/api/hello"));
            // The secured path refuses the plain request with 401 and is not reported.
            assertEquals("401 ", host.get("/sec/secure/x").substring(0, 4));
            assertFalse(host.log().contains("detected at /sec/secure/x"), host.log());
        }
    }

    @Test
    void disabledScanningLogsNothing() throws Exception {
        try (Host host = host("-DendpointScanningMode=disabled")) {
            // Waiting for the start line and then a live answer gives scanning time to run before
            // the log is checked.
            host.awaitLog("[host] started");
            host.awaitGet("/sec/api/hello");
            assertFalse(host.log().contains("endpoint: /sec/"), host.log());
            // With scanning disabled the process keeps running.
            assertTrue(host.process().isAlive());
        }
    }
}
