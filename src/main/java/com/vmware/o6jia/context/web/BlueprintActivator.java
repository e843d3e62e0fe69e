/*
 * Acts as an OSGi bundle activator and bundle listener. It gives each started bundle a Spring
 * application context built from its META-INF/spring XML files, and for bundles with a
 * Web-ContextPath header it registers their servlets, filters and resources with the HTTP service.
 * When an HTTP service exists at start, it handles the bundles already active and then starts the
 * platform bundles through PlatformDeployer. After that, each STARTED event is post-processed
 * either on a pooled thread or on the event thread. Whatever is created for a bundle is recorded
 * in a BundleDisposables entry keyed by bundle id, and the STOPPING event uses it to close and
 * unregister everything. Results go to every InstallArtifactLifecycleListener service, and a
 * failure on a platform bundle ends the process.
 */
package com.vmware.o6jia.context.web;

import com.vmware.o6jia.context.XmlConfigOsgiApplicationContext;
import com.vmware.o6jia.context.support.OsgiBundleUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.equinox.http.servlet.ExtendedHttpService;
import org.eclipse.virgo.kernel.install.artifact.InstallArtifactImpl;
import org.eclipse.virgo.kernel.install.artifact.InstallArtifactLifecycleListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.http.HttpService;

/**
 * As a SynchronousBundleListener, bundleChanged is called on the thread that fires the event,
 * while that lifecycle change is still in progress, so STOPPING cleanup completes before the
 * bundle leaves the stopping state.
 */
