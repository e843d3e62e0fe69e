package com.vmware.o6jia.context.web.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.ShallowEtagHeaderFilter;

/**
 * ETag filter whose buffered response is wrapped in ContentCachingResponseWrapperEnabler.
 */
public class ShallowEtagHeaderFilterEx extends ShallowEtagHeaderFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // Spring caches the body in a wrapper of its own around this one and copies it here; the
        // copy to the response then goes through the completed-flag handling.
        ContentCachingResponseWrapperEnabler responseWrapper = new ContentCachingResponseWrapperEnabler(response);
        super.doFilterInternal(request, responseWrapper, filterChain);
        responseWrapper.copyBodyToResponse();
    }
}
