package com.vmware.o6jia.context.web.websocket;

import com.vmware.o6jia.context.support.OsgiBundleUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.websocket.server.ServerContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.objenesis.SpringObjenesis;

@SuppressWarnings("unused")
public class ServerContainerWrapperFactory {

    private final static Log _logger = LogFactory.getLog(ServerContainerWrapperFactory.class);

    private final static String SERVER_CONTAINER_ATTRIBUTE = "javax.websocket.server.ServerContainer";

    private final static SpringObjenesis objenesis = new SpringObjenesis();

    private final BundleContext _bundleContext;

    public ServerContainerWrapperFactory(BundleContext context) {
        _bundleContext = context;
    }

    /**
     * Method providing a ServerContainer implementation, that wraps original object, providing
     * special behaviour, namely - bundle classloader and bundle context awareness.
     *
     * The internal ServerContainer is fetched from the root servlet context; if it cannot be found,
     * an error is logged and null is returned.
     *
     * @return ServerContainer implementation that wraps the original ServerContainer instance, or null.
     */
    public ServerContainerWrapper getServerContainer() {

        ServerContainer serverContainer = getOriginalServerContainer();

        if (serverContainer == null) {
            _logger.error("Cannot find ServerContainer in root ServletContext!");
            return null;
        }

        Bundle bundle = _bundleContext.getBundle();
        ClassLoader bundleClassLoader = OsgiBundleUtils.getBundleClassLoader(bundle);
        String webContextPath = OsgiBundleUtils.getContextPath(bundle);
        // A missing context path becomes an empty prefix. Every path starts with "", so endpoint
        // paths are then registered unchanged.
        webContextPath = webContextPath != null ? webContextPath : "";

        return new ServerContainerWrapper(serverContainer, webContextPath, bundleClassLoader);
    }

    /**
     * Main difference between this method and getServerContainer() is that this object is a CGLIB proxy
     * subclassing the original ServerContainer implementation type, so it can be used where that type
     * is expected and the methods that are not declared in the interface still work.
     * Calls are routed to the ServerContainerWrapper when it has a matching public method,
     * otherwise to the original ServerContainer.
     *
     * Returns null when the original ServerContainer cannot be found.
     *
     * @return CGLIB proxy over ServerContainerWrapper implementation, or null
     */
    public ServerContainer getProxiedServerContainer() {

        ServerContainerWrapper serverContainerWrapper = getServerContainer();

        if (serverContainerWrapper == null) {
            return null;
        }

        // The attribute is read a second time. Non-interface calls go to this instance, while the
        // wrapper holds the instance read inside getServerContainer().
        ServerContainer serverContainer = getOriginalServerContainer();

        Enhancer enhancer = new Enhancer();
        Class<? extends ServerContainer> serverContainerType = serverContainerWrapper.getWrappedServerContainerType();
        enhancer.setSuperclass(serverContainerType);
        // With caching off, every call generates a new proxy class.
        enhancer.setUseCache(false);
        // Only one callback type is declared, so the interceptor set below occupies callback index
        // 0.
        enhancer.setCallbackType(WrapperPreferringMethodInterceptor.class);
        // The generated class is defined in this factory's class loader.
        enhancer.setClassLoader(getClass().getClassLoader());
        Class<? extends ServerContainer> proxiedClass = enhancer.createClass();

        // Objenesis creates the instance without running any constructor of the container type, so
        // its own fields stay uninitialised. Every call has to be routed through the interceptor
        // to a real instance.
        Factory proxiedInstance = (Factory) objenesis.newInstance(proxiedClass);

        proxiedInstance.setCallback(0, new WrapperPreferringMethodInterceptor(serverContainerWrapper, serverContainer));

        return serverContainerType.cast(proxiedInstance);
    }

    private ServerContainer getOriginalServerContainer() {

        ServletContext rootServletContext = getRootServletContext();
        if (rootServletContext != null) {
            return (ServerContainer) rootServletContext.getAttribute(SERVER_CONTAINER_ATTRIBUTE);
        }

        return null;
    }

    protected ServletContext getRootServletContext() {
        // OSGi returns the HttpServlet service with the highest ranking. The root ServletContext
        // is taken from that servlet's config.
        final ServiceReference<HttpServlet> reference
                = _bundleContext.getServiceReference(HttpServlet.class);

        final HttpServlet servlet = reference != null ? _bundleContext.getService(reference) : null;

        if (servlet != null) {
            ServletConfig servletConfig = servlet.getServletConfig();
            _bundleContext.ungetService(reference);
            return servletConfig.getServletContext();
        }

        return null;
    }

    /**
     * Class that forwards method invocations to specified objects, trying to first prefer ServerContainerWrapper,
     * and in case of it not succeeding with NoSuchMethodException it falls back to using original ServerContainer instance.
     *
     * This logic allows to use the wrapper instance for interface methods, or use non-interface methods directly on
     * original instance, with fallback to original instance if the method is not defined on wrapper object.
     */
    private class WrapperPreferringMethodInterceptor implements MethodInterceptor {

        private final ServerContainer _wrapper;
        private final ServerContainer _original;

        private WrapperPreferringMethodInterceptor(final ServerContainer wrapper, final ServerContainer original) {
            _wrapper = wrapper;
            _original = original;
        }

        @Override
        public Object intercept(Object o, Method method, Object[] args, MethodProxy proxy) throws Throwable {

            Object objectToCallOn = _wrapper;
            Method methodToCall;

            try {
                // The lookup covers public methods of ServerContainerWrapper by name and parameter
                // types. That includes interface methods, close(), addEndpoint(Class) and the
                // public methods of Object, so toString or equals also run on the wrapper.
                methodToCall = _wrapper.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException ex) {
                _logger.warn("Calling non-interface method on ServerContainer implementation!");
                // If the original type lacks the method as well, NoSuchMethodException propagates
                // to the caller.
                methodToCall = _original.getClass().getMethod(method.getName(), method.getParameterTypes());
                objectToCallOn = _original;
            }

            // Reflection wraps any exception from the target in InvocationTargetException; callers
            // of the proxy get the exception of the target itself.
            try {
                return methodToCall.invoke(objectToCallOn, args);
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        }
    }
}
