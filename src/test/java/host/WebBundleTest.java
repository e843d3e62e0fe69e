/*
 * Starts one host with two web bundles, web and other, each deployed from a web.xml resource.
 * start waits until web's error page answers, since error pages are registered last. The tests
 * then send HTTP and WebSocket requests under /web and /other. One test stops and restarts web and
 * waits for deployment again, so the tests that follow find it served.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import plugins.EchoEndpoint;
import plugins.EchoServlet;
import plugins.HelloTag;
import plugins.ReadingListener;
import plugins.SharingListener;
import plugins.TrailFilter;

/** Jobs 3, 6, 9 and 10: web bundles' web.xml deployed through the host. */
class WebBundleTest {

    /**
     * Import-Package value shared by both bundles; as in the Spring test, each joined piece keeps
     * its comma.
     */
    private static final String IMPORTS = "javax.servlet,javax.servlet.descriptor,javax.servlet.http,"
            + "javax.servlet.jsp,javax.servlet.jsp.tagext,javax.websocket,javax.websocket.server,"
            + "org.springframework.web.filter,com.vmware.o6jia.context.web.filter";

    private static Host host;

    /**
     * Held so the stop test can stop and start the web bundle directly.
     */
    private static Bundle web;

    @BeforeAll
    static void start() throws Exception {
        host = new Host();
        // Both JSPs use the taglib URI declared in META-INF/hello.tld; errors/ holds the 404 page
        // and the catch-all page, and start.html exists both at the root and in docs/ for the
        // welcome-file checks.
        host.plugin("web.jar", Map.of("Bundle-SymbolicName", "web", "Web-ContextPath", "/web", "Import-Package", IMPORTS),
                List.of(EchoServlet.class, TrailFilter.class, SharingListener.class, ReadingListener.class,
                        EchoEndpoint.class, HelloTag.class),
                Map.of("WEB-INF/web.xml", Host.resource("web/web.xml"), "META-INF/hello.tld", Host.resource("web/hello.tld"),
                        "pages/page.jsp", "page says <%@ taglib uri=\"http://plugins/hello\" prefix=\"h\" %><h:hello/>",
                        "plain.jsp", "plain says <%= 1 + 1 %> <%@ taglib uri=\"http://plugins/hello\" prefix=\"h\" %><h:hello/>",
                        "start.html", "root welcome", "docs/start.html", "docs welcome",
                        "errors/404.html", "not here", "errors/any.html", "any error", "files/a.txt", "a file"));
        // The properties entry maps the alias /pub to /public, so public/p.txt is served while
        // secret.txt, outside it, is not.
        host.plugin("other.jar", Map.of("Bundle-SymbolicName", "other", "Web-ContextPath", "/other", "Import-Package", IMPORTS),
                List.of(EchoServlet.class, TrailFilter.class),
                Map.of("WEB-INF/web.xml", Host.resource("web/other.xml"), "index.html", "other welcome",
                        "META-INF/resources-wl.properties", "/pub=/public", "public/p.txt", "public file",
                        "secret.txt", "secret"));
        host.start();
        web = host.server.getFramework().getBundleContext().getBundle("plugins/web.jar");
        awaitDeployed();
    }

