/*
 * Starts one shared host with six plugin jars, each built from manifest headers, classes and
 * resources. The tests then check the host's log and HTTP answers. Every plugin is written before
 * host.start, and start waits until the listener has heard mvc start, so the tests begin after
 * deployment. Two tests build their own Host, so they can stop and restart the project's bundle
 * without disturbing the shared one.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import plugins.Greeter;
import plugins.HelloController;
import plugins.ListenerActivator;

/** Jobs 2, 5, 6 and 7: Spring contexts, Spring MVC, bundle stop and update, and lifecycle listeners. */
class SpringTest {

    /**
     * Comma-separated Import-Package value for the mvc plugin; each concatenated piece must end or
     * begin with a comma, or two package names would fuse into one.
     */
    private static final String MVC_IMPORTS = "javax.servlet,javax.servlet.descriptor,javax.servlet.http,"
            + "org.springframework.web.context,org.springframework.web.servlet,org.springframework.stereotype,"
            + "org.springframework.web.bind.annotation,org.eclipse.virgo.web.dm";

    /**
     * Shared by every test in the class; tests that stop a bundle in it start it again, so later
     * tests still find it active.
     */
    private static Host host;

    /**
     * Writes a jar named jarName into the given host with Greeter and META-INF/spring/context.xml
     * and returns its file; version 1.2.3 is what the listener test expects to hear as
     * spring:1.2.3.
     */
    static File springBundle(Host host, String jarName) throws Exception {
        return host.plugin(jarName, Map.of("Bundle-SymbolicName", "spring", "Bundle-Version", "1.2.3",
                "Import-Package", "org.osgi.framework"),
                List.of(Greeter.class), Map.of("META-INF/spring/context.xml", Host.resource("spring/context.xml")));
    }

    /**
     * Finds the project's bundle by its location, the absolute file URI of the default bundle jar;
     * getBundle gives null when no installed bundle has that location.
     */
    private static Bundle activator(Host host) {
        return host.server.getFramework().getBundleContext().getBundle(
                new File("target/com.vmware.o6jia.context.web.jar").getAbsoluteFile().toURI().toString());
    }

    /**
     * Limit -1 keeps trailing empty strings, so an occurrence at the very end still counts: "xAyA"
     * split on "A" gives three parts, count 2, where the default limit gives two parts and count
     * 1. The text is a regular expression, which the callers' plain texts satisfy.
     */
    private static int count(String log, String text) {
        return log.split(text, -1).length - 1;
    }

