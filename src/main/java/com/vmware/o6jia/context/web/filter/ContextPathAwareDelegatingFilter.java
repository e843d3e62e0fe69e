/*
 * Runs the delegate filter only for HTTP requests whose context path equals the bundle context
 * path given at construction. Other HTTP requests go straight down the chain, as do all requests
 * after destroy, and init and destroy are forwarded to the delegate.
 */
package com.vmware.o6jia.context.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ContextPathAwareDelegatingFilter implements Filter {

    private final Filter _delegate;
    private final String _bundleContextPath;

    // Once destroyed, requests bypass the delegate and go straight down the chain.
    private boolean destroyed = false;

    public ContextPathAwareDelegatingFilter(final Filter delegate, final String bundleContextPath) {
        _delegate = delegate;
        _bundleContextPath = bundleContextPath;
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        _delegate.init(filterConfig);
    }

    @Override
    public void doFilter(
            final ServletRequest request,
            final ServletResponse response,
            final FilterChain chain) throws IOException, ServletException {

        if (destroyed) {
            // This operation is done "on the down-low", without generating logs.
            chain.doFilter(request, response);
            return;
        }

        // A request that is not an HttpServletRequest skips the path check and reaches the
        // delegate.
        if (request instanceof HttpServletRequest) {
            final String contextPath = ((HttpServletRequest) request).getContextPath();
            // Exact string match, so a null context path or a longer path that shares the prefix
            // does not count.
            if (!_bundleContextPath.equals(contextPath)) {
                // This operation is done "on the down-low", without generating logs.
                chain.doFilter(request, response);
                return;
            }
        }

        _delegate.doFilter(request, response, chain);
    }

    @Override
    public void destroy() {
        // Set before the delegate is torn down, so requests that arrive during its destroy already
        // bypass it.
        destroyed = true;
        _delegate.destroy();
    }
}
