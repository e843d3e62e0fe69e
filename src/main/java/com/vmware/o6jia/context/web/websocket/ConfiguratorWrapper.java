/*
 * Wraps a server endpoint configurator so that each endpoint it returns is created with the bundle
 * class loader set as the thread's context class loader. Each endpoint is also wrapped in an
 * EndpointWrapper, which adds itself to a shared set while its session is open. close() walks that
 * set and closes every session still in it. Handshake changes go to the delegate unchanged.
 */
package com.vmware.o6jia.context.web.websocket;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Endpoint;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

final class ConfiguratorWrapper extends ServerEndpointConfig.Configurator {

    private final ServerEndpointConfig.Configurator _delegate;
    private final ClassLoader _bundleClassLoader;
    /**
     * A concurrent key set, so EndpointWrapper instances can add and remove themselves while
     * close() iterates it without a ConcurrentModificationException.
     */
    private final Set<EndpointWrapper> _endpointWrappers = ConcurrentHashMap.newKeySet();

    ConfiguratorWrapper(ServerEndpointConfig.Configurator delegate, ClassLoader classLoader) {
        _delegate = delegate;
        _bundleClassLoader = classLoader;
    }

    void close() throws IOException {
        for (EndpointWrapper endpointWrapper : _endpointWrappers) {
            endpointWrapper.close();
        }
    }

    @Override
    public <T> T getEndpointInstance(final Class<T> endpointClass) throws InstantiationException {

        // The caller's context class loader is saved here and restored in the finally block, so it
        // comes back even when the delegate throws.
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(_bundleClassLoader);
        try {
            // One endpoint is made per session; it joins _endpointWrappers while its session is
            // open. The delegate must return an Endpoint subclass, or this cast fails.
            //noinspection unchecked
            return (T) new EndpointWrapper((Endpoint) _delegate.getEndpointInstance(endpointClass), _endpointWrappers);
        } finally {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }

    }

    @Override
    public void modifyHandshake(final ServerEndpointConfig sec, final HandshakeRequest req, final HandshakeResponse resp) {
        _delegate.modifyHandshake(sec, req, resp);
    }
}
