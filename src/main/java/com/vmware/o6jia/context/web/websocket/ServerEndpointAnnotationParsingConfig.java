/*
 * Builds a ServerEndpointConfig from a class's ServerEndpoint annotation. The constructor reads
 * the path, encoders, decoders, subprotocols and configurator once, and the getters return those
 * values unchanged. Extensions are always an empty list, and user properties live in a map owned
 * by this instance.
 */
package com.vmware.o6jia.context.web.websocket;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

class ServerEndpointAnnotationParsingConfig implements ServerEndpointConfig {

    private final Class<?> _endpointClass;
    private final String _path;
    private final List<Class<? extends Encoder>> _encoders;
    private final List<Class<? extends Decoder>> _decoders;
    private final List<String> _subProtocols;
    /**
     * A concurrent map, so null keys and null values are rejected with NullPointerException.
     */
    private final Map<String, Object> _userProperties = new ConcurrentHashMap<>();

    private ServerEndpointConfig.Configurator _configuratorInstance;

    ServerEndpointAnnotationParsingConfig(Class<?> endpointClass) throws IllegalAccessException, InstantiationException {

        _endpointClass = endpointClass;
        ServerEndpoint annotation = _endpointClass.getAnnotation(ServerEndpoint.class);
        // A class without the annotation is rejected here, before any field is read.
        if (annotation == null) {
            throw new IllegalArgumentException("Trying to add a websocket server endpoint with missing ServerEndpoint annotation.");
        }

        _path = annotation.value();
        // Arrays.asList gives fixed-size lists over the annotation's arrays, and an annotation
        // that declares no encoders yields an empty list.
        _encoders = Arrays.asList(annotation.encoders());
        _decoders = Arrays.asList(annotation.decoders());
        _subProtocols = Arrays.asList(annotation.subprotocols());
        // A new configurator is made for each config through its no-argument constructor. If that
        // fails, IllegalAccessException or InstantiationException leaves this constructor.
        _configuratorInstance = annotation.configurator().newInstance();
    }

    @Override
    public Class<?> getEndpointClass() {
        return _endpointClass;
    }

    @Override
    public String getPath() {
        return _path;
    }

    @Override
    public List<String> getSubprotocols() {
        return _subProtocols;
    }

    @Override
    public List<Extension> getExtensions() {
        return Collections.emptyList();
    }

    @Override
    public ServerEndpointConfig.Configurator getConfigurator() {
        return _configuratorInstance;
    }

    @Override
    public List<Class<? extends Encoder>> getEncoders() {
        return _encoders;
    }

    @Override
    public List<Class<? extends Decoder>> getDecoders() {
        return _decoders;
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return _userProperties;
    }
}
