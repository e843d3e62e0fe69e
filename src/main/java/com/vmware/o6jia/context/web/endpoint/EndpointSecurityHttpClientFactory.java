/*
 * Builds the asynchronous Apache HTTP client used for endpoint probing and returns it behind a
 * small wrapper that exposes only start, execute and close. Callers must call start before
 * execute. Closing the wrapper closes the client and its worker threads.
 */
package com.vmware.o6jia.context.web.endpoint;

import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

/**
 * Factory for endpoint security client
 */
public class EndpointSecurityHttpClientFactory {

   private static final String THREAD_NAME_PREFIX = "endpoint-security-tester";

   private EndpointSecurityHttpClientFactory() {
      // util class
   }

   /**
    * Gets {@link CloseableHttpAsyncClient} wrapped in
    * {@link HttpClientWrapper}
    * @return non-null wrapper
    */
   @Nonnull
   public static HttpClientWrapper getHttpClient() {
      // Cookie management is disabled so a session cookie set by one probe response is not sent
      // with later probes. Worker threads are created by the named factory with the
      // endpoint-security prefix.
      final CloseableHttpAsyncClient httpClient = HttpAsyncClients
            .custom()
            .disableCookieManagement()
            .setThreadFactory(new WorkerThreadFactory(THREAD_NAME_PREFIX))
            .setKeepAliveStrategy((response, context) -> 0L)
            .build();

      return new HttpClientWrapper(httpClient);
   }

   @VisibleForTesting
   static class HttpClientWrapper implements Closeable {

      /**
       * Owned by the wrapper and released only through close.
       */
      private final CloseableHttpAsyncClient _httpClient;

      HttpClientWrapper(CloseableHttpAsyncClient client) {
         _httpClient = client;
      }

      public void start() {
         _httpClient.start();
      }

      @Override
      public void close() throws IOException {
         _httpClient.close();
      }

      /**
       * Returns without waiting for the response. The callback later runs on a client worker
       * thread, and the future returned by the client is discarded.
       */
      public void execute(final HttpUriRequest request, final FutureCallback<HttpResponse> callback) {
         _httpClient.execute(request, callback);
      }
   }
}
