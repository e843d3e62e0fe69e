package plugins;

import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/** A plugin's WebSocket endpoint, added as a class at /echo and as a config at /config-echo: echoes each message. */
@ServerEndpoint("/echo")
public class EchoEndpoint extends Endpoint {

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        session.addMessageHandler(String.class, (MessageHandler.Whole<String>) message ->
                session.getAsyncRemote().sendText("echo " + message));
    }
}
