/*
 * Turns the WEB-INF/web.xml of an OSGi bundle into an HttpServiceHelper.Descriptor holding context
 * parameters, listeners, servlets, filters, error pages and welcome files. parseBundleWebXml loads
 * the document and then runs one parse method per section; each section is found by tag name
 * anywhere in the document. Malformed elements are mostly logged and skipped, so one bad entry
 * does not fail the whole parse, and every text value is trimmed. Servlets and filters take their
 * order from the position of their mappings, and the three ordered lists are sorted only once all
 * parsing is done.
 */
package com.vmware.o6jia.context.web;

import com.vmware.vise.util.DocumentBuilderFactorySource;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.springframework.web.servlet.DispatcherServlet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WebXmlParser {

    private static final Log _logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

    private static final String URL_PATTERN = "url-pattern";

    private static final String PARAM_NAME = "param-name";

    private static final String PARAM_VALUE = "param-value";

    private static final String LISTENER = "listener";

    private static final String LISTENER_CLASS = "listener-class";

    private static final String CONTEXT_PARAM = "context-param";

    private static final String JSP_FILE = "jsp-file";

    private static final String INIT_PARAM = "init-param";

    private static final String SERVLET = "servlet";

    private static final String SERVLET_CLASS = "servlet-class";

    private static final String SERVLET_NAME = "servlet-name";

    private static final String SERVLET_MAPPING = "servlet-mapping";

    private static final String ERROR_PAGE = "error-page";

    private static final String ERROR_PAGE_LOCATION = "location";

    private static final String ERROR_PAGE_CODE = "error-code";

    private static final String ERROR_PAGE_EXCEPTION = "exception-type";

    private static final String FILTER_NAME = "filter-name";

    private static final String FILTER_CLASS = "filter-class";

    private static final String FILTER = "filter";

    private static final String DISPATCHER = "dispatcher";

    private static final String FILTER_MAPPING = "filter-mapping";

    private static final String WELCOME_FILE_LIST = "welcome-file-list";

    private static final String WELCOME_FILE = "welcome-file";

    private static final String WEB_INF_DIR_PATH = "WEB-INF/";

    private static final String WEB_XML = "web.xml";

    /**
     * Init parameter key under which a servlet's jsp-file value is stored.
     */
    private static final String JSP_FILE_PARAM_NAME = "jspFile";

    /**
     * Parse the web.xml in the given bundle and return the corresponding descriptor for this bundle. Returns
     * <code>null</code> if no corresponding web.xml was found.
     */
    HttpServiceHelper.Descriptor parseBundleWebXml(Bundle bundle) throws Exception {
        // extract the web.xml from the bundle and parse it
        Document doc = extractWebXmlFromBundle(bundle);

        // This can be the case where no web.xml was found in the bundle
        if (doc == null) {
            // Callers must handle null here rather than an empty descriptor.
            return null;
        }

        HttpServiceHelper.Descriptor descriptor = new HttpServiceHelper.Descriptor();
        descriptor.contextParams = parseContextParams(doc);
        descriptor.listeners = parseListeners(doc);
        // The descriptor is passed in so that each servlet spec, including ones created for
        // unmatched mappings, points back to it.
        descriptor.servlets = parseServlets(doc, descriptor);
        descriptor.filters = parseFilters(doc, bundle.getSymbolicName());
        descriptor.errorPages = parseErrorPages(doc);
        descriptor.welcomeFiles = parseWelcomeFiles(doc);

        // Sorting has to come last because order values are only assigned while mappings are read
        // inside the parse methods.
        sortFilters(descriptor.filters);
        sortServlets(descriptor.servlets);
        sortErrorPages(descriptor.errorPages);

        return descriptor;
    }

    private Document extractWebXmlFromBundle(Bundle bundle) throws Exception {
        // Only the WEB-INF location is searched; the first match is used
        Enumeration<URL> webXmlUrl = bundle.findEntries(WEB_INF_DIR_PATH, WEB_XML, false);
        // findEntries returns null when nothing matches, which is the only case that yields a null
        // document.
        if (webXmlUrl == null) {
            _logger.warn("Could not find web.xml for bundle: " + bundle.getSymbolicName());
            return null;
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactorySource.INSTANCE.createDocumentBuilderFactory();
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Only the first matching URL is read, and the stream is closed by try-with-resources even
        // when parsing throws.
        try (InputStream webXml = webXmlUrl.nextElement().openConnection().getInputStream()) {
            return db.parse(webXml);
        }
    }

    private Map<String, String> parseContextParams(Document doc) {
        Map<String, String> result = new HashMap<>();

        NodeList contextParams = doc.getElementsByTagName(CONTEXT_PARAM);
        for (int i = 0; i < contextParams.getLength(); i++) {
            // getElementsByTagName searches all descendants, and item(0) is null when the child is
            // absent, which the check below relies on.
            Node paramNameNode = ((Element) contextParams.item(i)).getElementsByTagName(PARAM_NAME).item(0);
            Node paramValNode = ((Element) contextParams.item(i)).getElementsByTagName(PARAM_VALUE).item(0);
            if (paramNameNode == null || paramValNode == null) {
                _logger.warn("Encountered invalid context-param element, skipping it.");
                continue;
            }
            String paramName = getSanitizedTextValue(paramNameNode);
            String paramVal = getSanitizedTextValue(paramValNode);
            // A repeated param-name overwrites the earlier value, so the last declaration in the
            // document wins.
            result.put(paramName, paramVal);
        }
        return result;
    }

    private List<HttpServiceHelper.ListenerSpec> parseListeners(Document doc) {
        List<HttpServiceHelper.ListenerSpec> result = new ArrayList<>();

        NodeList listeners = doc.getElementsByTagName(LISTENER);
        for (int i = 0; i < listeners.getLength(); i++) {
            HttpServiceHelper.ListenerSpec listenerSpec = new HttpServiceHelper.ListenerSpec();
            // The spec is added before its class is read, so a listener element without
            // listener-class still yields a spec whose class is null.
            result.add(listenerSpec);
            Node listenerClassNode = ((Element) listeners.item(i)).getElementsByTagName(LISTENER_CLASS).item(0);
            if (listenerClassNode != null) {
                listenerSpec.listenerClass = getSanitizedTextValue(listenerClassNode);
            }
        }

        return result;
    }

    private List<HttpServiceHelper.ServletSpec> parseServlets(Document doc, HttpServiceHelper.Descriptor descriptor) {
        List<HttpServiceHelper.ServletSpec> result = new ArrayList<>();
        Map<String, HttpServiceHelper.ServletSpec> servletSpecByName = new HashMap<>();

        NodeList servlet = doc.getElementsByTagName(SERVLET);
        for (int i = 0; i < servlet.getLength(); i++) {
            Element servletEl = (Element) servlet.item(i);
            HttpServiceHelper.ServletSpec spec = parseServletElement(servletEl, descriptor);
            if (spec != null) {
                // With duplicate servlet names, the map keeps the later spec for mapping lookups,
                // but both specs stay in the result list.
                servletSpecByName.put(spec.name, spec);
                result.add(spec);
            }
        }

        // The index of each mapping in document order becomes the order of the servlet it names.
        NodeList servletMapping = doc.getElementsByTagName(SERVLET_MAPPING);
        for (int i = 0; i < servletMapping.getLength(); i++) {
            Node servletMappingNameNode = ((Element) servletMapping.item(i)).getElementsByTagName(
                SERVLET_NAME).item(0);
            if (servletMappingNameNode == null) {
                _logger.warn("Servlet mapping in web.xml with no servlet-name element."
                                 + "Aborting parsing of this mapping.");
                continue;
            }

            String name = getSanitizedTextValue(servletMappingNameNode);
            HttpServiceHelper.ServletSpec servletSpec = servletSpecByName.get(name);

            // There might be servlet-mapping tags in web.xml w/o corresponding servlet definition
            // so create default definitions
            if (servletSpec == null) {
                // A mapping whose name matches no servlet element gets a spec with a name but no
                // class; later mappings with the same name reuse it through the list but not the
                // map, so each creates another spec.
                servletSpec = createDefaultServlet(name, descriptor);
                result.add(servletSpec);
            }

            // all servlet specs corresponding to servlet mappings in web.xml are ordered
            servletSpec.order = i;

            // The order set just above stays even if this mapping is skipped for lacking
            // url-pattern, and a later mapping for the same servlet overwrites it; e.g. mappings
            // for A at 0 and again at 2 leave A with order 2.
            NodeList urlPatternList = ((Element) servletMapping.item(i)).getElementsByTagName(URL_PATTERN);
            if (urlPatternList.getLength() < 1) {
                _logger.warn("Servlet mapping in web.xml with no url-pattern element."
                                 + "Aborting parsing of this mapping.");
                continue;
            }

            for (int j = 0; j < urlPatternList.getLength(); j++) {
                String alias = getSanitizedTextValue(urlPatternList.item(j));
                // Every url-pattern in one mapping becomes an alias of the same servlet.
                servletSpec.addAlias(alias);
            }
        }

        return result;
    }

    private HttpServiceHelper.ServletSpec createDefaultServlet(String name,
                                                               HttpServiceHelper.Descriptor descriptor) {
        HttpServiceHelper.ServletSpec servletSpec = new HttpServiceHelper.ServletSpec();
        servletSpec.name = name;
        servletSpec.descriptor = descriptor;
        return servletSpec;
    }

    private HttpServiceHelper.ServletSpec parseServletElement(Element servletEl,
                                                              HttpServiceHelper.Descriptor descriptor) {
        Node servletNameNode = servletEl.getElementsByTagName(SERVLET_NAME).item(0);
        if (servletNameNode == null) {
            _logger.warn("Servlet definition in web.xml without servlet name. "
                             + "Aborting parse for this servlet element");
            return null;
        }

        Node servletClassNode = servletEl.getElementsByTagName(SERVLET_CLASS).item(0);
        String servletClass = null;
        if (servletClassNode != null) {
            servletClass = getSanitizedTextValue(servletClassNode);
        }

        String name = getSanitizedTextValue(servletNameNode);

        HttpServiceHelper.ServletSpec servletSpec = new HttpServiceHelper.ServletSpec();
        servletSpec.name = name;
        servletSpec.servletClass = servletClass;
        // Servlets that no mapping names keep this order, so the stable sort puts them after all
        // mapped servlets, in document order.
        servletSpec.order = Integer.MAX_VALUE;
        servletSpec.descriptor = descriptor;

        // Runs before init-params are read, so an explicit contextClass init-param in web.xml
        // replaces the value set here.
        doDispatcherServletHack(servletSpec);

        NodeList servletInitParams = servletEl.getElementsByTagName(INIT_PARAM);
        for (int j = 0; j < servletInitParams.getLength(); j++) {
            Node initParamNode = ((Element) servletInitParams.item(j)).getElementsByTagName(PARAM_NAME).item(0);
            Node initParamValNode = ((Element) servletInitParams.item(j)).getElementsByTagName(PARAM_VALUE).item(0);
            if (initParamNode == null || initParamValNode == null) {
                // Incomplete init-params are dropped without a log message, unlike incomplete
                // context-params.
                continue;
            }
            String paramName = getSanitizedTextValue(initParamNode);
            String paramVal = getSanitizedTextValue(initParamValNode);
            servletSpec.initParams.put(paramName, paramVal);
        }
        Node jspFileEl = servletEl.getElementsByTagName(JSP_FILE).item(0);
        if (jspFileEl != null) {
            String jspFile = getSanitizedTextValue(jspFileEl);
            // Added after the init-param loop, so it replaces any init-param that is itself named
            // jspFile.
            servletSpec.initParams.put(JSP_FILE_PARAM_NAME, jspFile);
        }

        return servletSpec;
    }

    private void doDispatcherServletHack(HttpServiceHelper.ServletSpec servletSpec) {
        // Force DispatcherServlet to use the ServerOsgiBundleXmlWebApplicationContext
        if (DispatcherServlet.class.getName().equals(servletSpec.servletClass)) {
            // Set only when servlet-class is exactly the DispatcherServlet class name; subclasses
            // are not matched.
            servletSpec.initParams.put("contextClass",
                                       "org.eclipse.virgo.web.dm.ServerOsgiBundleXmlWebApplicationContext");
        }
    }

    private List<HttpServiceHelper.FilterSpec> parseFilters(final Document doc, String bundleSymbolicName) {
        List<HttpServiceHelper.FilterSpec> result = new ArrayList<>();
        Map<String, HttpServiceHelper.FilterSpec> filterSpecByName = new HashMap<>();

        NodeList filters = doc.getElementsByTagName(FILTER);
        for (int i = 0; i < filters.getLength(); i++) {
            Element filterElement = (Element) filters.item(i);
            HttpServiceHelper.FilterSpec filterSpec = parseFilterElement(filterElement);
            if (filterSpec != null) {
                filterSpecByName.put(filterSpec.name, filterSpec);
                result.add(filterSpec);
            }
        }

        NodeList filterMapping = doc.getElementsByTagName(FILTER_MAPPING);
        for (int i = 0; i < filterMapping.getLength(); i++) {
            Node filterNameNode = ((Element) filterMapping.item(i)).getElementsByTagName(FILTER_NAME).item(0);
            if (filterNameNode == null) {
                _logger.warn("Encountered filter mapping with no filter-name element,skipping");
                continue;
            }
            String name = getSanitizedTextValue(filterNameNode);
            HttpServiceHelper.FilterSpec filterSpec = filterSpecByName.get(name);
            // Unlike servlet mappings, a mapping that names an unknown filter creates no default
            // spec and is ignored without logging.
            if (filterSpec == null) {
                continue;
            }

            // Same ordering rule as servlets: the mapping index becomes the order and a later
            // mapping overwrites it; e.g. filter mappings X, Y, X give X order 2 and Y order 1, so
            // Y sorts first.
            filterSpec.order = i;

            NodeList dispatchersList = ((Element) filterMapping.item(i)).getElementsByTagName(DISPATCHER);
            // One set per mapping, shared by every url-pattern of that mapping; it stays empty
            // when the mapping has no dispatcher elements or only invalid ones.
            Set<String> dispatcherVals = new HashSet<>();
            for (int j = 0; j < dispatchersList.getLength(); j++) {
                String dispatcher = getSanitizedTextValue(dispatchersList.item(j));
                // Matching is case-sensitive, so for example "request" is rejected and logged.
                if ("REQUEST".equals(dispatcher) || "FORWARD".equals(dispatcher)
                    || "ASYNC".equals(dispatcher)
                    || "ERROR".equals(dispatcher)
                    || "INCLUDE".equals(dispatcher)) {
                    dispatcherVals.add(dispatcher);
                } else {
                    _logger.warn("Invalid dispatcher value " + dispatcher
                                     + " declared in a mapping for filter with name: " + name + " in bundle " + bundleSymbolicName
                                     + ". Ignoring this dispatcher value.");
                }
            }

            NodeList urlPatternList = ((Element) filterMapping.item(i)).getElementsByTagName(URL_PATTERN);
            for (int j = 0; j < urlPatternList.getLength(); j++) {
                String alias = getSanitizedTextValue(urlPatternList.item(j));
                filterSpec.alias.add(alias);
                // A later mapping that repeats a url-pattern replaces the dispatcher set stored
                // for it.
                filterSpec.dispatchersByAlias.put(alias, dispatcherVals);
            }
        }

        return result;
    }

    private HttpServiceHelper.FilterSpec parseFilterElement(Element filterElement) {
        HttpServiceHelper.FilterSpec filterSpec = new HttpServiceHelper.FilterSpec();

        Node filterNameNode = filterElement.getElementsByTagName(FILTER_NAME).item(0);
        if (filterNameNode == null) {
            _logger.warn("Filter definition without filter-name." + "Aborting parsing this filter.");
            return null;
        }

        filterSpec.name = getSanitizedTextValue(filterNameNode);

        Node filterClassNode = filterElement.getElementsByTagName(FILTER_CLASS).item(0);
        // Both filter-name and filter-class are required; a missing class drops the filter, so its
        // mappings are later ignored.
        if (filterClassNode == null) {
            _logger.warn("Filter definition without filter-class." + "Aborting parsing this filter.");
            return null;
        }

        String filterClass = getSanitizedTextValue(filterClassNode);
        filterSpec.filterClass = filterClass;
        // Unmapped filters keep this order and sort after mapped ones.
        filterSpec.order = Integer.MAX_VALUE;

        NodeList filterInitParams = filterElement.getElementsByTagName(INIT_PARAM);
        for (int j = 0; j < filterInitParams.getLength(); j++) {
            Node paramNameNode = ((Element) filterInitParams.item(j)).getElementsByTagName(PARAM_NAME).item(0);
            Node paramValNode = ((Element) filterInitParams.item(j)).getElementsByTagName(PARAM_VALUE).item(0);
            if (paramNameNode == null || paramValNode == null) {
                continue;
            }
            String paramName = getSanitizedTextValue(paramNameNode);
            String paramVal = getSanitizedTextValue(paramValNode);
            filterSpec.initParams.put(paramName, paramVal);
        }

        return filterSpec;
    }

    private List<HttpServiceHelper.ErrorPageSpec> parseErrorPages(Document doc) {
        List<HttpServiceHelper.ErrorPageSpec> result = new ArrayList<>();

        NodeList errorPages = doc.getElementsByTagName(ERROR_PAGE);
        // Tracks whether a default page, one with neither error-code nor exception-type, has
        // already been accepted.
        boolean hasDefaultErrorPage = false;
        for (int i = 0; i < errorPages.getLength(); i++) {
            Element errorPage = (Element) errorPages.item(i);
            Node errorLocationNode = errorPage.getElementsByTagName(ERROR_PAGE_LOCATION).item(0);
            if (errorLocationNode == null) {
                _logger.warn("Encountered error-page mapping with no location element, skipping");
                continue;
            }
            String location = getSanitizedTextValue(errorLocationNode);

            HttpServiceHelper.ErrorPageSpec spec = new HttpServiceHelper.ErrorPageSpec();
            spec.location = location;

            Node errorCodeNode = errorPage.getElementsByTagName(ERROR_PAGE_CODE).item(0);
            Node exceptionTypeNode = errorPage.getElementsByTagName(ERROR_PAGE_EXCEPTION).item(0);
            // Only the first default page is kept; any further one is logged and skipped.
            if (errorCodeNode == null && exceptionTypeNode == null) {
                if (hasDefaultErrorPage) {
                    _logger.warn("Another default error-page declarations detected, skipping.");
                    continue;
                }
                hasDefaultErrorPage = true;
            }

            // An element with both error-code and exception-type is dropped entirely.
            if (errorCodeNode != null && exceptionTypeNode != null) {
                _logger.warn("error-page can have either error-code or exception-type, " + "not both");
                continue;
            }

            // The code is kept as trimmed text, not parsed as a number.
            if (errorCodeNode != null) {
                spec.errorIdentifier = getSanitizedTextValue(errorCodeNode);
            }
            if (exceptionTypeNode != null) {
                // TODO: Currently we do not support error-page with exception-type
                _logger.warn("error-page exception-type is still not supported, skipping!");
            } else {
                // Only pages with an error-code and the single default page reach the result.
                result.add(spec);
            }
        }

        return result;
    }

    private List<String> parseWelcomeFiles(final Document doc) {
        List<String> result = new ArrayList<>();
        NodeList welcomeFileListsNodes = doc.getElementsByTagName(WELCOME_FILE_LIST);
        if (welcomeFileListsNodes.getLength() == 0) {
            return result;
        }
        // Only the first welcome-file-list element is used; any later lists are ignored.
        NodeList welcomeFiles = ((Element) welcomeFileListsNodes.item(0)).getElementsByTagName(WELCOME_FILE);
        for (int i = 0; i < welcomeFiles.getLength(); i++) {
            Node welcomeFileNode = welcomeFiles.item(i);
            if (welcomeFileNode != null) {
                result.add(getSanitizedTextValue(welcomeFileNode));
            }
        }

        return result;
    }

    private void sortServlets(List<HttpServiceHelper.ServletSpec> servlets) {
        // List.sort is stable, so servlets with equal order, such as all unmapped ones at
        // Integer.MAX_VALUE, keep their document order.
        servlets.sort(Comparator.comparing(o -> o.order));
    }

    private void sortFilters(List<HttpServiceHelper.FilterSpec> filters) {
        filters.sort(Comparator.comparing(o -> o.order));
    }

    private void sortErrorPages(List<HttpServiceHelper.ErrorPageSpec> errorPages) {
        // Error pages without an identifier (default error pages) are sorted last
        errorPages.sort((o1, o2) -> {
            if (StringUtils.isEmpty(o1.errorIdentifier)) {
                return 1;
            }
            if (StringUtils.isEmpty(o2.errorIdentifier)) {
                return -1;
            }
            // Identifiers are compared as strings, so "1000" sorts before "404".
            return o1.errorIdentifier.compareTo(o2.errorIdentifier);
        });
    }

    private String getSanitizedTextValue(Node node) {
        if (node == null) {
            return null;
        }
        // getTextContent concatenates all descendant text, and trim drops surrounding whitespace
        // and newlines from indented XML.
        return node.getTextContent().trim();
    }

}