public final class BlueprintActivator implements
        BundleActivator, SynchronousBundleListener {

    private static final Log log = LogFactory.getLog(BlueprintActivator.class);

    /**
     * Name of an optional properties file directly under META-INF/; each key becomes a resource
     * alias and its value the resource name.
     */
    private static final String RESOURCES_WHITE_LIST_PROPERTIES = "resources-wl.properties";
    /**
     * Used as a service class name to look up every registered lifecycle listener, with no filter.
     */
    private static final String INSTALL_ARTIFACT_LIFECYCLE_LISTENER =
            "org.eclipse.virgo.kernel.install.artifact.InstallArtifactLifecycleListener";
    /**
     * Loaded by name through a class loader chosen at runtime, so the class object may come from a
     * different loader than the imported type.
     */
    private static final String O6JIA_SPRING_CONTEXT_CLASS =
            "com.vmware.o6jia.context.XmlConfigOsgiApplicationContext";
    /**
     * Static and shared by all instances; filled in the constructor and used only to turn event
     * types into log text, so a type not listed logs as null.
     */
    private static final Map<Integer, String> EVENT_TYPE_TO_STRING_MAP = new HashMap<>();
    private static final String POST_PROCESSOR_THREAD_NAME =
            "blueprint-postprocessor-";
    /**
     * Sets whether parallel deployment is on ({@code true}) or off ({@code false}).
     * Defaults to {@code true}.
     */
    private static boolean PARALLEL_DEPLOYMENT_ENABLED = true;

    /**
     * Set in start and used later for listener lookups and for reaching the system bundle.
     */
    private BundleContext context;
    /**
     * Stays null without an HTTP service and until start has built it; postProcessBundle and
     * initializeContextFor then treat every bundle as non-platform.
     */
    private PlatformDeployer deployer;

    /**
     * Null when no HTTP service was registered at start, and cleared again in stop; each
     * web-related step checks it or depends on it.
     */
    private ServiceReference httpServiceRef;
    private HttpServiceHelper httpServiceHelper;

    /**
     * Touched both by the event thread and by executor threads, which run doCreateContextFor and
     * therefore getDisposablesForBundle.
     */
    private final Map<Long, BundleDisposables> bundleIdToDisposables =
            new ConcurrentHashMap<>();

    /**
     * A cached pool creates threads on demand and names them blueprint-postprocessor-1, -2 and so
     * on; stop shuts it down.
     */
    private final ExecutorService executor =
            Executors.newCachedThreadPool(new ThreadFactory() {
                // these settings are the same as default but names
                // of the threads are changed
                final AtomicInteger threadNumber = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, POST_PROCESSOR_THREAD_NAME
                            + threadNumber.getAndIncrement());
                }
            });

    /**
     * Each new instance writes the same entries again into the shared static map.
     */
    public BlueprintActivator() {
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.INSTALLED, "INSTALLED");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.STARTED, "STARTED");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.STOPPED, "STOPPED");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.UPDATED, "UPDATED");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.UNINSTALLED, "UNINSTALLED");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.RESOLVED, "RESOLVED");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.UNRESOLVED, "UNRESOLVED");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.STARTING, "STARTING");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.STOPPING, "STOPPING");
        EVENT_TYPE_TO_STRING_MAP.put(BundleEvent.LAZY_ACTIVATION, "LAZY_ACTIVATION");
        String retryCount = System.getProperty("osgi.service.lookup.retry.count");
        try {
            // For example, "3" enables parallel deployment and "1" or "0" disable it; an absent
            // property makes parseInt(null) throw NumberFormatException, as does any non-numeric
            // text, so the value stays true.
            PARALLEL_DEPLOYMENT_ENABLED = Integer.parseInt(retryCount) > 1;
        } catch (NumberFormatException e) {
            // Parallel deployment remains enabled (default)
        }
    }

    /**
     * start must run before any event handling that uses context, deployer or httpServiceHelper;
     * exceptions other than ArtifactDeploymentException propagate and fail the bundle start.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // Listening begins before the active bundles are scanned, so bundles started from here on
        // arrive through bundleChanged.
        context.addBundleListener(this);
        this.context = context;
        // getServiceReference returns null when no HTTP service is registered.
        httpServiceRef = context.getServiceReference(HttpService.class.getName());
        // Without an HTTP service the bundles already active get no contexts and no platform
        // bundles are deployed; only shutdown logging is installed.
        if (httpServiceRef != null) {
            initializeHttpServiceHelper(context);
            // Bundles already active get their contexts synchronously on this thread, and the
            // lifecycle listeners are not notified for them.
            Bundle[] previousBundles = context.getBundles();
            for (Bundle bundle : previousBundles) {
                if (OsgiBundleUtils.isBundleActive(bundle)) {
                    doCreateContextFor(bundle);
                }
            }
            // o6jia startup
            String currentThreadName = Thread.currentThread().getName();
            // The thread is renamed only while the platform deploys; the finally block restores
            // the old name on every path.
            String o6jiaStartupThreadName = "equinox-activator";
            Thread.currentThread().setName(o6jiaStartupThreadName);
            log.info("[ServerEvent] Server starting...");
            try {
                // The deployer is assigned before deployAll runs, so STARTED events fired by its
                // bundle.start calls already see platform bundles as such.
                deployer = new PlatformDeployer(context);
                deployer.deployAll();
                log.info("[ServerEvent] Platform bundles started.");
            } catch (ArtifactDeploymentException ex) {
                // A missing or failed platform bundle exits the JVM with status 1.
                handlePlatformBundleException(ex);
            } catch (Exception ex) {
                log.info("[ServerEvent] Error during platform bundles startup: ", ex);
                // Other failures, including a bad configuration URI or unreadable properties file
                // in the PlatformDeployer constructor, are logged and rethrown.
                throw ex;
            } finally {
                Thread.currentThread().setName(currentThreadName);
            }
        }
        // Registered even when there is no HTTP service.
        addShutdownLogging();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Releases the activator's own use of the HTTP service, taken in
        // initializeHttpServiceHelper.
        if (httpServiceRef != null) {
            context.ungetService(httpServiceRef);
            httpServiceRef = null;
        }
        this.context.removeBundleListener(this);

        // shutdownNow does not wait; it tries to interrupt post-processing tasks that are still
        // running.
        executor.shutdownNow();

        log.info("[ServerEvent] Server stopped.");
    }

    /**
     * Receives notification that a bundle has had a lifecycle change.
     *
     * @param event the {@code BundleEvent}.
     *
     * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
     */
    @Override
    public void bundleChanged(final BundleEvent event) {
        // Handles only UPDATED, STARTED and STOPPING, in that order; every event type is then
        // logged, and when work was handed to the executor the log line may come before the
        // context exists.
        Bundle bundle = event.getBundle();
        if (BundleEvent.UPDATED == event.getType()) {
            // Triggers a refresh of the updated bundle's wiring through the system bundle.
            invokeBundleWiringRefresh(bundle);
        }
        if (BundleEvent.STARTED == event.getType()) {
            postProcessBundle(bundle);
        }

        if (BundleEvent.STOPPING == event.getType()) {
            // At STOPPING the bundle's own context is still valid, which the ungetService in
            // cleanupContextFor needs.
            cleanupContextFor(bundle);
        }
        String eventTypeName = EVENT_TYPE_TO_STRING_MAP.get(event.getType());
        log.info("[BundleEvent] Bundle=" + bundle.getSymbolicName() + ":"
                + bundle.getVersion() + " Type=" + eventTypeName);
    }

    /**
     * The helper is initialised with the service object obtained through the activator's context,
     * while doCreateContextFor gets the service again through each web bundle's own context.
     */
    private void initializeHttpServiceHelper(BundleContext context) {
        httpServiceHelper = new HttpServiceHelper();
        ExtendedHttpService httpService =
                (ExtendedHttpService) context.getService(httpServiceRef);
        httpServiceHelper.init(context, httpService);
    }

    private void addShutdownLogging() {
        Thread shutdownLoggingHook =
                new Thread(() -> log.info("[ServerEvent] Server stopping..."));
        shutdownLoggingHook.setName("Server stop");
        Runtime.getRuntime().addShutdownHook(shutdownLoggingHook);
    }

    /**
     * Only the message is logged, not the stack trace; System.exit runs on whichever thread calls
     * this, including executor threads.
     */
    private void handlePlatformBundleException(Exception ex) {
        log.error("Cannot deploy vSphere Client platform.");
        log.error(ex.getMessage());
        System.exit(1);
    }

    /**
     * Bundles with neither Spring XML nor a web header are reported as started at once. Otherwise
     * a non-platform bundle goes to the executor when parallel deployment is on, and the event
     * thread returns immediately. Platform bundles, and every bundle when it is off, are processed
     * inline. For example, a platform bundle started by deployAll finishes its context before
     * bundle.start returns.
     */
    private void postProcessBundle(final Bundle bundle) {
        if (needsPostProcessing(bundle)) {
            if ((deployer == null || !deployer.isPlatformBundle(bundle)) && PARALLEL_DEPLOYMENT_ENABLED) {
                executor.submit(() -> {
                    initializeContextFor(bundle);
                });
            } else {
                initializeContextFor(bundle);
            }
        } else {
            notifyBundleLifecycleListenersForSucessfullDeployment(bundle);
        }
    }

    /**
     * On success listeners get onStarted; on failure they get onStartFailed first, a platform
     * bundle then exits the process, and any other bundle's exception is wrapped in a
     * RuntimeException.
     */
    private void initializeContextFor(final Bundle bundle) {
        try {
            log.info(String.format("Initializing context for bundle %s",
                    bundle.getSymbolicName()));
            doCreateContextFor(bundle);
            notifyBundleLifecycleListenersForSucessfullDeployment(bundle);
            return;
        } catch (Exception ex) {
            notifyBundleLifecycleListenersForExceptions(ex, bundle);
            if (deployer != null && deployer.isPlatformBundle(bundle)) {
                handlePlatformBundleException(ex);
            }
            throw new RuntimeException(String.format("Exception occurred while " +
                    "creating spring/web context for bundle %s",
                    bundle.getSymbolicName()), ex);
        }
    }

    /**
     * Builds the Spring context before any web registration, so a Spring failure means nothing is
     * registered with the HTTP service for that bundle.
     */
    private void doCreateContextFor(Bundle bundle) throws Exception {
        BundleContext bc = bundle.getBundleContext();
        Enumeration<URL> springContexts = getAutoSpringContext(bundle);
        // findEntries returns null when the bundle has no matching entries.
        if (springContexts != null) {
            initializeSpringContextsForBundle(bundle, bc, springContexts);
        }
        if (!isWebBundle(bundle)) {
            return;
        }
        log.info("Initializing spring context for web bundle: " + bundle.getSymbolicName());
        // Fetched through the bundle's own context so the service use counts against that bundle;
        // cleanupContextFor releases it the same way.
        ExtendedHttpService httpService =
                (ExtendedHttpService) bundle.getBundleContext().getService(httpServiceRef);
        List<String> registeredResources = new ArrayList<>();
        // The disposables entry is filled before registration begins, so a later failure still
        // leaves cleanup enough to undo what was registered.
        BundleDisposables disposables = getDisposablesForBundle(bundle);
        disposables.httpService = httpService;
        disposables.registeredResources = registeredResources;
        // Null when web.xml parsing throws; that case falls through to registerAnyResource.
        HttpServiceHelper.Descriptor descriptor = getDescriptorForWebBundle(bundle);
        if (descriptor != null) {
            // With a whitelist file only its listed aliases are added. Without one, the root alias
            // "/" is added unless web.xml already declares a default servlet.
            boolean hasResourcesWhiteList = bundle.findEntries("META-INF/", RESOURCES_WHITE_LIST_PROPERTIES, false) != null;
            if (hasResourcesWhiteList) {
                loadWhitelistedMetaInfProperties(bundle, bc, descriptor);
            } else {
                if (!descriptor.hasDefaultServlet()) {
                    descriptor.resources.add(getDefaultResourcesHandler());
                }
            }
            HttpServiceHelper.RegistrationResult registrationResult =
                    httpServiceHelper.register(descriptor, httpService, bundle);
            // Recorded before the error check so that resources and filters registered before a
            // failure can still be unregistered at STOPPING.
            registeredResources.addAll(registrationResult.registeredResources);
            disposables.registeredFilters = registrationResult.registeredFilters;
            if (registrationResult.error != null) {
                log.warn("cannot register web context for bundle "
                        + bc.getBundle().getSymbolicName(), registrationResult.error);
                throw registrationResult.error;
            }
        } else {
            try {
                // The single alias returned is recorded for later unregistration; failures are
                // logged and rethrown.
                registeredResources.add(httpServiceHelper.registerAnyResource(httpService));
            } catch (Exception e) {
                log.warn("cannot register resources for bundle "
                                + bc.getBundle().getSymbolicName(), e);
                throw e;
            }
        }
    }

    /**
     * True when the bundle has a non-empty Web-ContextPath header or at least one XML file
     * directly in META-INF/spring.
     */
    private boolean needsPostProcessing(final Bundle bundle) {
        Enumeration<URL> springContexts = getAutoSpringContext(bundle);
        return isWebBundle(bundle)
                || springContexts != null && springContexts.hasMoreElements();
    }

    /**
     * An empty header value counts as not a web bundle.
     */
    private boolean isWebBundle(final Bundle bundle) {
        String contextPath = bundle.getHeaders().get("Web-ContextPath");
        return contextPath != null && contextPath.length() > 0;
    }

    /**
     * Each listener service is fetched, called and released in turn. An exception from one
     * listener is swallowed so the rest are still told.
     */
    private void notifyBundleLifecycleListenersForExceptions(Exception ex, Bundle bundle) {
        ServiceReference<?>[] listeners = getBundleLifecycleListeners();
        for (ServiceReference<?> listenerServiceReference : listeners) {
            InstallArtifactLifecycleListener listener =
                    (InstallArtifactLifecycleListener) context.getService(listenerServiceReference);
            try {
                listener.onStartFailed(new InstallArtifactImpl(bundle), ex);
            }
            catch (Exception e) {
                // just ignore
            }
            context.ungetService(listenerServiceReference);
        }
    }

    private void notifyBundleLifecycleListenersForSucessfullDeployment(Bundle bundle) {
        ServiceReference<?>[] listeners = getBundleLifecycleListeners();
        for (ServiceReference<?> listenerServiceReference : listeners) {
            InstallArtifactLifecycleListener listener =
                    (InstallArtifactLifecycleListener) context.getService(listenerServiceReference);
            try {
                listener.onStarted(new InstallArtifactImpl(bundle));
            }
            catch (Exception e) {
                // just ignore
            }
            context.ungetService(listenerServiceReference);
        }
    }

    /**
     * A null result, meaning no such services or an invalid filter, becomes an empty array so
     * callers can always loop.
     */
    private ServiceReference<?>[] getBundleLifecycleListeners()  {
        ServiceReference<?>[] listeners = null;
        try {
            listeners = context.getAllServiceReferences(INSTALL_ARTIFACT_LIFECYCLE_LISTENER, null);
        }
        catch (InvalidSyntaxException e) {
            log.error(e.getMessage(), e);
        }
        return listeners != null ? listeners : new ServiceReference<?>[0];
    }

    /**
     * Non-recursive search for *.xml in META-INF/spring, covering the bundle and its fragments;
     * returns null when none match.
     */
    private Enumeration<URL> getAutoSpringContext(Bundle bundle) {
        return bundle.findEntries("META-INF/spring", "*.xml", false);
    }

    /**
     * Resource entry for the root alias, used when a web bundle has no whitelist file and no
     * default servlet.
     */
    private HttpServiceHelper.ResourceSpec getDefaultResourcesHandler() {
        HttpServiceHelper.ResourceSpec res = new HttpServiceHelper.ResourceSpec();
        res.alias = "/";
        res.name = "";
        return res;
    }

    /**
     * Creates the context by reflection with a (BundleContext, Enumeration) constructor and keeps
     * it only as a Closeable, so it works whichever loader defined the class. It is stored in the
     * disposables so STOPPING can close it. The catch of Exception can rethrow with only the
     * listed checked types through Java's precise rethrow.
     */
    private void initializeSpringContextsForBundle(Bundle bundle, BundleContext bc,
                                                   Enumeration<URL> springContexts) throws ClassNotFoundException,
            InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException {
        log.info(String.format("Initialization of an application context for bundle %s STARTED",
                bundle.getSymbolicName()));

        try {
            Class xmlConfigOsgiApplicationContextClass =
                    getXmlConfigOsgiApplicationContextClass(bc);
            Constructor applicationContextConstructor =
                    xmlConfigOsgiApplicationContextClass.getConstructor(BundleContext.class,
                            Enumeration.class);

            Closeable applicationContext =
                    (Closeable)applicationContextConstructor.newInstance(bc, springContexts);

            log.info(String.format("Initialization of an application context for bundle %s COMPLETED",
                    bundle.getSymbolicName()));

            getDisposablesForBundle(bundle).springContext = applicationContext;
        }
        catch (Exception e) {
            log.error(String.format(
                    "Starting an application context for bundle %s FAILED",
                    bundle.getSymbolicName()), e);
            throw e;
        }
    }

    /**
     * Prefers the loader OsgiBundleUtils gives for the bundle's context and falls back to the
     * loader of the imported XmlConfigOsgiApplicationContext when that is null.
     */
    private Class getXmlConfigOsgiApplicationContextClass(BundleContext bundleContext)
            throws ClassNotFoundException {
        ClassLoader xmlConfigOsgiApplicationContextClassLoader =
                OsgiBundleUtils.getO6jiaContextClassLoader(bundleContext);
        if (xmlConfigOsgiApplicationContextClassLoader == null) {
            xmlConfigOsgiApplicationContextClassLoader =
                    XmlConfigOsgiApplicationContext.class.getClassLoader();
        }

        return xmlConfigOsgiApplicationContextClassLoader.
                loadClass(O6JIA_SPRING_CONTEXT_CLASS);
    }

    /**
     * Exceptions are swallowed and logged without a stack trace, leaving the descriptor null.
     */
    private HttpServiceHelper.Descriptor getDescriptorForWebBundle(Bundle bundle) {
        WebXmlParser parser = new WebXmlParser();
        HttpServiceHelper.Descriptor descriptor = null;
        try {
            descriptor = parser.parseBundleWebXml(bundle);
        } catch (Exception e) {
            log.warn("cannot read web.xml for bundle " + bundle.getSymbolicName());
        }
        return descriptor;
    }

    /**
     * Reads the first matching file and adds one resource per property, for example "/ui=/web"
     * gives alias "/ui" and name "/web". Properties iterates in no fixed order, so resources are
     * added in no fixed order. An IOException is logged and leaves the descriptor with whatever
     * was added before it.
     */
    private void loadWhitelistedMetaInfProperties(Bundle bundle, BundleContext bc,
                                                  HttpServiceHelper.Descriptor descriptor) {
        Properties resourcesList = new Properties();
        try (InputStream resourcesStream = bundle.findEntries("META-INF/",
                                                         RESOURCES_WHITE_LIST_PROPERTIES,
                                                         false).nextElement().
                    openConnection().getInputStream()) {
            resourcesList.load(resourcesStream);
            for (Map.Entry<Object, Object> entry : resourcesList.entrySet()) {
                HttpServiceHelper.ResourceSpec res = new HttpServiceHelper.ResourceSpec();
                descriptor.resources.add(res);
                res.alias = (String) entry.getKey();
                res.name = (String) entry.getValue();
            }
        } catch (IOException e) {
            log.warn("cannot read web.xml for bundle " +
                    bc.getBundle().getSymbolicName());
        }
    }

    private void invokeBundleWiringRefresh(Bundle bundle) {
        // The OSGi system bundle can be adapted to FrameworkWiring.
        Bundle systemBundle = this.context.getBundle(Constants.SYSTEM_BUNDLE_ID);
        FrameworkWiring frameworkWiring = systemBundle.adapt(FrameworkWiring.class);
        // The system bundle, id 0, adapts to FrameworkWiring; refreshBundles runs in the
        // background and no listener is given to learn when it ends.
        frameworkWiring.refreshBundles(Collections.singleton(bundle), new FrameworkListener[0]);
    }

    /**
     * getDisposablesForBundle creates an empty entry for a bundle never processed, so every field
     * may be null; the entry is always removed at the end.
     */
    private void cleanupContextFor(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        BundleDisposables disposables = getDisposablesForBundle(bundle);
        Closeable springContext = disposables.springContext;
        if (springContext != null) {
            try {
                // A failure to close is only logged, so web resources are still unregistered.
                springContext.close();
            } catch (IOException e) {
                log.warn("Cannot close spring context!", e);
            }
        }
        // Runs even for bundles that never registered web resources; the helper receives null
        // fields in that case. Without an HTTP service there is no helper.
        if (httpServiceHelper != null) {
            httpServiceHelper.unregisterResources(bundle, disposables.httpService,
                    disposables.registeredResources, disposables.registeredFilters);
        }
        if (httpServiceRef != null) {
            // Balances the getService done through this bundle's context in doCreateContextFor; it
            // is called for non-web bundles as well.
            bundle.getBundleContext().ungetService(httpServiceRef);
        }
        bundleIdToDisposables.remove(bundle.getBundleId());
    }

    /**
     * Creates the entry on first use, keyed by bundle id.
     */
    private BundleDisposables getDisposablesForBundle(Bundle bundle) {
        BundleDisposables result = bundleIdToDisposables.get(bundle.getBundleId());
        if (result == null) {
            result = new BundleDisposables();
            bundleIdToDisposables.put(bundle.getBundleId(), result);
        }
        return result;
    }

    /**
     * Filled step by step during context creation and read once at STOPPING; any field can still
     * be null.
     */
    private class BundleDisposables {
        Closeable springContext;
        List<String> registeredResources;
        List<Filter> registeredFilters;
        ExtendedHttpService httpService;
    }
}
