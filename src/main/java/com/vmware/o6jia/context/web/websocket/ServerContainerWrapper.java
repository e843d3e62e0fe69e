package com.vmware.o6jia.context.web.websocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unused")
public final class ServerContainerWrapper implements ServerContainer {

    private final static Log _logger = LogFactory.getLog(ServerContainerWrapper.class);

    /**
     * Tomcat's WsServerContainer keeps exact-path endpoint registrations in a map with this field
     * name; close() removes entries from it by reflection, keyed by path.
     */
    private final static String WS_SERVER_INTERNAL_FIELD_NAME = "configExactMatchMap";
    private final static String WS_SERVER_CONTAINER_FQCN = "org.apache.tomcat.websocket.server.WsServerContainer";

    private final ServerContainer _delegate;
    private final String _webContextPathPrefix;
    private final ClassLoader _bundleClassLoader;
    /**
     * Appended by addEndpoint and emptied by close(); this is the only record of which endpoints
     * this wrapper registered.
     */
    private List<ServerEndpointConfigWrapper> _addedEndpoints = new ArrayList<>();

    /*
    The ClassLoader is passed on to the wrapped endpoint configurators, which use it as the context
    class loader while creating endpoint instances.
     */
    ServerContainerWrapper(ServerContainer delegate, String webContextPathPrefix, ClassLoader bundleClassLoader) {

        Validate.notNull(delegate);
        Validate.notNull(webContextPathPrefix);
        Validate.notNull(bundleClassLoader);

        _delegate = delegate;
        // The delegate is checked during construction; a container that is not Tomcat's
        // WsServerContainer ends the JVM here instead of throwing.
        checkExpectationsOnDelegateAreCorrect(delegate);
        _webContextPathPrefix = webContextPathPrefix;
        _bundleClassLoader = bundleClassLoader;
    }

    /*
    Required for the CGLIB based proxy built around the original ServerContainer type.
     */
    Class<? extends ServerContainer> getWrappedServerContainerType() {
        return _delegate.getClass();
    }

    /**
     * Method closing server container by closing all Endpoints
     * that were added to servlet container.
     */
    @SuppressWarnings("unused")
    public void close() {

        if (_addedEndpoints.isEmpty()) {
            return;
        }

        for (ServerEndpointConfigWrapper wrapper : _addedEndpoints) {
            try {
                // The path carries the web context prefix, which is the key the container
                // registered. It is removed before the sessions are closed, so an IOException
                // from closing them leaves no endpoint registered.
                String path = wrapper.getPath();
                removeOriginalEndpointFromOriginalContainer(path, _delegate);
                wrapper.close();
            } catch (IOException e) {
                _logger.error("Error when closing websocket endpoints.", e);
            }
        }

        _addedEndpoints.clear();
    }

    /*
     Wraps the config so that the created Endpoint can be tracked and closed later,
     and remembers the wrapper before registering it on the underlying container.
     */
    @Override
    public void addEndpoint(ServerEndpointConfig serverConfig) throws DeploymentException {

        // A null config is ignored without error.
        if (serverConfig == null) {
            return;
        }

        ServerEndpointConfigWrapper wrapper
                = new ServerEndpointConfigWrapper(serverConfig, _webContextPathPrefix, _bundleClassLoader);
        // The wrapper is recorded once the delegate registered it, so close() removes no path
        // that the delegate refused.
        _delegate.addEndpoint(wrapper);
        _addedEndpoints.add(wrapper);
    }

    /*
    Builds a ServerEndpointConfig from the class's ServerEndpoint annotation and adds it
    through addEndpoint(ServerEndpointConfig).
    */
    public void addEndpoint(Class<?> endpointClass) throws DeploymentException {

        // A null class is ignored. A missing ServerEndpoint annotation raises
        // IllegalArgumentException, which is not caught here. Configurator instantiation failures
        // are logged and raised as DeploymentException, and no endpoint is added.
        if (endpointClass == null) {
            return;
        }

        try {
            ServerEndpointConfig config = new ServerEndpointAnnotationParsingConfig(endpointClass);
            addEndpoint(config);
        } catch (IllegalAccessException | InstantiationException e) {
            _logger.error(e);
            throw new DeploymentException(e.getMessage(), e);
        }
    }

