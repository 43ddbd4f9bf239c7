package com.alnenor.droid.rest;

import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Base of the worker threads. mRunning is the "shouldRun" flag handed to RestDownload; client is
 * the HttpClient the thread works with.
 */
public abstract class RestMethod extends Thread {

	private static final int MAX_TIMEOUT_MILLISECONDS = 10000;

	public static class RestMethodResult {
		public String stringResult;
		public int errorCode;

		public RestMethodResult(String result, int errorCode) {
			this.stringResult = result;
			this.errorCode = errorCode;
		}
	}

	protected final AtomicBoolean mRunning = new AtomicBoolean(true);
	protected HttpClient client;

	public RestMethod() {
		super();
		client = new DefaultHttpClient();
	}

	/**
	 * Clears mRunning and shuts the client down, which aborts a request in flight.
	 */
	public void stopOperation() {
		mRunning.set(false);
		try {
			client.getConnectionManager().shutdown();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never null; stringResult is null and errorCode REST_HTTP_ERROR when the request failed.
	 */
	protected RestMethodResult getStringFromUrl(String url) {
		return RestDownload.request(client, url, true);
	}

	/**
	 * GET with an on-disk cache keyed by the url hash and the HEAD's ETag and Last-Modified
	 * (BestOfNetUtils.getHeadResult): an unchanged file is read back from the cache, a changed one,
	 * or one the HEAD does not describe, is fetched again and saved to the cache file.
	 */
	protected static InputStream isFromUrlWithCaching(String url) throws IOException {
		BestOfNetUtils.HeadResult head = BestOfNetUtils.getHeadResult(url);
		String cacheKey = url.hashCode() + "_" + (head.eTag + head.lastModified).hashCode();
		File cacheFile = new File(DataUtils.getSimpleCacheFileName(cacheKey));
		if (head.hasResult() && cacheFile.exists()) {
			L.p("Cached: " + url);
			return FileUtils.openInputStream(cacheFile);
		}
		L.p("Request URL:  " + url);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(MAX_TIMEOUT_MILLISECONDS);
		try {
			InputStream serverInputStream = con.getInputStream();
			FileUtils.copyInputStreamToFile(serverInputStream, cacheFile);
		} catch (IOException e) {
			FileUtils.deleteQuietly(cacheFile);
			throw e;
		} finally {
			con.disconnect();
		}
		return FileUtils.openInputStream(cacheFile);
	}

	/**
	 * The body of a GET read into memory, or null when the request failed or the server answered
	 * with an error status.
	 */
	protected InputStream getIsFromUrl(String url) {
		try {
			L.p("Request URL:  " + url);
			HttpResponse response = client.execute(new HttpGet(url));
			BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
			if (response.getStatusLine().getStatusCode() >= 400) {
				L.p("HTTP error " + response.getStatusLine().getStatusCode() + " for " + url);
				return null;
			}
			return entity.getContent();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected RestMethodResult postString(String url, UrlEncodedFormEntity entity) {
		int theErrorCode = -1;
		String result = null;
		try {
			L.p("Post URL:  " + url);
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() >= 400) {
				theErrorCode = RestStatic.REST_HTTP_ERROR;
			}
		} catch (IOException e) {
			theErrorCode = RestStatic.REST_HTTP_ERROR;
			e.printStackTrace();
		}
		return new RestMethodResult(result, theErrorCode);
	}

}
