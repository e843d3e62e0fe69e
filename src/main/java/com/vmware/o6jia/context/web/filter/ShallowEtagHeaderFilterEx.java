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
        // Passing the wrapper to the superclass means its body copy goes through the
        // completed-flag handling.
        super.doFilterInternal(request, new ContentCachingResponseWrapperEnabler(response), filterChain);
    }
}
