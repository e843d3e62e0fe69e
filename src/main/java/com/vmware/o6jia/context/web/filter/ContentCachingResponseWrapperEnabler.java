/*
 * Caches a servlet response's body, and around each copy of that cache to the real response it
 * clears a completed flag on an inner wrapper, then puts the flag back. The inner wrapper is found
 * by walking the chain of response wrappers and matching on class name. The flag is read and
 * written by reflection. A lookup or reflection failure is logged and treated as "not completed",
 * so the copy still goes ahead.
 */
package com.vmware.o6jia.context.web.filter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.ContentCachingResponseWrapper;

public class ContentCachingResponseWrapperEnabler extends ContentCachingResponseWrapper {
    private static final Log _logger = LogFactory.getLog(ContentCachingResponseWrapperEnabler.class);

    /**
     * Package-private, so instances come only from code in this package, such as the ETag filter.
     */
    ContentCachingResponseWrapperEnabler(HttpServletResponse response) {
        super(response);
    }

    @Override
    protected void copyBodyToResponse(boolean complete) throws IOException {
        // The wrapped response may be an Equinox HttpServletResponseWrapperImpl; its completed flag is
        // cleared via reflection while the cached body is copied, then restored afterwards
        HttpServletResponse response = (HttpServletResponse) this.getResponse();
        // Read before clearing so the finally block restores the exact prior state; with no
        // matching wrapper this is false and both set calls do nothing.
        final boolean isCompleted = isCompleted(response);
        setCompleted(false, response);
        try {
            super.copyBodyToResponse(complete);
        } finally {
            // Runs even if the copy throws, so a failed copy does not leave the flag cleared.
            setCompleted(isCompleted, response);
        }
    }

    private boolean isCompleted(HttpServletResponse responseObject) {
        try {
            HttpServletResponseWrapper wrapper = findEquinoxHttpRuntimeResponse(responseObject);
            if (wrapper == null) {
                return false;
            }
            Method isCompleted = wrapper.getClass().getMethod("isCompleted");
            return (Boolean) isCompleted.invoke(wrapper);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            _logger.error(e.getMessage(), e);
            return false;
        }
    }

    private void setCompleted(boolean isCompleted, HttpServletResponse responseObject) {
        try {
            HttpServletResponseWrapper wrapper = findEquinoxHttpRuntimeResponse(responseObject);
            if (wrapper == null) {
                return;
            }
            // Boolean.TYPE selects a setCompleted taking a primitive boolean; getMethod only finds
            // public methods.
            Method setCompleted = wrapper.getClass().getMethod("setCompleted", Boolean.TYPE);
            setCompleted.invoke(wrapper, isCompleted);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            _logger.error(e.getMessage(), e);
        }
    }

    private HttpServletResponseWrapper findEquinoxHttpRuntimeResponse(HttpServletResponse response) {
        // Peels one wrapper layer per pass; reaching a response that is not a wrapper ends the
        // walk and yields null.
        while (response instanceof HttpServletResponseWrapper) {
            if (response.getClass().getName().contains(
                    "org.eclipse.equinox.http.servlet.internal.servlet.HttpServletResponseWrapperImpl")) {
                return (HttpServletResponseWrapper) response;
            }
            response = (HttpServletResponse) ((HttpServletResponseWrapper) response).getResponse();
        }

        _logger.error(String.format("Could not unwrap HttpServletResponse %s to HttpServletResponseWrapperImpl", response));
        return null;
    }
}
