package com.vmware.o6jia.context.web.endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Provider for list of endpoint for which it is acceptable to name them
 * in a manner that does not make them qualify as unsecured.
 */
class AuditedEndpointsProvider {

   private static final String AUDITED_ENDPOINTS_PROPERTIES_FILE =
         "audited-endpoints.properties";

   private static final Set<String> AUDITED_ENDPOINTS;

   static {
      // A missing resource leaves the stream null, so load fails and class initialization aborts
      // instead of yielding an empty set.
      try (InputStream reader = AuditedEndpointsProvider.class
            .getClassLoader().getResourceAsStream(AUDITED_ENDPOINTS_PROPERTIES_FILE)) {
         final Properties properties = new Properties();
         properties.load(reader);
         // The property must be present; a missing key makes split throw and class initialization
         // fails.
         final String auditedEndpointsRaw = properties.getProperty("audited.endpoints");
         final Set<String> auditedEndpoints = new HashSet<>();
         // Entries are comma separated; blank pieces such as those from "a,,b" or a trailing comma
         // are skipped and the rest are trimmed.
         for (String auditedEndpoint : auditedEndpointsRaw.split(",")) {
            if (!StringUtils.isBlank(auditedEndpoint)) {
               auditedEndpoints.add(auditedEndpoint.trim());
            }
         }
         // Read-only so callers of getAuditedEndpoints cannot change the shared set.
         AUDITED_ENDPOINTS = Collections.unmodifiableSet(auditedEndpoints);
      } catch (IOException exception) {
         throw new ExceptionInInitializerError(exception);
      }
   }

   private AuditedEndpointsProvider() {
      // Util class
   }

   /**
    * Returns the collection of endpoints for which it is acceptable to name them
    * in a manner that does not make them qualify as unsecured
    */
   @Nonnull
   public static Set<String> getAuditedEndpoints() {
      return AUDITED_ENDPOINTS;
   }
}
