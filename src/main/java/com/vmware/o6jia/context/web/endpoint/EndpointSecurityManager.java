/*
 * Finds the request endpoints of each servlet passed to processEndpoints and logs them. It drops
 * those that match the audited URL list and sends HTTP probe requests for the rest to localhost on
 * the Tomcat port, each with an EndpointProbeHttpResponseCallback. Probes built before the
 * core-plugins-deployed event arrives wait in a concurrent queue; handleEvent sets the deployed
 * flag and drains that queue, and later probes go out at once. init must run before processing,
 * because it registers the instance for that event topic, starts the HTTP client and reads the
 * scanning mode from a system property; close only closes the HTTP client.
 */
package com.vmware.o6jia.context.web.endpoint;

import com.vmware.vise.util.BuildPropertiesService;
import com.vmware.vise.util.BuildPropertiesServiceImpl;
import com.vmware.vise.util.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.springframework.http.HttpMethod;

/**
 * Issues probe requests to the endpoints of registered servlets that are not in the audited endpoints list,
 * so that their responses can be checked.
 */
public class EndpointSecurityManager implements EventHandler, Closeable {

	private static final Log _logger = LogFactory.getLog(EndpointSecurityManager.class);
	private final EndpointLogger _endpointLogger = new EndpointLogger();

	/**
	 * Event notifying the security manager that the core plugins have finished deploying. After the event
	 * arrives, queued probe requests are executed and new ones are sent immediately.
	 */
	public static final String CORE_PLUGIN_PACKAGES_DEPLOYED_EVENT = "o6jia/coreplugins/DEPLOYED";

	/**
	 * Name for the system property that dictates in what mode we want to scan endpoints.
	 */
	public static final String ENDPOINT_SCANNING_MODE_PROPERTY_NAME = "endpointScanningMode";

	private final BundleContext _bundleContext;
	private final String _tomcatHttpPort;

	/**
	 * Read once in init and null until then, which processEndpointsDisabled treats like ENABLED.
	 */
	private EndpointScanningMode _endpointScanningMode;
	private Set<String> _auditedEndpointUrls;
	/**
	 * Matches runs of non-word characters; replacing with "" strips those runs and keeps the
	 * letters, digits and underscores.
	 */
	private Pattern _removeNonAlphanumericsPattern = Pattern.compile("\\W+");

	/**
	 * Set only to true, by handleEvent. It decides whether a probe is sent at once or queued, and
	 * in AUTO mode on release builds whether scanning runs at all.
	 */
	@VisibleForTesting
	final AtomicBoolean _corePluginsDeployed = new AtomicBoolean(false);

	@VisibleForTesting
	EndpointSecurityHttpClientFactory.HttpClientWrapper _httpClient;

	@VisibleForTesting
	BuildPropertiesService _buildPropertiesService = new BuildPropertiesServiceImpl();

	/**
	 * A concurrent queue, so adds from probeEndpointInfo and polls from handleEvent can overlap
	 * without locking.
	 */
	@VisibleForTesting
	Queue<RequestAndCallbackPair> _requestQueue = new ConcurrentLinkedQueue<>();

	public EndpointSecurityManager(
			@Nonnull final BundleContext context,
			@Nonnull final EndpointSecurityHttpClientFactory.HttpClientWrapper httpClient,
			@Nonnull final String tomcatHttpPort) {

		// Validate throws on a null context or client, and on a null or empty port, before any
		// field is used.
		_bundleContext = Validate.notNull(context);
		_httpClient = Validate.notNull(httpClient);
		_tomcatHttpPort = Validate.notEmpty(tomcatHttpPort);
		// The production audited list comes from AuditedEndpointsProvider; the test constructor
		// below injects its own set instead.
		_auditedEndpointUrls = AuditedEndpointsProvider.getAuditedEndpoints();
	}

	@VisibleForTesting
	EndpointSecurityManager(
			@Nonnull final BundleContext context,
			@Nonnull final EndpointSecurityHttpClientFactory.HttpClientWrapper httpClient,
			@Nonnull final String tomcatHttpPort,
			@Nonnull final Set<String> testAuditedEndpointUrls) {

		_bundleContext = Validate.notNull(context);
		_httpClient = Validate.notNull(httpClient);
		_tomcatHttpPort = Validate.notEmpty(tomcatHttpPort);
		_auditedEndpointUrls = testAuditedEndpointUrls;
	}

	/**
	 * Must run before processEndpoints, or the mode is still null (scanning then runs as if
	 * ENABLED) and the client has not been started.
	 */
	public void init() {
		registerAsEventHandler();
		_httpClient.start();

		_endpointScanningMode = EndpointScanningMode.fromString(
				System.getProperty(ENDPOINT_SCANNING_MODE_PROPERTY_NAME));
	}

	@Override
	public void close()
			throws IOException {

		_httpClient.close();
	}

