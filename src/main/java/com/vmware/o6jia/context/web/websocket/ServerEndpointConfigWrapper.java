/*
 * Presents a delegate endpoint config to the container with two changes. The path gains the web
 * context prefix unless it already starts with it, and the configurator is replaced by a
 * ConfiguratorWrapper made once in the constructor. Every other getter forwards to the delegate.
 * close() closes that wrapper, which closes the session of each endpoint it created that is still
 * open.
 */
package com.vmware.o6jia.context.web.websocket;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

final class ServerEndpointConfigWrapper implements ServerEndpointConfig {

    private final ServerEndpointConfig _delegate;
    private final String _webContextPathPrefix;
    private final ClassLoader _bundleClassLoader;
    private ConfiguratorWrapper _configuratorWrapper;

    ServerEndpointConfigWrapper(ServerEndpointConfig delegate, String webContextPathPrefix, ClassLoader bundleClassLoader) {
        _delegate = delegate;
        _webContextPathPrefix = webContextPathPrefix;
        _bundleClassLoader = bundleClassLoader;

        // Built once per config, so every endpoint created through this config joins the same
        // tracked set that close() reaches.
        _configuratorWrapper = new ConfiguratorWrapper(_delegate.getConfigurator(), _bundleClassLoader);
    }

    void close() throws IOException {
        if (_configuratorWrapper != null) {
            _configuratorWrapper.close();
        }
    }

    @Override
    public Class<?> getEndpointClass() {
        return _delegate.getEndpointClass();
    }

    @Override
    public String getPath() {
        String originalPath = _delegate.getPath();
        // With prefix "/ui", "/ws" and "/uiws" become "/ui/ws" and "/ui/uiws", while "/ui" and
        // "/ui/ws" stay as they are. An empty prefix leaves every path unchanged, and a null path
        // throws NullPointerException.
        if (originalPath.equals(_webContextPathPrefix) || originalPath.startsWith(_webContextPathPrefix + "/")) {
            return originalPath;
        } else {
            return _webContextPathPrefix.concat(originalPath);
        }
    }

    @Override
    public List<String> getSubprotocols() {
        return _delegate.getSubprotocols();
    }

    @Override
    public List<Extension> getExtensions() {
        return _delegate.getExtensions();
    }

    @Override
    public ServerEndpointConfig.Configurator getConfigurator() {
        // Returns the same wrapper on every call and never the delegate's configurator, so
        // endpoints built from this config are created under the bundle class loader.
        return _configuratorWrapper;
    }

    @Override
    public List<Class<? extends Encoder>> getEncoders() {
        return _delegate.getEncoders();
    }

    @Override
    public List<Class<? extends Decoder>> getDecoders() {
        return _delegate.getDecoders();
    }

    @Override
    public Map<String, Object> getUserProperties() {
        // No copy is made here; the map is whatever the delegate returns.
        return _delegate.getUserProperties();
    }
}
