package com.vmware.o6jia.context.web;

import com.vmware.o6jia.context.support.OsgiBundleUtils;
import com.vmware.o6jia.context.web.endpoint.EndpointSecurityHttpClientFactory;
import com.vmware.o6jia.context.web.endpoint.EndpointSecurityManager;
import com.vmware.o6jia.context.web.filter.ContextPathAwareDelegatingFilter;
import com.vmware.o6jia.context.web.filter.ShallowEtagHeaderFilterWrapper;
import com.vmware.o6jia.context.web.filter.WelcomeFileFilter;
import com.vmware.o6jia.context.web.websocket.ServerContainerWrapperFactory;
import com.vmware.vise.util.client.configuration.ConfigurationToFilterInitParamsBridge;
import com.vmware.vise.util.common.Environment;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.TldScanner;
import org.eclipse.equinox.http.servlet.ExtendedHttpService;
import org.eclipse.equinox.http.servlet.context.ContextPathCustomizer;
import org.eclipse.equinox.jsp.jasper.JspServlet;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.http.context.ServletContextHelper;
import org.springframework.util.ClassUtils;

/**
 * Helper class for HttpService: registering servlet, filter and resource
 */
@SuppressWarnings("unchecked")
final class HttpServiceHelper {

	private static final Log _logger = LogFactory.getLog(HttpServiceHelper.class);

	private static final int FILTER_PRIORITY_MAX = 500;

	/** Default JSP servlet mapping in Tomcat */
	private static final String TOMCAT_DEFAULT_JSP_SERVLET_NAME = "jsp";
	/** Main JSP configuration option  */
	private static final String JSP_FILE_INIT_PARAMETER = "jspFile";
	/** Default JSP servlet alias */
	private static final String DEFAULT_JSP_SERVLET_ALIAS = "/*.jsp";

	/** Temporary servlet alias */
	private static final String TEMP_SERVLET_ALIAS = "/123321123321";

	/** Service property marking the registered ContextPathCustomizer */
	private static final String CONTEXT_PATH_CUSTOMIZER_TOKEN = "web_context_path_customizer";

	/** Context path prefix customization token  */
	private static final String EQUINOX_LEGACY_HTTP_CONTEXT_INITIATING_ID = "equinox.legacy.http.context.initiating.id";

	/** Fake servlet alias path for forwarding error-sending servlets*/
	private static final String ERROR_FORWARDING_SERVLET_PATH_TOKEN = "errorForwardServlet";

	/** Matches error codes in the 400 range */
	private static final String ERROR_CODES_4XX = "4xx";
	/** Matches error codes in the 500 range */
	private static final String ERROR_CODES_5XX = "5xx";

	private static final List<String> DEFAULT_WELCOME_FILES = Arrays.asList("index.jsp", "index.htm", "index.html");

	private static final String O6JIA_INITIALIZATION_HELPER_CLASSNAME = "org.eclipse.virgo.web.dm.InitializationHelper";
	private static final String SMF_CLASSNAME = "com.vmware.vise.security.SessionManagementFilter";
	private static final String SMF_REGISTERED_ON_ALL_URLS = "/*";

	// O6jia introduces its own ShallowEtagHeaderFilter which can handle client connection abortion errors,
	// Implelemntation class name of Spring ShallowEtagHeaderFilter
	public static final String SHALLOW_ETAG_HEADER_FILTER_CLASSNAME = "org.springframework.web.filter.ShallowEtagHeaderFilter";
	// Implementation class name of o6jia plugin's ShallowEtagHeaderFilterWrapper
	public static final String SHALLOW_ETAG_HEADER_FILTER_WRAPPER_CLASSNAME = "com.vmware.o6jia.context.web.filter.ShallowEtagHeaderFilterWrapper";

	/**
	 * Processes the endpoints of the registered servlets with respect to their security requirements.
	 */
	private EndpointSecurityManager _endpointSecurityManager;

	/**
	 * Needed by WelcomeFileFilter to be able to make forwards from ROOT
	 * context path to child context paths with relative file path that don't
	 * have any special authorization or filtration logic without having to
	 * register servlets and constraints for these
	 */
	private Map<String, String> defaultWelcomeFileMappings = new ConcurrentHashMap<>();