    @Override
    public long getDefaultAsyncSendTimeout() {
        return _delegate.getDefaultAsyncSendTimeout();
    }

    @Override
    public void setAsyncSendTimeout(final long timeoutmillis) {
        _delegate.setAsyncSendTimeout(timeoutmillis);
    }

    @Override
    public Session connectToServer(final Object annotatedEndpointInstance, final URI path) throws DeploymentException, IOException {
        return _delegate.connectToServer(annotatedEndpointInstance, path);
    }

    @Override
    public Session connectToServer(final Class<?> annotatedEndpointClass, final URI path)
            throws DeploymentException, IOException {
        return _delegate.connectToServer(annotatedEndpointClass, path);
    }

    @Override
    public Session connectToServer(final Endpoint endpointInstance, final ClientEndpointConfig cec, final URI path)
            throws DeploymentException, IOException {
        return _delegate.connectToServer(endpointInstance, cec, path);
    }

    @Override
    public Session connectToServer(final Class<? extends Endpoint> endpointClass, final ClientEndpointConfig cec, final URI path)
            throws DeploymentException, IOException {
        return _delegate.connectToServer(endpointClass, cec, path);
    }

    @Override
    public long getDefaultMaxSessionIdleTimeout() {
        return _delegate.getDefaultMaxSessionIdleTimeout();
    }

    @Override
    public void setDefaultMaxSessionIdleTimeout(final long timeout) {
        _delegate.setDefaultMaxSessionIdleTimeout(timeout);
    }

    @Override
    public int getDefaultMaxBinaryMessageBufferSize() {
        return _delegate.getDefaultMaxBinaryMessageBufferSize();
    }

    @Override
    public void setDefaultMaxBinaryMessageBufferSize(final int max) {
        _delegate.setDefaultMaxBinaryMessageBufferSize(max);
    }

    @Override
    public int getDefaultMaxTextMessageBufferSize() {
        return _delegate.getDefaultMaxTextMessageBufferSize();
    }

    @Override
    public void setDefaultMaxTextMessageBufferSize(final int max) {
        _delegate.setDefaultMaxTextMessageBufferSize(max);
    }

    @Override
    public Set<Extension> getInstalledExtensions() {
        return _delegate.getInstalledExtensions();
    }

    private void checkExpectationsOnDelegateAreCorrect(ServerContainer delegate) {

        // Both checks call System.exit(1), because removing endpoints later depends on Tomcat's
        // internal field.
        if (delegate == null || !WS_SERVER_CONTAINER_FQCN.equals(delegate.getClass().getName())) {
            _logger.error("Expected Tomcat's WsServerContainer as provided ServerContainer! " +
                    "Implementation specific functionality won't work. " +
                    "Please, notify H5 platform team ASAP!");
            System.exit(1);
        }

        try {
            delegate.getClass().getDeclaredField(WS_SERVER_INTERNAL_FIELD_NAME);
        } catch (NoSuchFieldException e) {
            _logger.error("Field " + WS_SERVER_INTERNAL_FIELD_NAME + " doesn't exist " +
                    "on ServerContainer implementation. Expected Tomcat's WsServerContainer to be provided " +
                    "as ServerContainer. Please, notify H5 platform team ASAP!");
            System.exit(1);
        }
    }

    /*
    Removes the endpoint registered under the given path from the container's internal
    exact-match map, accessed through reflection.
    */
    private void removeOriginalEndpointFromOriginalContainer(String path, ServerContainer delegate) {

        try {
            Field configExactMatchMapField = delegate.getClass().getDeclaredField(WS_SERVER_INTERNAL_FIELD_NAME);

            // Access is opened only long enough to read the field. The remove acts on the
            // container's live map, and a path that is absent leaves the map unchanged.
            configExactMatchMapField.setAccessible(true);
            //noinspection unchecked
            Map<String, Object> internalMap = (Map<String, Object>) configExactMatchMapField.get(delegate);
            configExactMatchMapField.setAccessible(false);

            internalMap.remove(path);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            _logger.error("Removal of internal websocket endpoint failed!", e);
        }
    }
}