	@Override
	public void handleEvent(final Event event) {
		// A null event or any other topic is only logged; the registration in
		// registerAsEventHandler subscribes to this one topic.
		if (event != null && CORE_PLUGIN_PACKAGES_DEPLOYED_EVENT.equals(event.getTopic())) {
			_corePluginsDeployed.set(true);
			// The flag is set before draining so that new probes skip the queue, while any probe
			// that slipped into it is sent by this drain or by the re-check in probeEndpointInfo.
			executeQueuedRequests();
		} else {
			_logger.warn("Unexpected event handled: " + event);
		}
	}

	public void processEndpoints(
			@Nonnull final String servletAlias,
			@Nonnull final String servletContextPath,
			@Nonnull final Object servletInstance,
			final boolean isSmfSecured) {

		// Each check throws for a null or empty argument before any extraction or logging happens.
		Validate.notEmpty(servletAlias, "servletAlias is empty");
		Validate.notEmpty(servletContextPath, "servletContextPath is empty");
		Validate.notNull(servletInstance, "servletInstance is null");

		if (processEndpointsDisabled()) {
			return;
		}

		final List<EndpointExtractor.EndpointInfo> endpointInfos = EndpointExtractor.extractEndpointsForServlet(
				servletAlias, servletContextPath, servletInstance);
		// Every extracted endpoint is logged with the isSmfSecured flag, including audited ones
		// that the next line filters out.
		_endpointLogger.logEndpoints(endpointInfos, isSmfSecured);

		final List<EndpointExtractor.EndpointInfo> unauditedEndpointInfos = excludeAuditedEndpointInfos(endpointInfos);
		for (final EndpointExtractor.EndpointInfo endpointInfo : unauditedEndpointInfos) {
			probeEndpointInfo(endpointInfo);
		}
	}

	private void probeEndpointInfo(@Nonnull final EndpointExtractor.EndpointInfo info) {
		// Requests are queued until the core plugins are deployed.
		final Set<HttpUriRequest> probeRequests = getHttpRequestsForHttpMethods(info);
		// One callback is shared by all method variants of this endpoint; it receives the endpoint
		// URL and a flag that is true on non-release builds.
		final FutureCallback<HttpResponse> callback = new EndpointProbeHttpResponseCallback(
				info.url, !_buildPropertiesService.isReleaseBuild());
		for (final HttpUriRequest request : probeRequests) {
			if (_corePluginsDeployed.get()) {
				_httpClient.execute(request, callback);
			} else {
				_requestQueue.add(new RequestAndCallbackPair(request, callback));
				// The deployed event may have drained the queue between the check and the add.
				if (_corePluginsDeployed.get()) {
					executeQueuedRequests();
				}
			}
		}
	}

	private void executeQueuedRequests() {
		// isEmpty and poll are separate steps, so another draining thread may take the last
		// element in between; the null check covers that case.
		while (!_requestQueue.isEmpty()) {
			final RequestAndCallbackPair requestAndCallbackPair = _requestQueue.poll();
			if (requestAndCallbackPair != null) {
				_httpClient.execute(requestAndCallbackPair.getRequest(), requestAndCallbackPair.getCallback());
			}
		}
	}

	/**
	 * This is the central place that decides which http requests need to be executed to probe an endpoint.
	 */
	@Nonnull
	private Set<HttpUriRequest> getHttpRequestsForHttpMethods(
			@Nonnull final EndpointExtractor.EndpointInfo info) {

		final Set<HttpUriRequest> result = new HashSet<>();
		// Spring endpoints get one request per declared HTTP method; any other endpoint gets a
		// single GET.
		if (info.isSpringServletEndpoint()) {

			assert (info.httpMethods != null);
			for (final HttpMethod httpMethod : info.httpMethods) {

				final URI probeUri = constructProbeUrl(info.url);

				final HttpUriRequest request;
				switch (httpMethod) {
				case GET:
					request = new HttpGet(probeUri);
					break;
				case PUT:
					request = new HttpPut(probeUri);
					break;
				case HEAD:
					request = new HttpHead(probeUri);
					break;
				case POST:
					request = new HttpPost(probeUri);
					break;
				case PATCH:
					request = new HttpPatch(probeUri);
					break;
				case TRACE:
					request = new HttpTrace(probeUri);
					break;
				case DELETE:
					request = new HttpDelete(probeUri);
					break;
				case OPTIONS:
					request = new HttpOptions(probeUri);
					break;
				// A method with no case above is probed with GET.
				default:
					request = new HttpGet(probeUri);
					break;
				}

				result.add(request);
			}
		} else {
			result.add(new HttpGet(constructProbeUrl(info.url)));
		}

		return result;
	}

