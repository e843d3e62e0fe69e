package com.vmware.o6jia.context.web.websocket;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

public class EndpointWrapper extends Endpoint {

    private final Endpoint _delegate;
    private Session _session;

    EndpointWrapper(Endpoint delegate) {
        _delegate = delegate;
    }

    void close() throws IOException {
        if (_session != null) {
            _session.close();
        }
    }

    @Override
    public void onOpen(final Session session, final EndpointConfig config) {
        // Only the latest session is kept, and onClose leaves it set, so close() closes the last
        // opened session even after it has already closed.
        _session = session;
        _delegate.onOpen(session, config);
    }

    @Override
    public void onClose(final Session session, final CloseReason closeReason) {
        _delegate.onClose(session, closeReason);
    }

    @Override
    public void onError(final Session session, final Throwable thr) {
        _delegate.onError(session, thr);
    }
}
