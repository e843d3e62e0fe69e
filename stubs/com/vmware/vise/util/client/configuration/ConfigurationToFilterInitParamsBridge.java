// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package com.vmware.vise.util.client.configuration;

import java.util.Hashtable;
import java.util.Map;

/**
 * Stand-in for the vendor's configuration bridge (not served by any registry): the server's
 * configuration is every system property named o6jia.smf.NAME, copied as the init param NAME of
 * the session management filter.
 */
public final class ConfigurationToFilterInitParamsBridge {

    private static final String PREFIX = "o6jia.smf.";

    private ConfigurationToFilterInitParamsBridge() {
    }

    public static void bridgeConfigurationToInitParams(Hashtable<String, String> initParams) {
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            String key = entry.getKey().toString();
            if (key.startsWith(PREFIX)) {
                initParams.put(key.substring(PREFIX.length()), entry.getValue().toString());
            }
        }
    }
}
