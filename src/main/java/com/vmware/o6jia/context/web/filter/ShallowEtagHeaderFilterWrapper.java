/*
 * Creates the real filter from a class set through setOriginalSpringFilterClass, which must be
 * called before init, and passes each request through it with the response wrapped. The wrapper
 * hands out an output stream whose multi-byte writes set the completed flag of the Equinox
 * HttpServletResponseWrapperImpl, found in the response's wrapper chain, to false and then restore
 * its previous value. That flag is found by class name and read and written by reflection. If that
 * response or its methods cannot be found, an error is logged and the write passes through
 * unchanged.
 */
package com.vmware.o6jia.context.web.filter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a Spring ShallowEtagHeaderFilter, instantiated by reflection from the configured class, and keeps the
 * Equinox response from being treated as completed while the filter writes the content.
 */
public class ShallowEtagHeaderFilterWrapper implements Filter {

   private static final Log _logger = LogFactory.getLog(ShallowEtagHeaderFilterWrapper.class);

   /**
    * Null until the setter runs; init throws IllegalArgumentException if it is still null.
    */
   private Class<Filter> _originalSpringFilterClass;
   private Filter _originalSpringFilterInstance;

   @Override
   public void init(final FilterConfig config) throws ServletException {
      try {
         if (_originalSpringFilterClass == null) {
            throw new IllegalArgumentException("Trying to initialize ShallowEtagHeaderFilterWrapper with null Spring filter class!");
         }

         // Needs an accessible no-argument constructor; failures are logged and rethrown as
         // IllegalArgumentException with the cause.
         _originalSpringFilterInstance = _originalSpringFilterClass.newInstance();
      } catch (final InstantiationException | IllegalAccessException e) {
         _logger.error("Cannot instantiate Spring ShallowEtagHeaderFilter via reflection", e);
         throw new IllegalArgumentException("Wrong Class value passed to ShallowEtagHeaderFilterWrapper", e);
      }

      _originalSpringFilterInstance.init(config);
   }

   @Override
   public void doFilter(final ServletRequest request,
                        final ServletResponse response,
                        final FilterChain chain) throws IOException, ServletException {

      // A new compatibility wrapper is made for each request, and the response must be an
      // HttpServletResponse for the cast to succeed.
      _originalSpringFilterInstance.doFilter(
            request,
            new ShallowEtagCompatibilityResponseWrapper((HttpServletResponse)response),
            chain
      );
   }

   @Override
   public void destroy() {
      // Depends on a successful init, since the filter instance is created only there.
      _originalSpringFilterInstance.destroy();
   }

   public void setOriginalSpringFilterClass(final Class<Filter> originalSpringFilterClass) {
      _originalSpringFilterClass = originalSpringFilterClass;
   }

   private static class ShallowEtagCompatibilityResponseWrapper extends HttpServletResponseWrapper {

      private final HttpServletResponse _wrappedResponse;

      public ShallowEtagCompatibilityResponseWrapper(final HttpServletResponse response) {
         super(response);
         _wrappedResponse =  response;
      }

      @Override
      public ServletOutputStream getOutputStream() throws IOException {
         // Each call creates a new stream over the wrapped response's own output stream, so every
         // stream the inner filter obtains goes through the flag toggling.
         return new ShallowEtagCompatibilityOutputStream(_wrappedResponse);
      }
   }

   private static class ShallowEtagCompatibilityOutputStream extends ServletOutputStream {

      private final ServletOutputStream _delegate;
      private final ServletResponse _rawResponse;

      public ShallowEtagCompatibilityOutputStream(final ServletResponse rawResponse) {
         ServletOutputStream tempDelegate;
         try {
            // The constructor cannot declare IOException, so a failure here is rethrown as an
            // unchecked RuntimeException.
            tempDelegate = rawResponse.getOutputStream();
         } catch (final IOException e) {
            throw new RuntimeException(e);
         }
         _delegate = tempDelegate;
         _rawResponse = rawResponse;
      }

      @Override
      public void write(final int b) throws IOException {
         // Single-byte writes go straight through without touching the completed flag.
         _delegate.write(b);
      }

      @Override
      public void write(final byte b[], final int off, final int len) throws IOException {
         // Temporary set the response state so that our wrapped response is not actually committed
         // while Spring is trying to generate the etag
         final boolean isCompleted = isCompleted(_rawResponse);
         // If the Equinox response reports completed as true, it is set to false for this write
         // and back to true afterwards; if it was false, it stays false.
         setCompleted(false, _rawResponse);
         _delegate.write(b, off, len);
         setCompleted(isCompleted, _rawResponse);
      }

      private boolean isCompleted(ServletResponse responseObject) {
         try {
            responseObject = findEquinoxHttpRuntimeResponse(responseObject);

            // No Equinox response in the chain counts as not completed.
            if (responseObject == null) {
               return false;
            }

            final Method isCompleted = responseObject.getClass().getMethod("isCompleted");
            return (Boolean) isCompleted.invoke(responseObject);
         } catch (final NoSuchMethodException
               | IllegalAccessException
               | InvocationTargetException e) {

            // Reflection failures are logged and also count as not completed.
            _logger.error(e.getMessage(), e);
            return false;
         }
      }

      private void setCompleted(final boolean isCompleted, ServletResponse responseObject) {
         try {
            responseObject = findEquinoxHttpRuntimeResponse(responseObject);

            if (responseObject == null) {
               return;
            }

            final Method setCompleted = responseObject.getClass().getMethod("setCompleted", boolean.class);
            setCompleted.invoke(responseObject, isCompleted);
         } catch (final NoSuchMethodException
               | IllegalAccessException
               | InvocationTargetException e) {

            _logger.error(e.getMessage(), e);
         }
      }

      private HttpServletResponseWrapper findEquinoxHttpRuntimeResponse(ServletResponse response) {

         // Walks inward through wrapper layers until it finds a class whose name contains the
         // Equinox implementation name, or until it reaches an object that is not a wrapper.
         while (response instanceof HttpServletResponseWrapper) {

            if (response.getClass().getName()
                  .contains("org.eclipse.equinox.http.servlet.internal.servlet.HttpServletResponseWrapperImpl")) {

               return (HttpServletResponseWrapper) response;
            }

            response = ((HttpServletResponseWrapper) response).getResponse();
         }

         // Logged on every failed lookup, so a multi-byte write through a chain without the
         // Equinox response logs this twice, once from isCompleted and once from setCompleted.
         _logger.error(String.format(
               "Could not unwrap HttpServletResponse %s to HttpServletResponseWrapperImpl", response));
         return null;
      }

      @Override
      public boolean isReady() {
         // Asynchronous IO readiness and write listeners are forwarded unchanged to the underlying
         // stream.
         return _delegate.isReady();
      }

      @Override
      public void setWriteListener(final WriteListener listener) {
         _delegate.setWriteListener(listener);
      }
   }

}
