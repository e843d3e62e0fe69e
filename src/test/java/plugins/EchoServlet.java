package plugins;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.ServerContainer;

/**
 * A plugin's servlet: answers its servlet name, its "greeting" init param, the trail that filters
 * left, the "shared" attribute and "mode" init param that listeners see, and its instance number;
 * "?error=CODE" answers that error instead, and "?endpoint=1" how the server container refuses
 * this class, which is no endpoint.
 */
public class EchoServlet extends HttpServlet {

    private static int instances;

    private final int _instance = ++instances;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getParameter("endpoint") != null) {
            try {
                ((ServerContainer) getServletContext().getAttribute(ServerContainer.class.getName())).addEndpoint(getClass());
            } catch (Exception e) {
                response.getWriter().print(e.getClass().getSimpleName());
            }
            return;
        }
        if (request.getParameter("error") != null) {
            response.sendError(Integer.parseInt(request.getParameter("error")));
            return;
        }
        response.getWriter().print(getServletName() + " " + getInitParameter("greeting") + " "
                + request.getAttribute("trail") + " " + System.getProperty("plugins.listener") + " #" + _instance);
    }
}