	/**
	 * The keys of defaultWelcomeFileMappings that each bundle (by id) added, removed when it stops
	 */
	private Map<Long, List<String>> welcomeFileDirectoriesByBundle = new ConcurrentHashMap<>();

	/**
	 * Register remaining (*) request path resources from the bundle,
	 * which are not a part of any configured JavaEE constraints or servlets
	 * and will match only if no other configurations do.
	 *
	 * @param httpService
	 * 			Http Service instance where the change takes place.
	 * @return the alias of the excess resources
	 * @throws NamespaceException
	 */
	String registerAnyResource(ExtendedHttpService httpService) throws NamespaceException {

		String anyResourceAlias = "/*";
		httpService.registerResources(anyResourceAlias, "", null);

		return anyResourceAlias;
	}

	/**
	 * Make any needed configurations upon an instantiation
	 */
	synchronized void init(BundleContext bundleContext, ExtendedHttpService httpService) {
		// Both arguments are required. Validate throws before any service is registered.
		Validate.notNull(bundleContext);
		Validate.notNull(httpService);

		// Create new HttpContext for global application
		HttpContext httpCtx = httpService.createDefaultHttpContext();

		registerContextPathCustomizer(bundleContext);

		// Initialize and activate endpoint security
		_endpointSecurityManager = new EndpointSecurityManager(bundleContext,
															   EndpointSecurityHttpClientFactory.getHttpClient(),
															   Environment.tomcatHttpPort());
		_endpointSecurityManager.init();

		// A failing welcome filter is logged and does not undo the customizer or endpoint security
		// set up above.
		try {
			registerDefaultWelcomeFileFilter(httpService, httpCtx);
		} catch (ServletException  | NamespaceException e) {
			_logger.error("Error when initializing welcome file filter", e);
		}

	}

	/**
	 * Hooking bundle content up to server context
	 */

