/*
 * Sends POST requests with a JSON-style body, HEAD requests and plain GETs over HttpURLConnection,
 * and wraps what comes back. All postToUrl overloads end in postToUrlWithCookie. The map forms
 * first flatten their parameters into a one-level JSON object, and the request can carry a session
 * cookie and use a file cache keyed on URL and body hashes. NetResult carries the response code
 * and headers, plus any streams left open for the caller, which higher-level helpers pass to an
 * InputStreamHandler or read with sts. getHeadResult and stringFromUrl are separate paths with
 * their own retry and timeout rules.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.json.InputStreamHandler;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public final class BestOfNetUtils {

	/**
	 * Used as both connect and read timeout in the POST and HEAD paths, but only as connect
	 * timeout in stringFromUrl.
	 */
	private static final int MAX_TIMEOUT_MILLISECONDS = 10000;

	/**
	 * Holds the validators from a HEAD response; a field stays null when its header was absent or
	 * every try failed.
	 */
	public static class HeadResult {
		public String eTag;
		public String lastModified;
		public boolean hasResult() {
			return DataUtils.neitherIsEmpty(lastModified, eTag);
		}
		public String toStringWithUrl(String postUrl) {
			return "HEAD.ETag: " + eTag + ", HEAD.Last-Modified: " + lastModified + ". (" + postUrl + ")"; 
		}
	}

	/**
	 * Reads the whole stream in 1024-byte chunks and always closes it in the finally block. ret is
	 * set only after a complete read, and any exception is swallowed, so an empty string can mean
	 * a null stream, an empty body or a failed read.
	 */
	public static String sts(InputStream is) {
		String ret = "";
		try {
			if (is != null) {
				final StringBuilder total = new StringBuilder();
				try {
					final byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						total.append(new String(buffer, 0, len));
					}
				} finally {
					is.close();
				}
				ret = total.toString();
			}
		} catch (Exception e) {
			// ignore for now
		}
		return ret;
	}
	
	/**
	 * is and errorStream are live streams owned by the caller; isToString and errorToString read
	 * them through sts, which closes them, so each works only once. On a cache hit only is is set,
	 * responseCode stays 0 and headers stay empty.
	 */
	public static final class NetResult {
		public InputStream is;
		public InputStream errorStream;
		public int responseCode;
		public Map<String,String> headers;
		{
			headers = J.newHashMap();
		}
		public String isToString() {
			return is == null ? "" : sts(is);
		}
		public String errorToString() {
			return errorStream == null ? "" : sts(errorStream);
		}
	}

	public static class MakeNominationServerResult {
		public NetResult netResult;
		public Object result;

		public static MakeNominationServerResult make(NetResult netResult, Object result) {
			MakeNominationServerResult res = new MakeNominationServerResult();
			res.result = result;
			res.netResult = netResult;
			return res;
		}
	}

	/**
	 * Picks the cast or uncast endpoint from the flag; uid is not put in the body. For nid 5 and
	 * cid 3 the body holds "nominee_id":"5", "category_id":"3", "value_type":"points" and
	 * "vote":"1", in the map's iteration order.
	 */
	public static NetResult postUserVote(boolean cast, long nid, long cid, long uid, String cookie) {
		Map<String, String> params = J.newLinkedHashMap();
		params.put("nominee_id", String.valueOf(nid));
		params.put("category_id", String.valueOf(cid));
		params.put("value_type", "points");
		params.put("vote", "1");
		String url;
		if (cast) {
			url = BestOfUtils.INSTANCE.getCastVoteUrl();
		} else {
			url = BestOfUtils.INSTANCE.getUncastVoteUrl();
		}
		L.p("Posting user vote: " + url);
		return postAndGetIsFromUrl(false, url, params, cookie);
	}

	public static void postMakeNomination(String postString) {
	}

	/**
	 * closeStreams false makes postToUrlWithCookie disconnect without returning a body stream, and
	 * the NetResult is discarded here.
	 */
	public static void postToUrlOnly(String postUrl, Map<String, String> params) {
		postToUrl(false, false, postUrl, params);
	}

	public static NetResult postAndGetIsFromUrl(boolean useCache, String url, Map<String, String> params) {
		return postAndGetIsFromUrl(useCache, url, params, null);
	}

	public static NetResult postAndGetIsFromUrl(boolean useCache, String url, Map<String, String> params, String cookie) {
		return postToUrl(true, useCache, url, params, cookie);
	}
	public static NetResult postAndGetIsFromUrl(boolean useCache, String url, String postString) {
		return postToUrl(true, useCache, url, postString);
	}
	public static NetResult postToUrl(boolean closeStreams, boolean useCache, String url, Map<String, String> params) {
		return postToUrl(closeStreams, useCache, url, params, null);
	}

	/**
	 * Each key and value is quoted verbatim with no escaping; a null or empty map gives {}. When
	 * DataUtils.isEmpty accepts the cookie, the request is sent without a Cookie header.
	 */
	public static NetResult postToUrl(boolean closeStreams, boolean useCache, String url, Map<String, String> params, String cookie) {
		final StringBuilder sb = new StringBuilder();
		sb.append('{');
		if (params != null && !params.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				sb.append('"').append(e.getKey()).append('"').append(':').append('"').append(e.getValue()).append('"');
				if (it.hasNext()) {
					sb.append(',');
				}
			}
		}
		sb.append('}');
		if (DataUtils.isEmpty(cookie)) {
			return postToUrl(closeStreams, useCache, url, sb.toString());
		} else {
			return postToUrlWithCookie(closeStreams, useCache, url, sb.toString(), cookie);
		}
	}

	public static NetResult postToUrl(boolean closeStreams, boolean useCache, String url, String postString) {
		return postToUrlWithCookie(closeStreams, useCache, url, postString, null);
	}

	/**
	 * Returns null only for a null url. It makes up to MAX_TRY_COUNT tries, but only a
	 * SocketTimeoutException leads to another one. Every other caught exception sets tries to the
	 * limit, and the NetResult returned then has responseCode 0 and null streams, except in the
	 * 401 case below.
	 */
	public static NetResult postToUrlWithCookie(boolean closeStreams, boolean useCache, String url, String postString, String cookie) {
		if (url != null) {
			final NetResult result = new NetResult();
			int tries = 0;
			final int MAX_TRY_COUNT = 10;
			HttpURLConnection con = null;
			while (++tries <= MAX_TRY_COUNT) {
				L.p("Try #"+tries);
				File cacheFile = null;
				try {
					InputStream serverInputStream = null;
					if (useCache) {
						// Key is the URL hash, an underscore, then the body hash, or the text null
						// for an empty body.
						String cacheKey = String.valueOf(url.hashCode())+"_";
						if (postString != null && postString.length() > 0) {
							cacheKey += String.valueOf(postString.toString().hashCode());
						} else {
							cacheKey += "null";
						}
						cacheFile = new File(DataUtils.getSimpleCacheFileName(cacheKey));

						// A hit returns without any network call; if opening the file fails, the
						// request falls through to the network.
						if (cacheFile.exists()) {
							try {
								serverInputStream = org.apache.commons.io.FileUtils
								.openInputStream(cacheFile);
								result.is = serverInputStream;
								return result;
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
					serverInputStream = null;
					URL realUrl = new URL(url);
					con = (HttpURLConnection) realUrl.openConnection();
					con.setConnectTimeout(MAX_TIMEOUT_MILLISECONDS);
					con.setReadTimeout(MAX_TIMEOUT_MILLISECONDS);
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					if (cookie != null) {
						// add the cookie for session authentication
						con.setRequestProperty("Cookie", cookie);
						L.p("Set cookie");
					}
					if (postString == null) {
						postString = "";
					}
					L.p("WS: body length " + postString.length());
					final OutputStreamWriter writer = new OutputStreamWriter(con
					.getOutputStream(), "UTF8");
					writer.write(postString);
					writer.flush();
					final int rescode = con.getResponseCode();
					L.p("Response Code: " + rescode);
					result.responseCode = rescode;
					// Walks headers by index until key and value are both null. The closing null
					// pair is also stored, so the null key ends up mapped to null.
					for (int j = 0;; j++) {
						String header = con.getHeaderFieldKey(j);
						String value = con.getHeaderField(j);
						result.headers.put(header, value);
						if (header == null && value == null) {
							break;
						}
					}
					// With closeStreams true the open body goes to the caller, and for 4xx and 5xx
					// the error stream becomes is. With false the connection is disconnected and
					// only errorStream is kept.
					if (closeStreams) {
						// 4xx and 5xx responses deliver their body on the error stream
						if (result.responseCode > 399 && result.responseCode < 600) {
							serverInputStream = con.getErrorStream();
						} else {
							serverInputStream = con.getInputStream();
						}
						if (useCache && serverInputStream != null && result.responseCode < 400) {
							// Only a non-error body is copied to the cache file, and later calls
							// read it back as a hit.
							org.apache.commons.io.FileUtils.copyInputStreamToFile(serverInputStream, cacheFile);
							// The network stream is closed after copying, and the caller reads the
							// body from the cache file instead.
							serverInputStream.close();
							try {
								serverInputStream = org.apache.commons.io.FileUtils.openInputStream(cacheFile);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						result.is = serverInputStream;
						try {
							result.errorStream = con.getErrorStream();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						try {
							result.errorStream = con.getErrorStream();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						try {
							con.disconnect();
						} catch (Exception e) {
							// ignored
						}
					}
					return result;
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
					tries = MAX_TRY_COUNT;
				} catch (SocketTimeoutException ex) {
					ex.printStackTrace();
				} catch (IOException e1) {
					// An IOException whose message mentions an authentication challenge is mapped
					// to 401, and when streams are kept the error body is exposed as is.
					if (e1.getMessage() != null && e1.getMessage().contains("authentication challenge")) {
						result.responseCode = 401;
						if (closeStreams) {
							if (con != null) {
								try {
									result.is = con.getErrorStream();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						e1.printStackTrace();
					}
					tries = MAX_TRY_COUNT;
				}
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Posts without a cookie and parses only when the url, the stream and the handler are all
	 * present; otherwise returns null.
	 */
	public static Object postAndGetHandledResult(boolean useCache, InputStreamHandler handler, String urlString, Map<String, String> params) {
		NetResult netResult = postAndGetIsFromUrl(useCache, urlString, params);
		if (netResult != null && netResult.is != null && handler != null) {
			return handler.handleInputStream(netResult.is);
		} else {
			return null;
		}
	}

	public static Object postAndGetHandledResult(boolean useCache, InputStreamHandler handler, String url, String postString) {
		return postAndGetHandledResult(useCache, handler, url, postString, null);
	}
	/**
	 * Unlike the map overload, the handler gets netResult.is even when it is null, and a result is
	 * returned for any non-null url, so the response code stays readable.
	 */
	public static MakeNominationServerResult postAndGetHandledResult(boolean useCache, InputStreamHandler handler, String url, String postString, String cookie) {
		MakeNominationServerResult result = null;
		Object o = null;
		NetResult netResult = postToUrlWithCookie(true, useCache, url, postString, cookie);
		if (netResult != null) {
			if (handler != null) {
				o = handler.handleInputStream(netResult.is);
			}
			result = MakeNominationServerResult.make(netResult, o);
		}
		return result;
	}

	/**
	 * Uses the string form of the image URL's hashCode as the id, so the same image always maps to
	 * the same id.
	 */
	public static void ensureBitmapDownloaded(BarzDrupalNode nominee) {
		if (nominee != null && nominee.getImage() != null) {
			final String url = BestOfUtils.getContestImageUrl(nominee.getImage());
			final String id = String.valueOf(url.hashCode());
			BitmapManager.getBitmapFromUrlOrCache(url, id);
		}
	}

	/**
	 * Sends HEAD with an empty Accept-Encoding and matches Etag and Last-Modified without regard
	 * to case. Only a socket timeout is retried, for up to ten tries. It never returns null, but
	 * the result may be empty or partly filled.
	 */
	public static HeadResult getHeadResult(String url) {
		HeadResult hr = new HeadResult();
		if (url != null) {
			int tries = 0;
			final int MAX_TRY_COUNT = 10;
			while (++tries <= MAX_TRY_COUNT) {
				HttpURLConnection con = null; // connect for each try
				L.p("HEAD: Try #"+tries);
				try {
					URL realUrl = new URL(url);
					con = (HttpURLConnection) realUrl.openConnection();
					con.setConnectTimeout(MAX_TIMEOUT_MILLISECONDS);
					con.setReadTimeout(MAX_TIMEOUT_MILLISECONDS);
					con.setDoOutput(false);
					con.setDoInput(false);
					con.setUseCaches(false);
					con.setRequestMethod("HEAD");
					con.setRequestProperty("Accept-Encoding", "");
					if (L.debug) {
						L.p("Response Code: " + con.getResponseCode());
					}
					for (int j = 0;; j++) {
						String header = con.getHeaderFieldKey(j);
						String value = con.getHeaderField(j);
						if ("Etag".equalsIgnoreCase(header)) {
							hr.eTag = value;
						} else if ("Last-Modified".equalsIgnoreCase(header)) {
							hr.lastModified = value;
						}
						if (header == null && value == null) {
							break;
						}
					}
					con.disconnect();
					return hr;
				} catch (SocketTimeoutException ex) {
					ex.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
					tries = MAX_TRY_COUNT;
				}
			}
			return hr;
		} else {
			return hr;
		}
	}

	/**
	 * Plain GET; returns the body via sts, or an empty string on a malformed URL or I/O error,
	 * which includes error statuses for which getInputStream throws.
	 */
	public static String stringFromUrl(String postUrl) {
		String ret = "";
		try {
			URL realUrl = new URL(postUrl);
			HttpURLConnection con = (HttpURLConnection) realUrl.openConnection();
			con.setConnectTimeout(MAX_TIMEOUT_MILLISECONDS);
			con.connect();
			InputStream is = con.getInputStream();
			ret = sts(is);
			is.close();
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
