package com.vmware.o6jia.context.web.websocket;

import java.io.IOException;

import javax.websocket.Endpoint;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

final class ConfiguratorWrapper extends ServerEndpointConfig.Configurator {

    private final ServerEndpointConfig.Configurator _delegate;
    private final ClassLoader _bundleClassLoader;
    private EndpointWrapper _endpointWrapper;

    ConfiguratorWrapper(ServerEndpointConfig.Configurator delegate, ClassLoader classLoader) {
        _delegate = delegate;
        _bundleClassLoader = classLoader;
    }

    void close() throws IOException {
        if (_endpointWrapper != null) {
            _endpointWrapper.close();
        }
    }

    @Override
    public <T> T getEndpointInstance(final Class<T> endpointClass) throws InstantiationException {

        // The caller's context class loader is saved and the bundle loader is installed so the
        // delegate creates the endpoint with bundle classes visible; the finally block restores
        // the caller's loader even when creation throws.
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(_bundleClassLoader);
        try {
            // Each call replaces the stored wrapper, so close() reaches only the most recently
            // created endpoint. The delegate must return an Endpoint subclass, or this cast fails.
            _endpointWrapper = new EndpointWrapper((Endpoint) _delegate.getEndpointInstance(endpointClass));
            //noinspection unchecked
            return (T) _endpointWrapper;
        } finally {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }

    }

    @Override
    public void modifyHandshake(final ServerEndpointConfig sec, final HandshakeRequest req, final HandshakeResponse resp) {
        _delegate.modifyHandshake(sec, req, resp);
    }
}