	RegistrationResult register(Descriptor descriptor, ExtendedHttpService httpService, final Bundle bundle) {
		List<String> registeredResources = new ArrayList<>();
		List<Filter> registeredFilters = new ArrayList<>();

		Exception error = null;
		try {
			BundleContext bundleContext = bundle.getBundleContext();

			HttpContext httpCtx = httpService.createDefaultHttpContext();
			// The temporary servlet is registered only to get a ServletContext shared by the
			// bundle's servlets; the finally block always unregisters it, even when registration
			// fails part way.
			ServletContext sharedServletContext = registerTemporaryServlet(httpService, httpCtx);

			// Expose the websocket server container through the shared servlet context
			addServerContainerToServletContext(sharedServletContext, bundleContext);

			// Register welcome files, so they match the in-bundle directories we care about and not all directories
			handleWelcomeFile(descriptor, bundle);

			ClassLoader bundleClassLoader = OsgiBundleUtils.getBundleClassLoader(bundle);

			// Attributes shared between the ServletContextListeners of this bundle
			Map<String, Object> servletContextAttributes = new ConcurrentHashMap<>();

			for (ListenerSpec listener : descriptor.listeners) {
				registerListener(listener, descriptor, bundleContext,
						 		 		 bundleClassLoader, sharedServletContext,
						 		 		 servletContextAttributes);
			}

			for (FilterSpec filter : descriptor.filters) {
				registeredFilters.addAll(registerFilters(filter, bundle, httpService, httpCtx, bundleClassLoader));
			}

			String sessionManagementFilterUrl = null;
			// Only the first alias of the session management filter is used. If the filter is
			// listed more than once, the last matching spec wins.
			for (FilterSpec filter : descriptor.filters) {
				if (filter != null && filter.alias != null && !filter.alias.isEmpty()) {
					if (SMF_CLASSNAME.equals(filter.filterClass)) {
						sessionManagementFilterUrl = filter.alias.get(0);
					}
				}
			}

			for (ResourceSpec resource : descriptor.resources) {
				httpService.registerResources(resource.alias, resource.name, httpCtx);
				registeredResources.add(resource.alias);
			}

			boolean defaultJspServletRegistered = false;
			for (ServletSpec servlet : descriptor.servlets) {
				// Specs with no class are skipped unless they are named "jsp" or carry a jspFile
				// init param. Those get a bundle-backed JspServlet.
				if (servlet.servletClass == null && !shouldCreateJspServlet(servlet)) {
					continue;
				}

				if (isTomcatJspServletMapping(servlet)) {
					// A JSP servlet is mapped explicitly, so the default one is not needed.
					defaultJspServletRegistered = true;
				}

				Hashtable<String, String> params = new Hashtable<>(servlet.initParams);
				if (servlet.name != null) {
					params.put("servlet-name", servlet.name);
				}

				for (String alias : servlet.aliases) {
					// A new servlet instance is created for each alias, so one ServletSpec with
					// two aliases gives two separate instances, each initialized on its own.
					Servlet servletInstance = getServletInstance(servlet, bundle, bundleClassLoader, bundleContext);
					if (servletInstance instanceof JspServlet) {
						initializeJasper(sharedServletContext, bundle);
					}
					httpService.registerServlet(alias, servletInstance, params, httpCtx);

					boolean servletSecured = false;
					if (SMF_REGISTERED_ON_ALL_URLS.equals(sessionManagementFilterUrl)) {
						servletSecured = true;
					} else {
						servletSecured = StringUtils.isNotBlank(sessionManagementFilterUrl) && alias.startsWith(sessionManagementFilterUrl);
					}
					_endpointSecurityManager.processEndpoints(alias,
															  bundle.getHeaders().get("Web-ContextPath"),
															  servletInstance,
															  servletSecured);
					registeredResources.add(alias);
				}
			}

			if (!defaultJspServletRegistered) {
				// Fall back to a default JSP servlet for the bundle
				Servlet adaptedJspServlet = new JspServlet(bundle, "/");
				initializeJasper(sharedServletContext, bundle);
				httpService.registerServlet(DEFAULT_JSP_SERVLET_ALIAS, adaptedJspServlet, null, httpCtx);
				registeredResources.add(DEFAULT_JSP_SERVLET_ALIAS);
			}

			registeredResources.addAll(registerErrorPages(descriptor, httpService, httpCtx, bundleContext));
		} catch (Throwable e) {
			// Any Throwable, Errors included, is wrapped and returned instead of thrown. Whatever
			// was registered before the failure stays in the result, so the caller can still
			// unregister it.
			error = new Exception(e);
		} finally {
			// Runs on success and on failure, so the temporary alias is freed and the next bundle
			// can register it again.
			httpService.unregister(TEMP_SERVLET_ALIAS);
		}

		return new RegistrationResult(error, registeredResources, registeredFilters);
	}

	/**
	 * A JspServlet takes the TLD cache of the servlet context when it initializes, then puts a
	 * cache of its own scanner there, so the bundle's cache is put back before each one.
	 */
	private void initializeJasper(ServletContext sharedServletContext, Bundle bundle) {
		try {
			// Initialize Jasper with a TLD scanner that can read bundle entries
			new JasperInitializer() {

				@Override
				protected TldScanner newTldScanner(
						ServletContext context, boolean namespaceAware, boolean validate, boolean blockExternal) {
					return new BundleEntryAwareTldScanner(context, namespaceAware, validate, blockExternal);
				}

			}.onStartup(new HashSet<Class<?>>(), sharedServletContext);
		} catch (Exception e) {
			_logger.error("Failed to initialize Jasper for bundle " + bundle.getSymbolicName(), e);
		}
	}

