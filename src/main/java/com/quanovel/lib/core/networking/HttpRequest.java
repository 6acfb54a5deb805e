package com.quanovel.lib.core.networking;

import com.quanovel.lib.TestFlight;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Silences deprecation warnings for the Apache HTTP classes used below.
 */
@SuppressWarnings("deprecation")
public class HttpRequest {

	/**
	 * Always held without a scheme; getUrl adds one when the request is built.
	 */
	private final String mURL;
	private final boolean mIsPost;
	private final Map<String, String> mHeaders;
	private final HttpEntity mPostData;

	// Shared client, created lazily on first use.
	private static DefaultHttpClient sDefaultHttpClient;

	public String getUrl() {
		if (TestFlight.ENV == NetworkEnvironment.PRODUCTION) {
			return "https://" + mURL;
		} else {
			return "http://" + mURL;
		}
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	/**
	 * Throws on a null url; headers may be null, in which case no headers are added.
	 */
	public static HttpRequest createGet(String url, Map<String, String> headers) {
		if (url == null) {
			throw new NullPointerException("host parameter can not be null");
		}
		return new HttpRequest(url, headers, false, null);
	}

	/**
	 * data may be null, giving a POST with no body.
	 */
	public static HttpRequest createPost(String url,
			Map<String, String> headers, HttpEntity data) {
		if (url == null) {
			throw new NullPointerException("host parameter can not be null");
		}

		return new HttpRequest(url, headers, true, data);
	}

	private HttpRequest(String host, Map<String, String> headers,
			boolean isPost, HttpEntity data) {
		// Trimming first means leading whitespace cannot hide a scheme prefix from removeProtocol.
		this.mURL = removeProtocol(host.trim());
		this.mHeaders = headers;
		this.mIsPost = isPost;
		this.mPostData = data;
	}

	public HttpResponse executeRequest() throws IOException {
		// -1 is the sentinel for "apply no timeout" in getClient.
		return executeRequest(-1);
	}

	public HttpResponse executeRequest(int timeoutMs) throws IOException {
		HttpRequestBase request;
		if (mIsPost) {
			HttpPost post = new HttpPost(getUrl());
			if (mPostData != null) {
				post.setEntity(mPostData);
			}

			request = post;
		} else {
			request = new HttpGet(getUrl());
		}

		// An address that parses as a URI but yields no host is reported as an IOException before
		// any connection is attempted.
		if (request.getURI().getHost() == null) {
			throw new IOException("Could not resolve " + mURL);
		}

		setHeadersInRequest(request);

		return getClient(timeoutMs).execute(request);
	}

	private void setHeadersInRequest(HttpRequestBase request) {
		if (mHeaders != null) {
			// addHeader appends rather than replaces, so each map entry becomes exactly one header
			// line.
			for (String key : mHeaders.keySet()) {
				request.addHeader(key, mHeaders.get(key));
			}
		}
	}

	/**
	 * The client is built once. Only the first caller's timeout is applied, and later calls get
	 * the same instance whatever they pass. -1 leaves the HttpClient defaults. Its connection
	 * manager serves requests from several threads at once.
	 */
	private synchronized static HttpClient getClient(int timeoutMillis) {
		if (sDefaultHttpClient != null) {
			return sDefaultHttpClient;
		}

		BasicHttpParams params = new BasicHttpParams();
		if (timeoutMillis != -1) {
			HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
			HttpConnectionParams.setSoTimeout(params, timeoutMillis);
		}

		// The plain client is only asked for its default http and https schemes.
		sDefaultHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				new DefaultHttpClient(params).getConnectionManager().getSchemeRegistry()), params);

		return sDefaultHttpClient;
	}

	/**
	 * Only the exact lowercase prefixes are stripped; any other string is returned unchanged.
	 */
	private static String removeProtocol(String url) {
		if (url.startsWith("http://")) {
			return url.substring("http://".length());
		} else if (url.startsWith("https://")) {
			return url.substring("https://".length());
		} else {
			return url;
		}
	}
}
