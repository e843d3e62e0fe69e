/*
 * Handles the asynchronous result of an HTTP probe sent to one endpoint URL. A status of 401, 403
 * or 405 means the endpoint refused the anonymous request as expected. Any other status is treated
 * as an endpoint reachable without authentication: it is logged as an error and printed to
 * standard error, and when the fail flag is set the process is also ended through the reaction
 * object. Failed and cancelled probes are only logged.
 */
package com.vmware.o6jia.context.web.endpoint;

import com.vmware.vise.util.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.concurrent.FutureCallback;

/**
 * Endpoint probe HTTP call back
 */
public class EndpointProbeHttpResponseCallback implements FutureCallback<HttpResponse> {

   /**
    * Only these three codes count as a passing probe; a 200 or a 404, for example, falls through
    * to the unauthenticated branch in completed.
    */
   public static final int EXPECTED_PROBE_STATUS_CODE_UNAUTHENTICATED = 401;
   public static final int EXPECTED_PROBE_STATUS_CODE_FORBIDDEN = 403;
   public static final int EXPECTED_PROBE_STATUS_CODE_NOT_ALLOWED = 405;

   private static final Log _logger = LogFactory.getLog(EndpointProbeHttpResponseCallback.class);

   private final String _requestTarget;
   private final boolean _failOnUnauthenticatedEndpoint;

   /**
    * Package-visible and non-final so tests can substitute a reaction that does not terminate the
    * JVM.
    */
   @VisibleForTesting
   UnauthenticatedEndpointReaction _reaction = new UnauthenticatedEndpointReaction();

   /**
    * Creates new instance with provided request target
    * @param requestTarget target URL
    * @param failOnUnauthenticatedEndpoint flag indicating whether current testing should fail with exit code 1
    *                                      in case of any unauthenticated endpoint detected.
    *                                      If {@code true} then such protection is activated.
    */
   public EndpointProbeHttpResponseCallback(@Nonnull final String requestTarget,
                                            final boolean failOnUnauthenticatedEndpoint) {
      _requestTarget = Validate.notEmpty(requestTarget);
      _failOnUnauthenticatedEndpoint = failOnUnauthenticatedEndpoint;
   }

   @Override
   public void completed(final HttpResponse response) {
      StatusLine statusLine = response.getStatusLine();
      int statusCode = statusLine.getStatusCode();
      if (statusCode != EXPECTED_PROBE_STATUS_CODE_UNAUTHENTICATED &&
            statusCode != EXPECTED_PROBE_STATUS_CODE_FORBIDDEN &&
            statusCode != EXPECTED_PROBE_STATUS_CODE_NOT_ALLOWED) {
         final String errorMessage;
         // The contact hint is added only when the run is about to be aborted.
         if (_failOnUnauthenticatedEndpoint) {
            errorMessage = String.format("Unauthenticated endpoint detected at %s " +
                  "Contact VPX/H5 Client/Platform owners for assistance.", _requestTarget);
         } else {
            errorMessage = String.format("Unauthenticated endpoint detected at %s",
                  _requestTarget);
         }
         _logger.error(errorMessage);
         System.err.println(errorMessage);
         // The error is logged and printed before reacting, because the default reaction exits the
         // process and nothing after it runs.
         if (_failOnUnauthenticatedEndpoint) {
            _reaction.react();
         }
      } else {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Got" + statusCode + "on request for url: " + _requestTarget);
         }
      }
   }

   /**
    * A transport failure or a cancellation is not treated as an unauthenticated endpoint and never
    * triggers the exit reaction.
    */
   @Override
   public void failed(final Exception e) {
      _logger.error(String.format("Endpoint probe to %s failed!", _requestTarget), e);
   }

   @Override
   public void cancelled() {
      _logger.error(String.format("Endpoint probe to %s canceled!", _requestTarget));
   }

   @VisibleForTesting
   static class UnauthenticatedEndpointReaction {
      /**
       * Exits with status 1, which runs shutdown hooks and never returns to the caller.
       */
      public void react() {
         System.exit(1);
      }
   }
}