	private Object createContextInitializerHelper(ClassLoader bundleClassLoader, BundleContext bundleContext)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		Class initializationHelperClass
				= bundleClassLoader
				.loadClass(O6JIA_INITIALIZATION_HELPER_CLASSNAME);
		Constructor constructor = initializationHelperClass.getConstructor(BundleContext.class);
		return constructor.newInstance(bundleContext);
	}

	/**
	 * Add the server container to the servlet context.
	 */
	private void addServerContainerToServletContext(ServletContext servletContext, BundleContext bc) {
		servletContext.setAttribute("javax.websocket.server.ServerContainer",	new ServerContainerWrapperFactory(bc).getProxiedServerContainer());
	}

	private void handleWelcomeFile(Descriptor descriptor, Bundle bundle) {
		// Applications with a default servlet ("/" alias) get no welcome file mappings.
		if (descriptor.hasDefaultAlias) {
			return;
		}

		String contextPath = OsgiBundleUtils.getContextPath(bundle);

		if (StringUtils.isEmpty(contextPath)) {
			return;
		}
		// Normalizes to a leading slash and no trailing slash. For example, "app/" becomes "/app",
		// so joining it with a bundle path like "/web/" gives "/app/web/".
		if (contextPath.endsWith("/")) {
			contextPath = contextPath.substring(0, contextPath.length() - 1);
		}
		if (!contextPath.startsWith("/")) {
			contextPath = "/".concat(contextPath);
		}

		List<String> welcomeFiles = descriptor.welcomeFiles;
		if (welcomeFiles.isEmpty()) {
			welcomeFiles = DEFAULT_WELCOME_FILES;
		}

		// Add 'fake' mappings for welcome files among the static resources
		for (String welcomeFileName : welcomeFiles) {
			List<String> directoryPaths = findDirectoryPathsForFilesWithNames(bundle, welcomeFileName);

			for (String directoryPathInsideBundle : directoryPaths) {
				String fullDirectory = contextPath.concat(directoryPathInsideBundle);

				// The key is the context path plus the directory inside the bundle. A later
				// welcome file for the same directory replaces the earlier one, and the clash is
				// logged.
				String alreadyAddedDefaultFile = defaultWelcomeFileMappings.put(fullDirectory, welcomeFileName);
				welcomeFileDirectoriesByBundle.computeIfAbsent(bundle.getBundleId(), id -> new ArrayList<>()).add(fullDirectory);
				if (alreadyAddedDefaultFile != null) {
					_logger.error(String.format("Multiple default files %s and %s found in dir: %s",
							alreadyAddedDefaultFile, welcomeFileName, directoryPathInsideBundle));
				}
			}
		}
	}

	private List<String> findDirectoryPathsForFilesWithNames(final Bundle bundle, final String fileName) {
		List<String> result = new ArrayList<>();
		// findEntries can return null when nothing matches, so that case gives an empty list.
		Enumeration<URL> files = bundle.findEntries("/", fileName, true);
		if (files == null) {
			return result;
		}

		while (files.hasMoreElements()) {
			URL fileUrl = files.nextElement();
			// replaceAll treats fileName as a regular expression. For "index.html", the "."
			// matches any character, and every occurrence in the path is removed, not just the
			// last one.
			String filePath = fileUrl.getPath().replaceAll(fileName, "");
			result.add(filePath);
		}

		return result;
	}

	void unregisterResources(Bundle bundle, ExtendedHttpService httpService, List<String> registeredResources, List<Filter> registeredFilters) {
		if (bundle != null) {
			// The keys that handleWelcomeFile put for this bundle are removed, and no other bundle's.
			List<String> welcomeFileDirectories = welcomeFileDirectoriesByBundle.remove(bundle.getBundleId());
			if (welcomeFileDirectories != null) {
				defaultWelcomeFileMappings.keySet().removeAll(welcomeFileDirectories);
			}
		}

		// Welcome mappings are cleaned up even when no HttpService is present. Null entries in
		// either list are skipped.
		if (httpService == null) {
			return;
		}

		if (registeredResources != null) {
			for (String resource: registeredResources) {
				if (resource == null) {
					continue;
				}

				httpService.unregister(resource);
			}
		}

		if (registeredFilters != null) {
			for (Filter filter: registeredFilters) {
				if (filter == null) {
					continue;
				}

				httpService.unregisterFilter(filter);
			}
		}
	}

	private ServletContext registerTemporaryServlet(ExtendedHttpService httpService, HttpContext httpCtx) throws ServletException, NamespaceException {
		HttpServlet sharedServlet = new HttpServlet() {

		};

		httpService.registerServlet(TEMP_SERVLET_ALIAS, sharedServlet, null, httpCtx);

		return sharedServlet.getServletContext();
	}

	private void registerContextPathCustomizer(final BundleContext bc) {
		Dictionary<String, String> initParams = new Hashtable<String, String>();
		initParams.put(CONTEXT_PATH_CUSTOMIZER_TOKEN, Boolean.TRUE.toString());
		bc.registerService(ContextPathCustomizer.class, new ContextPathCustomizer() {
            /**
             * We are trying to extract the context path from our bundles configuration and provide it.
             */
            @Override
            public String getContextPathPrefix(ServiceReference<ServletContextHelper> httpContextServiceReference) {
                Object bundleId = httpContextServiceReference.getProperty(EQUINOX_LEGACY_HTTP_CONTEXT_INITIATING_ID);
                Bundle bundle = null;

                // A context with no initiating bundle id falls back to the bundle that registered
                // this customizer.
                if (bundleId == null) {
                    bundle = bc.getBundle();
                } else {
					bundle = bc.getBundle((Long) bundleId);
                }

                return OsgiBundleUtils.getContextPath(bundle);
            }

            @Override
            public String getDefaultContextSelectFilter(ServiceReference<?> httpWhiteBoardService) {
                // Selects the default context whose initiating id equals the whiteboard service's
                // bundle id. For example, bundle 42 gives
                // "(equinox.legacy.http.context.initiating.id=42)".
                return String.format("(%s=%s)", EQUINOX_LEGACY_HTTP_CONTEXT_INITIATING_ID, httpWhiteBoardService.getBundle().getBundleId());
            }
        }, initParams);
	}

	private void registerDefaultWelcomeFileFilter(ExtendedHttpService httpService, HttpContext httpContext) throws ServletException, NamespaceException {
		// Registered on all URLs with a filter priority of -1000
		Dictionary<String, String> filterProps = new Hashtable<>();
		// Priority -1000 is well below the ones derived from filter order (500 minus order), so
		// this filter runs after the usual application filters.
		filterProps.put("filter-priority", "-1000");

		httpService.registerFilter("/*", new WelcomeFileFilter(defaultWelcomeFileMappings), filterProps, httpContext);
	}

	/**
	 * Creates the listener instance from the classloader, wraps it if needed and registers it as a whiteboard listener.
	 *
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	private void registerListener(final ListenerSpec listenerSpec,
										 final Descriptor descriptor,
										 final BundleContext bundleContext,
										 final ClassLoader classLoader,
										 final ServletContext sharedServletContext,
										 final Map<String, Object> servletContextAttributes)
												 throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		Class<EventListener> listenerClass = (Class<EventListener>) Class.forName(listenerSpec.listenerClass, true, classLoader);
		EventListener listener = listenerClass.newInstance();

		// Register the listener under all the interfaces it implements
		String[] classes = extractListenerInterfacesNames(listener);

		Object registeredListener = listener;

		// A ServletContextListener is registered in wrapped form, which gives it the shared
		// servlet context, the context params and the attributes shared across the bundle.
		if (listener instanceof ServletContextListener) {
			registeredListener = new ServletContextListenerWrapper((ServletContextListener) listener,
						bundleContext, sharedServletContext, descriptor.contextParams, servletContextAttributes);
		}

		// Use the bundle class loader as the thread context class loader
		Thread.currentThread().setContextClassLoader(classLoader);
		Class<?> contextLoaderClass = null;
		try {
			contextLoaderClass = classLoader.loadClass("org.springframework.web.context.ContextLoader");
		}
		catch (ClassNotFoundException ex){
			contextLoaderClass = null;
		}
		if (contextLoaderClass != null) {
			// Only listeners that are Spring ContextLoader subclasses, as seen by the bundle's
			// class loader, get the initializer helper. If the bundle cannot see Spring, this step
			// is skipped.
			if (contextLoaderClass.isAssignableFrom(listenerClass)) {
				try {
					Object contextInitializationHelper = createContextInitializerHelper(classLoader, bundleContext);
					setApplicationContextInitializer(contextInitializationHelper, listener, listenerClass, contextLoaderClass);
				} catch (NoSuchMethodException | InvocationTargetException e) {
					_logger.error("There was a problem invoking Spring's ContextLoader setContextInitializers method", e );
				}
			}
		}
		Hashtable<String, String> listenerProps = new Hashtable<>();
		listenerProps.put("osgi.http.whiteboard.listener", "true");

		// The service is registered under every interface the listener class implements, even
		// though the registered object may be the wrapper.
		bundleContext.registerService(classes, registeredListener, listenerProps);
	}

	private List<Filter> registerFilters(final FilterSpec filterSpec, final Bundle bundle, final ExtendedHttpService httpService, final HttpContext httpCtx, final ClassLoader bundleClassLoader) throws ClassNotFoundException, InstantiationException, IllegalAccessException, ServletException, NamespaceException {
		List<Filter> result = new ArrayList<>();

		Class<Filter> filterClass = getFilterClass(filterSpec, bundleClassLoader);

		for (String alias : filterSpec.alias) {
			Hashtable<String, String> params = new Hashtable<>(filterSpec.initParams);
			if (filterSpec.name != null) {
				// Filter name as init param is needed to be visible in the ServeltConfig passed into the filter init
				params.put("filter-name", filterSpec.name);
			}

			if (filterSpec.order != null) {
				// Lower order values give a higher filter priority
				params.put("filter-priority", Integer.toString(FILTER_PRIORITY_MAX - filterSpec.order));
			}

			Set<String> dispatchers = filterSpec.dispatchersByAlias.get(alias);
			if (dispatchers != null && !dispatchers.isEmpty()) {
				params.put("filter-dispatchers", String.join(",", dispatchers));
			}

			// The session management filter gets its init params from the configuration
			if (SMF_CLASSNAME.equals(filterClass.getCanonicalName())) {
				ConfigurationToFilterInitParamsBridge.bridgeConfigurationToInitParams(params);
			}

			Filter filterInstance = getFilterInstance(filterClass, filterSpec, bundleClassLoader);

			// Wrap the filter so it is aware of the bundle's context path
			Filter contextPathAwareFilter = new ContextPathAwareDelegatingFilter(filterInstance, OsgiBundleUtils.getContextPath(bundle));

			httpService.registerFilter(alias, contextPathAwareFilter, params, httpCtx);
			result.add(contextPathAwareFilter);
		}

		return result;
	}

	private List<String> registerErrorPages(Descriptor descriptor, ExtendedHttpService httpService, HttpContext ctx, BundleContext bundleContext) throws ServletException, NamespaceException {
		if (descriptor.errorPages.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> registeredErrorServletAliases = new ArrayList<>();

		for(int i=0; i<descriptor.errorPages.size(); i++) {
			ErrorPageSpec spec = descriptor.errorPages.get(i);

			if (spec != null) {
				// Null specs and specs with an empty location are skipped, but the index still
				// advances, so aliases can have gaps.
				if (StringUtils.isEmpty(spec.location)) {
					_logger.warn("Error page location is empty, skipping!");
					continue;
				}

				Object errorIdentifier = null;
				// With no identifier given, the page handles every 4xx and 5xx code.
				if (StringUtils.isEmpty(spec.errorIdentifier)) {
					errorIdentifier = new String[] {ERROR_CODES_4XX, ERROR_CODES_5XX};
				} else {
					errorIdentifier = spec.errorIdentifier;
				}

				Dictionary<String, Object> initparams = new Hashtable<>();
				initparams.put("osgi.http.whiteboard.servlet.errorPage", errorIdentifier);

				ForwardingServlet errorPageForwardingServlet = new ForwardingServlet(spec.location);

				// The location plus the token plus the list index gives each error page its own
				// alias. For example, "/error.jsp" at index 2 becomes
				// "/error.jsperrorForwardServlet2".
				String errorForwardingServletPath = spec.location + ERROR_FORWARDING_SERVLET_PATH_TOKEN + i;
				httpService.registerServlet(errorForwardingServletPath, errorPageForwardingServlet, initparams, ctx);
				// The HTTP service passes these properties to the servlet only as init params, so the
				// error page itself is a whiteboard servlet of the bundle, removed when it stops.
				bundleContext.registerService(Servlet.class, new ForwardingServlet(spec.location), initparams);

				registeredErrorServletAliases.add(errorForwardingServletPath);
			}
		}

		return registeredErrorServletAliases;
	}


	private Class<Filter> getFilterClass(final FilterSpec filter, final ClassLoader bundleClassLoader) throws ClassNotFoundException {
		String filterClassName = filter.filterClass;
		ClassLoader classLoaderToUse = bundleClassLoader;

		// We should use our own wrapper of ShallowEtagHeaderFilter - the original one from Spring Framework doesn't
		// handle specific Tomcat exceptions when the client connection is abruptly terminated.
		if (SHALLOW_ETAG_HEADER_FILTER_CLASSNAME.equals(filterClassName)) {
			filterClassName = SHALLOW_ETAG_HEADER_FILTER_WRAPPER_CLASSNAME;
			classLoaderToUse = ShallowEtagHeaderFilterWrapper.class.getClassLoader();
		}

		return (Class<Filter>) Class.forName(filterClassName, true, classLoaderToUse);
	}

	private Filter getFilterInstance(final Class<Filter> filterClass, final FilterSpec spec, final ClassLoader bundleClassLoader) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (filterClass == null) {
			return null;
		}

		Filter result = filterClass.newInstance();

		if (SHALLOW_ETAG_HEADER_FILTER_WRAPPER_CLASSNAME.equals(filterClass.getCanonicalName())) {
			Class<Filter> originalSpringFilterClass = (Class<Filter>)Class.forName(spec.filterClass, true, bundleClassLoader);
			((ShallowEtagHeaderFilterWrapper)result).setOriginalSpringFilterClass(originalSpringFilterClass);
		}

		return result;
	}

	private Servlet getServletInstance(ServletSpec servletSpec, final Bundle bundle, final ClassLoader classLoader,
			final BundleContext bundleContext) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<Servlet> servletClass = extractServletClass(classLoader, servletSpec);
		Servlet servletInstance;
		// When no class is named, a JspServlet is created. Callers only reach this point with a
		// null class for JSP specs.
		if (servletClass == null && shouldCreateJspServlet(servletSpec)) {
			servletInstance = new JspServlet(bundle, "/");
		} else {
			servletInstance = servletClass.newInstance();
		}

		Class<?> frameworkServletClass = null;
		try {
			frameworkServletClass = classLoader.loadClass("org.springframework.web.servlet.FrameworkServlet");
		}
		catch (ClassNotFoundException ex){
			frameworkServletClass = null;
		}

		// Use the bundle class loader as the thread context class loader
		Thread.currentThread().setContextClassLoader(classLoader);
		if (frameworkServletClass != null) {
			// The Spring initializer is set only on servlets whose class is a FrameworkServlet
			// subclass. The JSP fallback never gets it.
			if (servletClass != null && frameworkServletClass.isAssignableFrom(servletClass)) {
				try {
					Object contextInitializationHelper = createContextInitializerHelper(classLoader, bundleContext);
					setApplicationContextInitializer(contextInitializationHelper, servletInstance, servletClass, frameworkServletClass);
				} catch (NoSuchMethodException | InvocationTargetException e) {
					_logger.error("There was a problem invoking Spring's ContextLoader setContextInitializers method", e );
				}
			}
		}

		return servletInstance;
	}

	private boolean shouldCreateJspServlet(ServletSpec servlet) {
		return (isTomcatJspServletMapping(servlet)
				|| StringUtils.isNotEmpty(servlet.initParams.get(JSP_FILE_INIT_PARAMETER)));
	}

	private boolean isTomcatJspServletMapping(ServletSpec servlet) {
		return TOMCAT_DEFAULT_JSP_SERVLET_NAME.equals(servlet.name);
	}

	private Class<Servlet> extractServletClass(final ClassLoader bundleClassLoader,
			ServletSpec servlet) throws ClassNotFoundException {
		Class<Servlet> servletClass = null;
		if (servlet.servletClass != null) {
			servletClass = (Class<Servlet>) Class.forName(servlet.servletClass, true, bundleClassLoader);
		}
		return servletClass;
	}

	private String[] extractListenerInterfacesNames(EventListener listenerInstance) {
	    Class<?>[] classes = ClassUtils.getAllInterfaces(listenerInstance);

		String[] result = new String[classes.length];
		for(int i = 0; i < classes.length; i++) {
			result[i] = classes[i].getName();
		}

		return result;
	}

	private void setApplicationContextInitializer(Object contextInitializer, Object loader, Class contextLoaderImplClass,
			Class contextLoaderInterfaceClass) throws NoSuchMethodException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
		Method setContextInitializersMethod = getSetContextInitializersMethod(contextLoaderImplClass);

		// The ApplicationContextInitializer type is loaded from the same loader as ContextLoader
		// or FrameworkServlet. That way the array type matches the setter's parameter, even when
		// several Spring copies exist.
		Class applicationContextInitializerClass = contextLoaderInterfaceClass.getClassLoader().loadClass("org.springframework.context.ApplicationContextInitializer");
		// The initializer is passed as a one-element array of the ApplicationContextInitializer type seen by the plugin's Spring

		Object applicationContextInitializerArray = Array.newInstance(applicationContextInitializerClass,1);
		Array.set(applicationContextInitializerArray,0,contextInitializer);

		setContextInitializersMethod.invoke(loader, applicationContextInitializerArray);
	}

	private Method getSetContextInitializersMethod(Class contextLoaderClass) throws NoSuchMethodException {
		Method[] methods = contextLoaderClass.getMethods();
		if(methods.length < 1) {
			throw new NoSuchMethodException("Listener class doesn't have setContextInitializers method!" +
					" Check if plugin's Spring has changed the interfaces of FrameworkServlet or ContextLoader!");
		}
		// The first public method named setContextInitializers is taken, whatever its parameters.
		for (Method m : methods) {
			if (m.getName().equals("setContextInitializers")) {
				return  m;
			}
		}
		throw new NoSuchMethodException("Listener class doesn't have setContextInitializers method!" +
				" Check if plugin's Spring has changed the interfaces of FrameworkServlet or ContextLoader!");
	}

	/**
	 * Defines what is exposed as a web entry point in an OSGi bundle viewed as a web application.
	 *
	 */
	static class Descriptor {
		Map<String, String> contextParams = new HashMap<>();
		List<ResourceSpec> resources = new ArrayList<>();
		List<ServletSpec> servlets   = new ArrayList<>();
		List<FilterSpec>  filters    = new ArrayList<>();
		List<ListenerSpec> listeners = new ArrayList<>();
		List<ErrorPageSpec> errorPages = new ArrayList<>();

		List<String> welcomeFiles = new ArrayList<>();

		// Helper field for calculation of welcome files
		boolean hasDefaultAlias;

		boolean hasDefaultServlet() {
			return hasDefaultAlias;
		}

		public void addServlet(ServletSpec servletSpec) {
			servletSpec.descriptor = this;
		    servlets.add(servletSpec);
		}
	}

	static class FilterSpec {
		Integer order;
		String name;
		String filterClass;
		Map<String, String> initParams = new HashMap<>();

		List<String> alias = new ArrayList<>();
		Map<String, Set<String>> dispatchersByAlias = new HashMap<>();
	}

	static class ResourceSpec {
		String alias;
		String name;
	}

    static class ServletSpec {
    	Integer order;
    	String name;
    	String servletClass;
    	List<String> aliases = new ArrayList<>();
    	Map<String, String> initParams = new HashMap<>();

    	Descriptor descriptor;

    	/**
    	 * A "/" alias marks the owning descriptor as having a default servlet, which turns off
    	 * welcome file mappings. addServlet must run first, or descriptor is null here.
    	 */
    	void addAlias(String alias) {
    		if ("/".equals(alias)) {
    			descriptor.hasDefaultAlias = true;
    		}
    		aliases.add(alias);
    	}
    }

    static class ListenerSpec {
    	int order;
    	String listenerClass;
    }

    static class ErrorPageSpec {
    	String location;
    	String errorIdentifier;
    }

    static class RegistrationResult {
        Exception error;
        List<String> registeredResources;
        List<Filter> registeredFilters;

        RegistrationResult(Exception error, List<String> registeredResources, List<Filter> registeredFilters) {
            this.error = error;
            this.registeredResources = registeredResources;
            this.registeredFilters = registeredFilters;
        }
    }
}
