/*
 * Wraps a servlet context listener so that, on initialization, it receives a dynamic proxy of the
 * servlet context instead of the container's own. The proxy overlays the supplied init parameters
 * and attribute map on the real context, and it answers the standard websocket attribute with a
 * server container wrapper. That wrapper is obtained once, at construction, from the bundle
 * context. On destruction the wrapper is closed and the attribute map emptied before the wrapped
 * listener is called.
 */
package com.vmware.o6jia.context.web;

import com.vmware.o6jia.context.support.OsgiBundleUtils;
import com.vmware.o6jia.context.web.websocket.ServerContainerWrapper;
import com.vmware.o6jia.context.web.websocket.ServerContainerWrapperFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.osgi.framework.BundleContext;

class ServletContextListenerWrapper implements ServletContextListener {

    /**
     * Attribute name for which the proxy returns the server container wrapper instead of looking
     * in the attribute map.
     */
    static final String SERVER_CONTAINER_ATTRIBUTE = "javax.websocket.server.ServerContainer";

    private final ServletContextListener _wrappedListener;

    private final BundleContext _bundleContext;

    private final ServletContext _sharedServletContext;

    private final Map<String, String> _servletContextInitParams;

    /**
     * Stored as given, so the caller and this wrapper share the same entries; it backs every
     * attribute read and write made through the proxy and is emptied in contextDestroyed.
     */
    private final Map<String, Object> _servletContextAttributes;

    private final ServerContainerWrapper _serverContainerWrapper;

    ServletContextListenerWrapper(final ServletContextListener listener,
                                  final BundleContext bundleContext,
                                  final ServletContext sharedServletContext,
                                  final Map<String, String> servletContextInitParams,
                                  final Map<String, Object> servletContextAttributes) {
        _wrappedListener = listener;
        _bundleContext = bundleContext;
        _sharedServletContext = sharedServletContext;
        _servletContextInitParams = servletContextInitParams;
        _servletContextAttributes = servletContextAttributes;
        // May be null, which is why contextDestroyed checks it before closing; getAttribute then
        // returns null for the websocket attribute.
        _serverContainerWrapper = new ServerContainerWrapperFactory(_bundleContext).getServerContainer();
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Only initialization sees the proxy; the listener keeps whatever context it captured from
        // this event.
        ServletContext servletContextProxy = proxyServletContext(sce.getServletContext());
        ServletContextEvent servletContextEvent = new ServletContextEvent(servletContextProxy);
        _wrappedListener.contextInitialized(servletContextEvent);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (_serverContainerWrapper != null) {
            _serverContainerWrapper.close();
        }
        // Cleared before the wrapped listener runs, so attributes stored through the proxy are
        // gone by the time it is notified.
        _servletContextAttributes.clear();

        // The original event is passed on, not a proxy, so lookups the listener makes on this
        // event go straight to the container's context.
        _wrappedListener.contextDestroyed(sce);
    }

    private ServletContext proxyServletContext(final ServletContext servletContext) {
        // The proxy class is defined in the bundle's class loader.
        ClassLoader bundleClassLoader = OsgiBundleUtils.getBundleClassLoader(_bundleContext.getBundle());
        return (ServletContext) Proxy.newProxyInstance(
            bundleClassLoader, new Class[]{ServletContext.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Some methods are delegated to the shared servlet context without any processing, do this first
                    method.invoke(_sharedServletContext, args);

                    // The rest will be handled here
                    switch (method.getName()) {
                        case "getInitParameter":
                            // A value from the supplied map wins; a null result breaks out and is
                            // answered by the container's context at the end.
                            String val = _servletContextInitParams.get(args[0]);
                            if (val != null) {
                                return val;
                            }
                            break;
                        case "getAttribute":
                            if (SERVER_CONTAINER_ATTRIBUTE.equals(args[0])) {
                                return _serverContainerWrapper;
                            }
                            return _servletContextAttributes.get(args[0]);
                        // Attributes written or removed through the proxy go only to the map and
                        // never reach the real context.
                        case "setAttribute":
                            _servletContextAttributes.put((String) args[0], args[1]);
                            return null;
                        case "removeAttribute":
                            _servletContextAttributes.remove(args[0]);
                            return null;
                        case "getAttributeNames":
                            // Only names held in the map are listed, never attributes of the
                            // container's context.
                            return Collections.enumeration(_servletContextAttributes.keySet());
                        case "getInitParameterNames":
                            // Union of both sources with duplicates removed, e.g. map keys {a}
                            // plus container names {a, b} gives {a, b}.
                            Set<String> names = new HashSet<>(_servletContextInitParams.keySet());
                            names.addAll(Collections.list(servletContext.getInitParameterNames()));
                            return Collections.enumeration(names);
                        default:
                            break;
                    }

                    // Every call not answered by the switch is forwarded to the container's
                    // context with its original arguments.
                    return method.invoke(servletContext, args);
                }
            });
    }
}
