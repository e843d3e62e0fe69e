package com.vmware.o6jia.context.web.filter;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Forwards a request for a bundle directory that has a welcome file to that file. The map is live:
 * its keys are web context paths plus a directory inside the bundle, such as "/demo/docs/", and its
 * values the welcome file names. Any other request goes down the chain untouched.
 */
public class WelcomeFileFilter implements Filter {

    private final Map<String, String> _welcomeFileMappings;

    public WelcomeFileFilter(Map<String, String> welcomeFileMappings) {
        _welcomeFileMappings = welcomeFileMappings;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            String directory = httpRequest.getRequestURI();
            String welcomeFile = _welcomeFileMappings.get(directory);
            if (welcomeFile != null) {
                httpRequest.getRequestDispatcher(directory + welcomeFile).forward(request, response);
                return;
            }
        }
        chain.doFilter(request, response);
    }
}
