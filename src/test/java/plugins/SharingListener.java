package plugins;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

/**
 * A plugin's first listener: shares the "mode" context param as an attribute once the attribute it
 * set and removed is gone, and adds the echo WebSocket endpoint, as a config at /config-echo and as
 * an annotated class at /echo.
 */
public class SharingListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        event.getServletContext().setAttribute("shared", "removed");
        event.getServletContext().removeAttribute("shared");
        if (event.getServletContext().getAttribute("shared") == null) {
            event.getServletContext().setAttribute("shared", "mode=" + event.getServletContext().getInitParameter("mode"));
        }
        ServerContainer container = (ServerContainer) event.getServletContext()
                .getAttribute("javax.websocket.server.ServerContainer");
        try {
            container.addEndpoint(EchoEndpoint.class);
            container.addEndpoint(ServerEndpointConfig.Builder.create(EchoEndpoint.class, "/config-echo").build());
        } catch (DeploymentException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
