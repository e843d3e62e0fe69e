/*
 * Unit checks for the pieces endpoint scanning rests on: parsing the scanning mode, joining a
 * Spring handler path to its servlet URL, which aliases EndpointSecurityManager turns into probe
 * requests and in what form, and which HTTP statuses make the probe callback react. The manager is
 * built over a BundleContext proxy whose methods all return null, and each callback's reaction is
 * swapped for one that records the status and the flag.
 */
package com.vmware.o6jia.context.web.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

/** The rules that endpoint scanning rests on: modes, Spring URLs, probe URLs, audited endpoints and answers. */
class EndpointRulesTest {

   @Test
   void scanningModesParseIgnoringCaseAndDefaultToAuto() {
      // Case is ignored but spaces are not trimmed, so " enabled" falls back to AUTO just like
      // null.
      assertEquals(EndpointScanningMode.ENABLED, EndpointScanningMode.fromString("Enabled"));
      assertEquals(EndpointScanningMode.DISABLED, EndpointScanningMode.fromString("disabled"));
      assertEquals(EndpointScanningMode.AUTO, EndpointScanningMode.fromString(null));
      assertEquals(EndpointScanningMode.AUTO, EndpointScanningMode.fromString(" enabled"));
   }

   @Test
   void springUrlsJoinTheServletUrl() {
      // A trailing "*" or "/" of the servlet URL is dropped before the handler path is appended.
      assertEquals("/ctx/api/items", EndpointExtractor.concatSpringUrl("/ctx/api/*", "/items"));
      assertEquals("/ctx/api/items", EndpointExtractor.concatSpringUrl("/ctx/api/", "/items"));
      // In this case the leading segment of the servlet URL is replaced by "ui" rather than kept.
      assertEquals("ui/rest/items", EndpointExtractor.concatSpringUrl("vsphere-client/rest/*", "/items"));
   }

   @Test
   void probesSkipAuditedEndpointsAndStripUrlTemplates() {
      BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
            new Class<?>[] {BundleContext.class}, (proxy, method, args) -> null);
      EndpointSecurityManager manager = new EndpointSecurityManager(context,
            EndpointSecurityHttpClientFactory.getHttpClient(), "8123", Set.of("/ctx/audited", "/ctx/open/*"));
      // Each alias is put under /ctx before it is matched against the audited set.
      for (String alias : new String[] {"/audited", "/open/a", "/items/{id}/x", "/files/{path:.*}", "*.do"}) {
         manager.processEndpoints(alias, "/ctx", new Object(), false);
      }
      // The audited /audited and /open/a queue nothing; a template variable loses its braces, a
      // variable with a pattern becomes a query placeholder, and the extension pattern *.do is
      // probed as index.do.
      assertEquals(List.of("GET http://localhost:8123/ctx/items/id/x",
                  "GET http://localhost:8123/ctx/files/path?requestParamValue",
                  "GET http://localhost:8123/ctx/index.do"),
            manager._requestQueue.stream().map(pair -> pair.getRequest().getRequestLine().toString()
                  .replace(" HTTP/1.1", "")).collect(Collectors.toList()));
   }

   @Test
   void onlyAnAnswerOtherThan401Or403Or405IsUnauthenticatedAndEndsOnlyWhenAskedTo() {
      List<String> reactions = new ArrayList<>();
      // Each status is tried with the fail flag on and off, using a fresh callback each time.
      for (boolean fail : new boolean[] {true, false}) {
         for (int status : new int[] {401, 403, 405, 200, 500}) {
            EndpointProbeHttpResponseCallback callback = new EndpointProbeHttpResponseCallback("/ctx/x", fail);
            callback._reaction = new EndpointProbeHttpResponseCallback.UnauthenticatedEndpointReaction() {
               @Override
               public void react() {
                  reactions.add(status + " " + fail);
               }
            };
            callback.completed(new BasicHttpResponse(HttpVersion.HTTP_1_1, status, ""));
         }
      }
      // 401, 403 and 405 never react, and 200 or 500 react only when the flag is true.
      assertEquals(List.of("200 true", "500 true"), reactions);
   }
}
