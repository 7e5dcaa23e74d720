/*
 * Sends one HTTP request with Apache HttpClient and returns a RestResponse, with optional caching
 * through a CacheManager. A cached copy still inside its living time is returned without touching
 * the network. A 2xx reply is written to the cache while its body is read. A failed exchange can
 * fall back to the stored copy. Each call builds its own client with a single connection and shuts
 * it down afterwards. requestXML parses the body into an XMLObject tree.
 */
package com.welrozo.android.framework.utilities.web;

import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.Utils;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.XMLObjectParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class RestRequest {
	/**
	 * Names compared with mMethod in request(), which builds the request from them.
	 */
	public static interface HttpMethod {
		public static final String	GET		= "GET";
		public static final String	POST	= "POST";
		public static final String	PUT		= "PUT";
		public static final String	DELETE	= "DELETE";
	}

	private CacheManager				mCacheManager;
	private HttpParams					mParams;
	private ClientConnectionManager	mClientConnectionManager;
	private String						mUrl				= "";
	private String						mMethod				= HttpMethod.GET;
	private HashMap<String, String>	mHeaders			= null;
	private HttpEntity					mEntity				= null;
	private boolean						useCacheOnFailed	= false;
	private boolean						useCachedData		= false;
	/**
	 * Milliseconds; zero or negative means a cached copy never expires.
	 */
	private long						mCacheLivingTime	= -1;
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private int							mConnectionTimeout	= 10000;
	private int							mSocketTimeout		= 10000;

	public RestRequest(final String url) {
		Log.w(url);
		mUrl = url;

	}

	/**
	 * Runs at the start of each network attempt, before the client and request are built, so a
	 * subclass can set method, headers or entity here. It is skipped when a cached copy is
	 * returned.
	 */
	protected void prepareRequest() {
	}

	public RestResponse request() {
		// A live cached copy skips the whole network block below.
		RestResponse output = getCachedData();
		HttpClient httpclient;
		HttpResponse httpResponse;
		if (output == null) {
			HttpRequestBase request = null;
			try {
				prepareRequest();

				// Create and initialize scheme registry
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

				mParams = new BasicHttpParams();
				// One connection overall and per route, in a pool private to this call.
				mParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
				mParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
						new ConnPerRouteBean(1));
				// Disables Expect: 100-continue, so a body is sent without waiting for an interim
				// reply.
				mParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

				HttpProtocolParams.setVersion(mParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(mParams, "utf8");
				HttpConnectionParams.setConnectionTimeout(mParams, mConnectionTimeout);
				HttpConnectionParams.setSoTimeout(mParams, mSocketTimeout);

				mClientConnectionManager = new ThreadSafeClientConnManager(mParams, schemeRegistry);
				httpclient = new DefaultHttpClient(mClientConnectionManager, mParams);

				// Only POST and PUT carry mEntity; GET and DELETE send no body.
				if (mMethod.equals(HttpMethod.GET)) {
					request = new HttpGet(mUrl);
				} else if (mMethod.equals(HttpMethod.POST)) {
					HttpPost post = new HttpPost(mUrl);
					if (mEntity != null) {
						post.setEntity(mEntity);
					}
					request = post;
				} else if (mMethod.equals(HttpMethod.PUT)) {
					HttpPut put = new HttpPut(mUrl);
					if (mEntity != null) {
						put.setEntity(mEntity);
					}
					request = put;
				} else if (mMethod.equals(HttpMethod.DELETE)) {
					request = new HttpDelete(mUrl);
				}

				if (mHeaders != null) {
					final Iterator<String> headersIterator = mHeaders.keySet().iterator();
					String key;
					while (headersIterator.hasNext()) {
						key = headersIterator.next();
						request.addHeader(key, mHeaders.get(key));
					}
				}
			} catch (final Exception e) {
				// Setup failures skip the cache fallback
				Log.w("Internet connection failed:", e);
				// output is still null here because the cache check found nothing, so the caller
				// receives null rather than a RestResponse.
				return output;
			}

			try {
				httpResponse = httpclient.execute(request);
				output = new RestResponse(httpResponse);
				// Integer division maps 200–299 to 2; for example 204 is cached, while 304 gives 3
				// and is read directly.
				if (mCacheManager != null && mCacheManager.isEnabled() && output.getStatusCode() / 100 == 2) {
					// Caching consumes the entity and fills the response content, so the body is
					// not read a second time. An error reply is not cached over the good copy.
					mCacheManager.addToCache(mUrl, output, httpResponse.getEntity());
				} else {
					// Used when the cache is off or the status is not 2xx, so the body is read
					// once here instead.
					output.setContent(getContentString(httpResponse.getEntity()));
				}
			} catch (final Exception e) {
				// Also reached when addToCache throws on a body cut short, so that reply is
				// handled like a dropped connection.
				Log.w("Internet connection failed:", e);

				// The fallback copy is used whatever its age; mCacheLivingTime applies only to
				// getCachedData.
				if (useCacheOnFailed && mCacheManager != null && mCacheManager.isEnabled()) {
					output = mCacheManager.getResponse(mUrl);
				} else {
					output = new RestResponse(null);
					output.setStatusMessage("No Internet connection and no cached version.");
				}

				// getResponse gives null when no copy is stored or it cannot be read, so a
				// placeholder response is built.
				if (output == null) {
					output = new RestResponse(null);
					output.setStatusMessage("No Internet connection and no cached version.");
				}
			} finally {
				// Runs on success and failure alike, so the per-call pool is released each time.
				try {
					// When HttpClient instance is no longer needed,
					// shut down the connection manager to ensure
					// immediate deallocation of all system resources
					httpclient.getConnectionManager().shutdown();
				} catch (final Exception e) {
					Log.w("Internet connection failed:", e);
				}
			}
		}

		return output;
	}

	/**
	 * Parses whatever request() returned, including a cached copy or the placeholder from a failed
	 * request.
	 */
	public XMLObject requestXML() throws SAXException {
		RestResponse response = request();
		XMLObjectParser parser = new XMLObjectParser();
		return parser.parse(response.getContent());
	}

	private RestResponse getCachedData() {
		RestResponse output = null;
		if (useCachedData && mCacheManager != null && mCacheManager.isEnabled()) {
			final RestResponse cachedData = mCacheManager.getResponse(mUrl);
			if (cachedData != null) {
				final long howOld = new GregorianCalendar().getTimeInMillis()
						- cachedData.getCacheTime();
				// Alive unless a positive living time is exceeded; with 60,000 ms and a copy
				// 90,000 ms old, 60000 - 90000 < 0 makes it expired.
				final boolean alive = !(mCacheLivingTime > 0 && mCacheLivingTime - howOld < 0);
				if (alive) {
					output = cachedData;
				}
			}
		}

		return output;
	}

	/**
	 * Read errors are only logged, so the result holds whatever bytes arrived before the failure.
	 */
	private String getContentString(final HttpEntity entity) {
		final ByteArrayOutputStream sb = new ByteArrayOutputStream();
		try {
			final InputStream is = new Utils.FlushedInputStream(entity.getContent());
			byte[] buffer = new byte[1024];
			int len = 0;

			// Decoded once, whole, so a character split across two chunks stays one character.
			while ((len = is.read(buffer)) > 0) {
				sb.write(buffer, 0, len);
			}

			if (is != null) {
				is.close();
			}
			entity.consumeContent();
		} catch (final Exception e) {
			// Reading content should not break network request if thrown
			Log.w("Failed adding to cache: ", e);
		}
		// Always decoded as UTF-8, whatever charset the response declares.
		return new String(sb.toByteArray(), Charset.forName("UTF-8"));
	}

	public String getMethod() {
		return mMethod;
	}

	/**
	 * Should be one of the HttpMethod values, since request() builds its request by comparing with
	 * them.
	 */
	public void setMethod(final String method) {
		mMethod = method;
	}

	public HashMap<String, String> getHeaders() {
		return mHeaders;
	}

	/**
	 * The map is stored as given, so later changes to it affect the next request.
	 */
	public void setHeaders(final HashMap<String, String> headers) {
		mHeaders = headers;
	}

	public HttpEntity getEntity() {
		return mEntity;
	}

	public void setEntity(final HttpEntity entity) {
		mEntity = entity;
	}

	public boolean isUseCacheOnFailed() {
		return useCacheOnFailed;
	}

	/**
	 * Lets a failed exchange return the stored copy instead of a placeholder.
	 */
	public void setUseCacheOnFailed(final boolean useStoredDataOnFailed) {
		this.useCacheOnFailed = useStoredDataOnFailed;
	}

	public boolean isUseCachedData() {
		return useCachedData;
	}

	/**
	 * Lets request() return a live cached copy before any network use.
	 */
	public void setUseCachedData(final boolean useStoredData) {
		this.useCachedData = useStoredData;
	}

	public long getCacheLivingTime() {
		return mCacheLivingTime;
	}

	/**
	 * Compared with the copy's age in milliseconds in getCachedData.
	 */
	public void setCacheLivingTime(final long cacheLivingTime) {
		this.mCacheLivingTime = cacheLivingTime;
	}

	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	public void setConnectionTimeout(final int connectionTimeout) {
		this.mConnectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return mSocketTimeout;
	}

	public void setSocketTimeout(final int socketTimeout) {
		this.mSocketTimeout = socketTimeout;
	}

	/**
	 * With no manager set, nothing is read from or written to the cache.
	 */
	public void setCacheManager(final CacheManager cacheManager) {
		mCacheManager = cacheManager;
	}
}