    @BeforeAll
    static void start() throws Exception {
        host = new Host();
        host.plugin("a-listener.jar", Map.of("Bundle-SymbolicName", "listener", "Bundle-Activator", ListenerActivator.class.getName(),
                "Import-Package", "org.osgi.framework,org.eclipse.virgo.kernel.install.artifact"),
                List.of(ListenerActivator.class), Map.of());
        springBundle(host, "spring.jar");
        // No classes and bad.xml as its context, so its context start fails, which the first test
        // finds in the log.
        host.plugin("bad.jar", Map.of("Bundle-SymbolicName", "bad"), List.of(),
                Map.of("META-INF/spring/context.xml", Host.resource("spring/bad.xml")));
        // Its web.xml names a class the jar lacks, which the listener test expects as the
        // ClassNotFoundException cause.
        host.plugin("badweb.jar", Map.of("Bundle-SymbolicName", "badweb", "Web-ContextPath", "/badweb",
                "Import-Package", "javax.servlet"), List.of(), Map.of("WEB-INF/web.xml", Host.resource("spring/badweb.xml")));
        host.plugin("mvc.jar", Map.of("Bundle-SymbolicName", "mvc", "Web-ContextPath", "/mvc", "Import-Package", MVC_IMPORTS),
                List.of(HelloController.class), Map.of("WEB-INF/web.xml", Host.resource("spring/web.xml"),
                        "WEB-INF/root.xml", Host.resource("spring/root.xml"), "WEB-INF/mvc-servlet.xml", Host.resource("spring/mvc-servlet.xml")));
        // Serves v.txt as "first"; the update test replaces it with "second".
        host.plugin("upd.jar", Map.of("Bundle-SymbolicName", "upd", "Web-ContextPath", "/upd"), List.of(),
                Map.of("v.txt", "first"));
        host.start();
        host.awaitLog("heard onStarted mvc:0.0.0");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void aBundlesSpringContextIsBuiltFromItsClassesAndClosedWhenItStops() throws Exception {
        host.awaitLog("greeter created in spring");
        assertTrue(host.log().contains("Starting an application context for bundle bad FAILED"), host.log());
        Bundle spring = host.server.getFramework().getBundleContext().getBundle("plugins/spring.jar");
        // Counts are taken before the stop so the checks compare increments, not totals that
        // earlier starts already raised.
        int created = count(host.log(), "greeter created in spring");
        int closed = count(host.log(), "greeter closed in spring");
        spring.stop();
        // Checked without waiting, so the close must be logged before stop returns.
        assertEquals(closed + 1, count(host.log(), "greeter closed in spring"), host.log());
        spring.start();
        // The restarted context is built asynchronously, so this polls instead of asserting once.
        host.await("a second context", () -> count(host.log(), "greeter created in spring") == created + 1);
    }

    @Test
    void activeBundlesGetTheirContextWhenTheActivatorStarts() throws Exception {
        try (Host other = new Host()) {
            springBundle(other, "spring.jar");
            other.start();
            other.awaitLog("greeter created in spring");
            Bundle activator = activator(other);
            int created = count(other.log(), "greeter created in spring");
            // The count is checked right after start without waiting, so the activator must build
            // a context for the already active spring bundle before its start returns; exactly one
            // new one is expected.
            activator.stop();
            activator.start();
            assertEquals(created + 1, count(other.log(), "greeter created in spring"), other.log());
        }
    }

    @Test
    void withoutAnHttpServiceSpringBundlesStillGetTheirContexts() throws Exception {
        try (Host other = new Host()) {
            other.start();
            BundleContext context = other.server.getFramework().getBundleContext();
            Bundle activator = activator(other);
            // The activator is stopped before the HTTP servlet bundle and started after it, so it
            // starts with no HTTP service present.
            activator.stop();
            for (Bundle bundle : context.getBundles()) {
                if ("org.eclipse.equinox.http.servlet".equals(bundle.getSymbolicName())) {
                    bundle.stop();
                }
            }
            activator.start();
            // The jar is written only after other.start, so it is installed here by hand from its
            // file URI.
            Bundle spring = context.installBundle(springBundle(other, "spring.jar").toURI().toString());
            spring.start();
            other.awaitLog("greeter created in spring");
            spring.stop();
            other.awaitLog("greeter closed in spring");
            // the framework logs a listener's exception in a file of its configuration area
            assertEquals(0, new File(other.home, "configuration").listFiles((dir, name) -> name.endsWith(".log")).length);
        }
    }

    @Test
    void dispatcherServletHandlersAnswerWithTheRootContextsBeans() {
        assertEquals("200 hello from the root context", host.get("/mvc/api/hello"));
        assertEquals("200 item", host.request("POST", "/mvc/api/items/7"));
    }

    @Test
    void lifecycleListenersHearEveryDeploymentPastAFailingListener() {
        String log = host.log();
        assertTrue(log.contains("heard onStarted spring:1.2.3"), log);
        assertTrue(log.contains("heard onStarted upd:0.0.0"), log);
        // The listener prints the cause of the failure it hears, so "cause" is followed by the
        // wrapped exception.
        assertTrue(log.contains("heard onStartFailed bad:0.0.0 cause"), log);
        assertTrue(log.contains("heard onStartFailed badweb:0.0.0 cause java.lang.ClassNotFoundException: plugins.Missing"), log);
    }

    @Test
    void anUpdatedBundleServesItsNewContent() throws Exception {
        assertEquals("200 first", host.awaitGet("/upd/v.txt"));
        // Same symbolic name and context path as upd.jar, with only v.txt changed; update reads
        // the new content from the stream while the bundle keeps its location.
        File second = host.plugin(new File(host.home, "upd2.jar").getAbsolutePath(),
                Map.of("Bundle-SymbolicName", "upd", "Web-ContextPath", "/upd"), List.of(), Map.of("v.txt", "second"));
        // Looked up by its install location, "plugins/" followed by the file name.
        Bundle upd = host.server.getFramework().getBundleContext().getBundle("plugins/upd.jar");
        try (InputStream in = new FileInputStream(second)) {
            upd.update(in);
        }
        host.await("the new content", () -> host.get("/upd/v.txt").equals("200 second"));
    }
}
