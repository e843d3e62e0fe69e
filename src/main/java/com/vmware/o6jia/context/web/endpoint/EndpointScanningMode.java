package com.vmware.o6jia.context.web.endpoint;

import org.apache.commons.lang3.StringUtils;

/**
 * This enum describes modes for auditing endpoints.
 * <p>
 * AUTO - mode when we log endpoints and perform http probing if build is not released
 * ENABLED - endpoints logging and http probing will be performed on released builds too
 * DISABLED - endpoints logging and http probing will be disabled, regardless the build type
 */
enum EndpointScanningMode {
   AUTO,
   ENABLED,
   DISABLED;

   private static final String autoStringValue = "auto";
   private static final String enabledStringValue = "enabled";
   private static final String disabledStringValue = "disabled";

   /**
    * Parses endpoint's mode from given string
    * @param value parseable value
    * @return corresponding {@link EndpointScanningMode} or {@link EndpointScanningMode#AUTO}
    * if value cannot be parsed. Anyway, if given {@code value} is null or empty {@link EndpointScanningMode#AUTO}
    * is returned anyway.
    */
   static EndpointScanningMode fromString(final String value) {
      // Null and empty both map to AUTO.
      if (StringUtils.isEmpty(value)) {
         return AUTO;
      }

      // Matching ignores case but not surrounding whitespace, so " enabled" falls through to AUTO.
      if (autoStringValue.equalsIgnoreCase(value)) {
         return  AUTO;
      }
      if (enabledStringValue.equalsIgnoreCase(value)) {
         return ENABLED;
      }
      if (disabledStringValue.equalsIgnoreCase(value)) {
         return DISABLED;
      }

      // Any unknown value falls back to AUTO rather than failing.
      return AUTO;
   }
}
