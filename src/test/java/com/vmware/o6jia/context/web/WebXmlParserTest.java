/*
 * Tests WebXmlParser on small web.xml bodies. Each case wraps its elements in a web-app root,
 * serves the result as the only web.xml entry of a proxy Bundle, and checks the Descriptor that
 * parseBundleWebXml returns. Together the cases fix how filters and servlets are ordered by their
 * mappings, which mappings, dispatchers and error pages are kept or dropped, and that a bundle
 * without web.xml gives null.
 */
package com.vmware.o6jia.context.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The rules by which WebXmlParser orders, keeps and skips the elements of web.xml. */
class WebXmlParserTest {

    /**
     * Passing null makes findEntries answer null, like a bundle with no web.xml; otherwise the
     * text goes into a temporary file whose URL is the single entry returned.
     */
    private static HttpServiceHelper.Descriptor parse(String webXml) throws Exception {
        File file = null;
        if (webXml != null) {
            file = File.createTempFile("web", ".xml");
            Files.writeString(file.toPath(), "<web-app>" + webXml + "</web-app>");
        }
        // An effectively final copy of file, so the proxy lambda can capture it.
        File entry = file;
        // The proxy answers findEntries and getSymbolicName, the latter with "test"; every other
        // Bundle method returns null.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                (proxy, method, args) -> method.getName().equals("findEntries")
                        ? (entry == null ? null : Collections.enumeration(List.of(entry.toURI().toURL())))
                        : method.getName().equals("getSymbolicName") ? "test" : null);
        return new WebXmlParser().parseBundleWebXml(bundle);
    }

    @Test
    void aBundleWithoutWebXmlHasNoDescriptor() throws Exception {
        // No entry gives no descriptor at all, not an empty one.
        assertNull(parse(null));
    }

    @Test
    void filtersFollowTheirMappingsAndKeepValidDispatchers() throws Exception {
        // Filters are declared b, a, unmapped, then one with no name, while the mappings name a
        // before b; ghost maps a filter that is never declared, and BOGUS is not a dispatcher
        // type.
        HttpServiceHelper.Descriptor descriptor = parse(
                "<filter><filter-name>b</filter-name><filter-class>B</filter-class></filter>"
                + "<filter><filter-name>a</filter-name><filter-class>A</filter-class>"
                + "<init-param><param-name>p</param-name><param-value> v </param-value></init-param></filter>"
                + "<filter><filter-name>unmapped</filter-name><filter-class>U</filter-class></filter>"
                + "<filter><filter-class>NoName</filter-class></filter>"
                + "<filter-mapping><filter-name>ghost</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
                + "<filter-mapping><filter-name>a</filter-name><url-pattern>/a</url-pattern>"
                + "<dispatcher>FORWARD</dispatcher><dispatcher>BOGUS</dispatcher></filter-mapping>"
                + "<filter-mapping><filter-name>b</filter-name><url-pattern>/b</url-pattern><url-pattern>/c</url-pattern></filter-mapping>");
        // Mapped filters come in mapping order and unmapped ones after them; neither the nameless
        // filter nor the mapping to ghost leaves a spec.
        assertEquals(List.of("a", "b", "unmapped"),
                descriptor.filters.stream().map(f -> f.name).collect(Collectors.toList()));
        HttpServiceHelper.FilterSpec a = descriptor.filters.get(0);
        // The mapping for a is the second filter-mapping element, after ghost's, and its order is
        // 1.
        assertEquals(1, a.order);
        // Init parameter values are trimmed, so " v " becomes "v".
        assertEquals("v", a.initParams.get("p"));
        // Dispatchers are kept per url-pattern, and only the valid FORWARD remains.
        assertEquals(Set.of("FORWARD"), a.dispatchersByAlias.get("/a"));
        // The url-patterns of one mapping become the alias list in document order.
        assertEquals(List.of("/b", "/c"), descriptor.filters.get(1).alias);
        // A filter with no mapping is placed last with order Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, descriptor.filters.get(2).order);
    }

    @Test
    void servletsFollowTheirMappingsAndMappingsWithoutServletsGetAClasslessSpec() throws Exception {
        // Here unmapped is declared first, while the mappings come for ghost, page, mvc and own in
        // that order.
        HttpServiceHelper.Descriptor descriptor = parse(
                "<servlet><servlet-name>unmapped</servlet-name><servlet-class>U</servlet-class></servlet>"
                + "<servlet><servlet-name>mvc</servlet-name>"
                + "<servlet-class>org.springframework.web.servlet.DispatcherServlet</servlet-class></servlet>"
                + "<servlet><servlet-name>own</servlet-name>"
                + "<servlet-class>org.springframework.web.servlet.DispatcherServlet</servlet-class>"
                + "<init-param><param-name>contextClass</param-name><param-value>Own</param-value></init-param></servlet>"
                + "<servlet><servlet-name>page</servlet-name><jsp-file>/p.jsp</jsp-file></servlet>"
                + "<servlet-mapping><servlet-name>ghost</servlet-name><url-pattern>/g</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>page</servlet-name><url-pattern>/</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>mvc</servlet-name><url-pattern>/api/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>own</servlet-name><url-pattern>/own/*</url-pattern></servlet-mapping>");
        // Servlets follow the mapping order and the unmapped one comes last; unlike filters, the
        // mapping to the undeclared ghost still yields a spec.
        assertEquals(List.of("ghost", "page", "mvc", "own", "unmapped"),
                descriptor.servlets.stream().map(s -> s.name).collect(Collectors.toList()));
        // That spec for ghost has no servlet class.
        assertNull(descriptor.servlets.get(0).servletClass);
        // A jsp-file servlet carries its path as the jspFile init parameter.
        assertEquals("/p.jsp", descriptor.servlets.get(1).initParams.get("jspFile"));
        // A DispatcherServlet without its own contextClass init parameter gets this context class
        // filled in.
        assertEquals("org.eclipse.virgo.web.dm.ServerOsgiBundleXmlWebApplicationContext",
                descriptor.servlets.get(2).initParams.get("contextClass"));
        // An explicit contextClass init parameter is kept as given.
        assertEquals("Own", descriptor.servlets.get(3).initParams.get("contextClass"));
        // a servlet at "/" turns welcome files off
        assertEquals(true, descriptor.hasDefaultServlet());
    }

    @Test
    void errorPagesKeepCodesAndOneDefaultLast() throws Exception {
        // Two location-only pages, a 500 page, an exception-type page, a 404 page that also names
        // a type, a plain 404 page and a 403 page without location, plus two welcome lists and one
        // context parameter.
        HttpServiceHelper.Descriptor descriptor = parse(
                "<error-page><location>/any.html</location></error-page>"
                + "<error-page><location>/again.html</location></error-page>"
                + "<error-page><error-code>500</error-code><location>/500.html</location></error-page>"
                + "<error-page><exception-type>E</exception-type><location>/e.html</location></error-page>"
                + "<error-page><error-code>404</error-code><exception-type>E</exception-type><location>/b.html</location></error-page>"
                + "<error-page><error-code>404</error-code><location>/404.html</location></error-page>"
                + "<error-page><error-code>403</error-code></error-page>"
                + "<welcome-file-list><welcome-file>home.html</welcome-file></welcome-file-list>"
                + "<welcome-file-list><welcome-file>other.html</welcome-file></welcome-file-list>"
                + "<context-param><param-name>k</param-name><param-value>v</param-value></context-param>");
        // Only the first location-only page stays, as the last entry; the exception-type page, the
        // 404 page naming a type and the 403 page without a location are gone, and 404 comes
        // before 500 although declared after it.
        assertEquals(List.of("/404.html", "/500.html", "/any.html"),
                descriptor.errorPages.stream().map(e -> e.location).collect(Collectors.toList()));
        // Only the first welcome-file-list is kept.
        assertEquals(List.of("home.html"), descriptor.welcomeFiles);
        assertEquals("v", descriptor.contextParams.get("k"));
    }
}
