/*
 * Builds a plain ServerEndpointConfig for each path, wraps it with a prefix and this test's class
 * loader, and compares getPath with the expected result.
 */
package com.vmware.o6jia.context.web.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.websocket.Endpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.junit.jupiter.api.Test;

/** An endpoint's path is put under the bundle's web context path once. */
class ServerEndpointConfigWrapperTest {

   private static String path(String prefix, String path) {
      return new ServerEndpointConfigWrapper(ServerEndpointConfig.Builder.create(Endpoint.class, path).build(),
            prefix, ServerEndpointConfigWrapperTest.class.getClassLoader()).getPath();
   }

   @Test
   void pathsGetTheContextPathPrefixOnce() {
      assertEquals("/ui/ws", path("/ui", "/ws"));
      // A path that already starts with the prefix comes back unchanged.
      assertEquals("/ui/ws", path("/ui", "/ui/ws"));
   }
}
