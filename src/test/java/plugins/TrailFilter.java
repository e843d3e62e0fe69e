/*
 * Servlet filter that appends NAME:DISPATCHER to the request attribute "trail", joining entries
 * with ">", then passes the request on. For example, filters first then second on a plain request
 * leave "first:REQUEST>second:REQUEST".
 */
package plugins;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** A plugin's filter: appends its filter name and the dispatcher type to the request's trail. */
public class TrailFilter implements Filter {

    /**
     * Set in init, so a doFilter before init would write "null" as the name.
     */
    private String _name;

    @Override
    public void init(FilterConfig config) {
        _name = config.getFilterName();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Object trail = request.getAttribute("trail");
        request.setAttribute("trail", (trail == null ? "" : trail + ">") + _name + ":" + request.getDispatcherType());
        chain.doFilter(request, response);
    }
}
