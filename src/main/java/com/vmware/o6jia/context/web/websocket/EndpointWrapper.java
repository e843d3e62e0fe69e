/*
 * Forwards endpoint lifecycle callbacks to a delegate endpoint and tracks its own session. onOpen
 * stores the session and adds this wrapper to the shared set before the delegate runs. onClose
 * removes it before the delegate runs. close() closes the stored session.
 */
package com.vmware.o6jia.context.web.websocket;

import java.io.IOException;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

public class EndpointWrapper extends Endpoint {

    private final Endpoint _delegate;
    private final Set<EndpointWrapper> _openEndpoints;
    private Session _session;

    EndpointWrapper(Endpoint delegate, Set<EndpointWrapper> openEndpoints) {
        _delegate = delegate;
        _openEndpoints = openEndpoints;
    }

    /**
     * Before onOpen has run no session is stored, so close() does nothing.
     */
    void close() throws IOException {
        if (_session != null) {
            _session.close();
        }
    }

    @Override
    public void onOpen(final Session session, final EndpointConfig config) {
        _session = session;
        _openEndpoints.add(this);
        _delegate.onOpen(session, config);
    }

    @Override
    public void onClose(final Session session, final CloseReason closeReason) {
        _openEndpoints.remove(this);
        _delegate.onClose(session, closeReason);
    }

    @Override
    public void onError(final Session session, final Throwable thr) {
        _delegate.onError(session, thr);
    }
}
