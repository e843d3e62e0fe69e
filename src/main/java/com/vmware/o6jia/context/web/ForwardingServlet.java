/*
 * Servlet that answers every request, whatever its HTTP method, by forwarding it through the
 * request dispatcher to the path fixed when the servlet was constructed.
 */
package com.vmware.o6jia.context.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForwardingServlet extends HttpServlet {
    private final String _forwardUrl;

    ForwardingServlet(String forwardUrl) {
        _forwardUrl = forwardUrl;
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        req.getRequestDispatcher(_forwardUrl).forward(req, resp);
    }
}
