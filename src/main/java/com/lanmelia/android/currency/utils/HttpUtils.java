/*
 * Process-wide HTTP client wrapper: it issues GET and POST requests and hands back the response
 * body as a stream or a string. One DefaultHttpClient over a pooled ThreadSafeClientConnManager is
 * built once and reused by all callers. Both request paths return null when the status is not 200,
 * and the content methods pass that null on.
 */
package com.lanmelia.android.currency.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtils {

	/**
	 * Socket read timeout in milliseconds (60 s); the connect timeout below is 20 s.
	 */
	public static final int SOCKET_TIME_OUT = 60 * 1000;

	public static final int HTTP_CONNECTION_TIME_OUT = 20 * 1000;

	private final HttpClient httpClient;

	HttpUtils() {
		BasicHttpParams params = new BasicHttpParams();
		// Pool limit across all hosts, shared by every thread that uses getInstance().
		ConnManagerParams.setMaxTotalConnections(params, 100);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIME_OUT);

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain sockets on port 80 for http, and the library's default SSL factory on port 443 for
		// https.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		httpClient = new DefaultHttpClient(cm, params);
	}

	/**
	 * The instance is created when this holder class is first initialized, which happens on the
	 * first getInstance call; JVM class initialization runs that only once.
	 */
	static class SingletonHolder {
		static HttpUtils instance = new HttpUtils();

		private SingletonHolder() {
		}
	}

	public static HttpUtils getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * On status 200 returns the open entity stream, which the caller must close to release the
	 * pooled connection. On any other status the request is aborted and null is returned. Network
	 * errors surface as IOException from execute.
	 */
	public InputStream getResponseStream(String httpUrl) throws IOException {
		HttpGet httpGet = new HttpGet(httpUrl);

		HttpResponse response = httpClient.execute(httpGet);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			httpGet.abort();
			return null;
		}

		HttpEntity entity = response.getEntity();
		return entity.getContent();
	}

	/**
	 * Form-encodes the map as UTF-8 name/value pairs, skipping null values and using toString for
	 * the rest. Keys must be Strings, or the cast throws ClassCastException. Status handling
	 * matches getResponseStream.
	 */
	public InputStream postResponseStream(String httpUrl, Map valueMap)
			throws IOException {

		List nameValuePairs = new ArrayList();
		for (Iterator iter = valueMap.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			Object value = valueMap.get(key);
			if (value != null)
				nameValuePairs.add(new BasicNameValuePair(key, value
						.toString()));
		}

		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
				nameValuePairs, "UTF-8");

		HttpPost httpPost = new HttpPost(httpUrl);
		httpPost.setEntity(entity);
		HttpResponse response = httpClient.execute(httpPost);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			httpPost.abort();
			return null;
		}

		HttpEntity responseEntity = response.getEntity();
		return responseEntity.getContent();
	}

	/**
	 * Reads the whole body as a string through IoUtils, which also closes the stream; a response
	 * other than 200 gives null.
	 */
	public String getResponseContent(String httpUrl) throws IOException {
		return IoUtils.readInputStream(getResponseStream(httpUrl));
	}

	public String postResponseContent(String httpUrl, Map valueMap)
			throws IOException {
		return IoUtils.readInputStream(postResponseStream(httpUrl, valueMap));
	}
}
