package com.vmware.o6jia.context.web.endpoint;

import com.vmware.vise.util.annotations.VisibleForTesting;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logger for endpoints.
 */
public class EndpointLogger {

   @VisibleForTesting
   static Log _logger = LogFactory.getLog(EndpointLogger.class);

   /**
    * Writes endpoints and their data to the log.
    * @param endpointInfos list of endpoint infos (can't be with null values)
    * @param isSecured whether endpoints from given endpointInfos list are
    *                     secured
    */
   public void logEndpoints(@Nonnull final List<EndpointExtractor.EndpointInfo> endpointInfos,
                            final boolean isSecured) {
      Validate.notNull(endpointInfos, "endpointInfos are null");
      // An empty list logs nothing.
      if (endpointInfos.isEmpty()) {
         return;
      }

      for (EndpointExtractor.EndpointInfo info : endpointInfos) {
         // Spring entries log URL, methods and handler method; others log URL and servlet class.
         if (info.isSpringServletEndpoint()) {
            _logger.info(String.format("Spring endpoint: %s %s method: %s isSmfSecured: %s",
                  info.url, StringUtils.join(info.httpMethods, " "), info.methodInfo, isSecured));
         } else {
            _logger.info(String.format("Servlet endpoint: %s type: %s isSmfSecured: %s",
                  info.url, info.servletType, isSecured));
         }
      }
   }
}