    /** Error pages are the last registration of a web bundle. */
    private static void awaitDeployed() throws InterruptedException {
        // "not here" in the body proves that the 404 error page is registered, not just that the
        // path is missing.
        host.await("the error pages", () -> host.get("/web/nowhere").equals("404 not here"));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void servletsFiltersAndListenersFollowWebXml() {
        // filters in mapping order with their dispatchers, not the other bundle's; listeners shared the context param
        assertEquals("200 echo hi first:REQUEST>second:REQUEST mode=demo #1", host.get("/web/echo/x"));
        // the servlet's second url-pattern is a second instance, which the /echo/* filters skip
        assertEquals("200 echo hi null mode=demo #2", host.get("/web/etag/x"));
        // A path with no mapping gets the 404 error page's content along with the 404 status.
        assertEquals("404 not here", host.get("/web/nothing"));
    }

    @Test
    void staticFilesErrorPagesAndWelcomeFiles() {
        assertEquals("200 a file", host.get("/web/files/a.txt"));
        // error=500 makes EchoServlet call sendError(500), which the catch-all error page answers.
        assertEquals("500 any error", host.get("/web/echo/x?error=500"));
        // each error page also has an alias of its own: location, token and index in the sorted list
        assertEquals("200 not here", host.get("/web/errors/404.htmlerrorForwardServlet0"));
        // Each directory gets its own welcome file: start.html at the root, docs/start.html under
        // docs/.
        assertEquals("200 root welcome", host.get("/web/"));
        assertEquals("200 docs welcome", host.get("/web/docs/"));
        // only the whitelisted aliases are served; a servlet at "/" takes the directory
        assertEquals("200 public file", host.get("/other/pub/p.txt"));
        // With secret.txt not whitelisted, the servlet named root answers: greeting null and a
        // trail of the other bundle's filter only.
        assertTrue(host.get("/other/secret.txt").startsWith("200 root null other:REQUEST"), host.get("/other/secret.txt"));
        assertTrue(host.get("/other/").startsWith("200 root null other:REQUEST"), host.get("/other/"));
    }

    @Test
    void jspPagesCompileWithTheBundlesTagLibrary() {
        // The expression 1 + 1 is evaluated, giving the "2" in the answer.
        assertEquals("200 plain says 2 hello from a tag", host.get("/web/plain.jsp"));
        assertEquals("200 page says hello from a tag", host.get("/web/page"));
    }

    @Test
    void etagFiltersAnswerNotModified() {
        for (String path : new String[] {"/web/etag/x", "/web/etag-ex/x"}) {
            assertTrue(host.get(path).startsWith("200 echo hi"), path);
            // Holds the ETag of the last response, read before the next request replaces it.
            String etag = host.etag;
            assertTrue(etag != null && etag.startsWith("\""), path + " " + etag);
            // A matching If-None-Match gives 304 with an empty body, hence the trailing space.
            assertEquals("304 ", host.request("GET", path, "If-None-Match", etag));
        }
    }

    @Test
    void webSocketEndpointsAnswerUnderTheContextPath() {
        assertEquals("echo a", host.webSocket("/web/echo", "a"));
        assertEquals("echo b", host.webSocket("/web/config-echo", "b"));
        // the servlets' container refuses a class without @ServerEndpoint with its own exception
        assertEquals("200 IllegalArgumentException", host.get("/web/echo/x?endpoint=1"));
    }

    @Test
    void aStoppedBundleAnswers404AndStartsAgain() throws Exception {
        // Each future receives how its session ended, so the test can see that stop closes
        // sessions that are still open.
        CompletableFuture<String> first = new CompletableFuture<>();
        CompletableFuture<String> second = new CompletableFuture<>();
        assertEquals("echo a", host.webSocket("/web/echo", "a", first));
        assertEquals("echo b", host.webSocket("/web/echo", "b", second));
        web.stop();
        // every open session of the bundle's endpoints is closed
        assertEquals("closed 1000", first.get(10, TimeUnit.SECONDS));
        assertEquals("closed 1000", second.get(10, TimeUnit.SECONDS));
        assertTrue(host.get("/web/echo/x").startsWith("404"), host.get("/web/echo/x"));
        assertTrue(host.get("/web/files/a.txt").startsWith("404"));
        // Once the bundle has stopped, the WebSocket handshake at /web/echo fails.
        assertTrue(host.webSocket("/web/echo", "a").startsWith("failed"));
        web.start();
        // Restarting redeploys asynchronously, so this waits for the error pages again before the
        // echo check.
        awaitDeployed();
        assertEquals("echo a", host.webSocket("/web/echo", "a"));
        // the stop removed the bundle's welcome file mappings, so the start adds them without a clash
        assertFalse(host.log().contains("Multiple default files"), host.log());
    }
}