	/**
	 * Given a URL fragment, constructs a full local URL with the url template variables stripped.
	 *
	 * Examples:
	 * -- /embers/dashboard/{path:.*} -> /embers/dashboard/?requestParamValue
	 * -- /embers/dashboard/notifications -> /embers/dashboard/notifications
	 */
	@Nonnull
	private URI constructProbeUrl(@Nonnull final String urlFragment) {
		// Throws for a null or empty fragment. A fragment without a leading slash gets one added,
		// so "a/b" and "/a/b" give the same URI.
		Validate.notEmpty(urlFragment);

		URI result = null;
		final String urlWithDelimiterPrefix;
		if (urlFragment.startsWith("/")) {
			urlWithDelimiterPrefix = urlFragment;
		} else {
			urlWithDelimiterPrefix = "/" + urlFragment;
		}

		// Checked on the whole fragment before splitting, so the query parameter is appended only
		// when the fragment ends with a {name:.*} template.
		final boolean hasQueryParameterPlaceholder = urlWithDelimiterPrefix.endsWith(":.*}");

		// Parts inside url template braces keep only their word characters.
		final String[] urlSplitAtParameters = urlWithDelimiterPrefix.split("[{}]");
		String urlRemovedRequestParams = "";
		// For "/embers/dashboard/{path:.*}" the split yields "/embers/dashboard/" and "path:.*".
		// The first is kept and the second becomes "path", and the query is then added, giving
		// "/embers/dashboard/path?requestParamValue".
		for (final String urlPart : urlSplitAtParameters) {
			final String urlPartWithAlphanumericsOnly;
			// Pieces starting with "/" are literal path text and kept whole. Any other piece is
			// either template content or text after a closing brace with no slash, so
			// "/a/{id}.json" becomes "/a/idjson".
			if (urlPart.startsWith("/")) {
				urlPartWithAlphanumericsOnly = urlPart;
			} else {
				urlPartWithAlphanumericsOnly = _removeNonAlphanumericsPattern.matcher(urlPart).replaceAll("");
			}
			urlRemovedRequestParams = urlRemovedRequestParams.concat(urlPartWithAlphanumericsOnly);
		}
		if (hasQueryParameterPlaceholder) {
			urlRemovedRequestParams = urlRemovedRequestParams + "?" + "requestParamValue";
		}

		try {
			// Always use the "http" scheme.
			result = new URI("http://" + "localhost:" + _tomcatHttpPort + urlRemovedRequestParams);
		} catch (final URISyntaxException e) {
			// On a syntax error only a log entry is written, and result stays null.
			_logger.error("Error while creating URI for probe request to: " + urlFragment, e);
		}
		assert (result != null);
		return result;
	}

	/**
	 * Registers through the OSGi service registry; the event topic property limits delivery to the
	 * deployed event.
	 */
	private void registerAsEventHandler() {
		final Dictionary<String, Object> serviceProperties = new Hashtable<>();
		serviceProperties.put(EventConstants.EVENT_TOPIC, CORE_PLUGIN_PACKAGES_DEPLOYED_EVENT);
		_bundleContext.registerService(EventHandler.class, this, serviceProperties);
	}

	private boolean processEndpointsDisabled() {
		if (EndpointScanningMode.DISABLED == _endpointScanningMode) {
			return true;
		} else if (EndpointScanningMode.ENABLED == _endpointScanningMode) {
			return false;
		} else if (EndpointScanningMode.AUTO == _endpointScanningMode) {
			if (!_buildPropertiesService.isReleaseBuild()) {
				return false;
			} else { // release build
				return !_corePluginsDeployed.get();
			}
		}
		// Reached when the mode is null or any value not checked above; scanning then runs.
		return false;
	}

	/**
	 * Returns the endpoints that are neither listed as audited nor covered by an audited "/*" prefix.
	 */
	@Nonnull
	private List<EndpointExtractor.EndpointInfo> excludeAuditedEndpointInfos(
			@Nonnull final List<EndpointExtractor.EndpointInfo> infos) {

		final List<EndpointExtractor.EndpointInfo> result = new ArrayList<>();

		for (final EndpointExtractor.EndpointInfo endpointInfo : infos) {
			boolean isAuditedEndpoint = false;
			for (final String auditedEndpointUrl : _auditedEndpointUrls) {
				if ((auditedEndpointUrl.endsWith("/*")
						&& endpointInfo.url.startsWith(auditedEndpointUrl.substring(0, auditedEndpointUrl.length() - 1)))
						|| auditedEndpointUrl.equals(endpointInfo.url)) {
					isAuditedEndpoint = true;
					break;
				}
			}
			if (!isAuditedEndpoint) {
				result.add(endpointInfo);
			}
		}

		return result;
	}

	@VisibleForTesting
	static class RequestAndCallbackPair {
		private final HttpUriRequest _request;
		private final FutureCallback<HttpResponse> _callback;

		RequestAndCallbackPair(
				@Nonnull final HttpUriRequest request,
				@Nonnull final FutureCallback<HttpResponse> callback) {

			_request = request;
			_callback = callback;
		}

		@Nonnull public HttpUriRequest getRequest() {
			return _request;
		}

		@Nonnull public FutureCallback<HttpResponse> getCallback() {
			return _callback;
		}
	}
}
