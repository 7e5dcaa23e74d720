/*
 * Tests the framework's HTTP layer and XML model directly, against a JDK HttpServer the test runs
 * on a loopback port. EchoServer records each request body and answers with either a counter or a
 * set reply, status and truncation. The counter lets the cache tests tell a fresh fetch from a
 * cached copy. cached() builds a RestRequest over the app's CacheManager with a given lifetime and
 * fallback flag. The last test logs in through the API, builds a User from the parsed reply and
 * round-trips the XMLObject through a Parcel.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valberia.android.model.User;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.XMLObjectParser;
import com.welrozo.android.framework.utilities.web.CacheManager;
import com.welrozo.android.framework.utilities.web.RestRequest;
import com.welrozo.android.framework.utilities.web.RestResponse;
import com.welrozo.android.framework.utilities.web.json.JSONRPCRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest extends AppTestCase {

	/** A server of the test's own on localhost that answers with a counter and keeps the last body. */
	private static class EchoServer implements HttpHandler {
		final HttpServer server;
		/**
		 * Incremented only when no fixed reply is set, so replies read "answer 1", "answer 2" and
		 * so on.
		 */
		int count;
		String body;
		/**
		 * When non-null, sent as is instead of the counter text.
		 */
		String reply;
		int status = 200;
		/**
		 * When set, the declared length exceeds the bytes written by 100, so the client gets a
		 * truncated body.
		 */
		boolean cutShort;

		EchoServer() throws Exception {
			// Port 0 lets the system choose a free port, which url() reads back; 5 is the
			// connection backlog.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
			server.createContext("/", this);
			server.start();
		}

		String url() {
			return "http://localhost:" + server.getAddress().getPort() + "/echo";
		}

		public void handle(HttpExchange exchange) throws java.io.IOException {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// The whole request body is read to end of stream before answering.
			while ((n = in.read(buffer)) > 0) {
				read.write(buffer, 0, n);
			}
			body = read.toString("UTF-8");
			byte[] reply = (this.reply != null ? this.reply : "answer " + (++count)).getBytes("UTF-8");
			exchange.sendResponseHeaders(status, reply.length + (cutShort ? 100 : 0));
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			try {
				out.close();
			} catch (java.io.IOException dropped) {
				// The connection closes before the promised length is sent.
			}
		}
	}

	private RestRequest cached(String url, long livingTime, boolean useCacheOnFailed) {
		// Every request shares CacheManager.getInstance over the app's cache directory, so a
		// request can see what an earlier one to the same URL stored.
		CacheManager cache = CacheManager.getInstance(app());
		cache.setCacheDirectory(app().getCacheDir());
		RestRequest request = new RestRequest(url);
		request.setCacheManager(cache);
		request.setUseCachedData(true);
		request.setCacheLivingTime(livingTime);
		request.setUseCacheOnFailed(useCacheOnFailed);
		return request;
	}

	@Test
	public void cacheServesAFreshCopyAndRefetchesAnOldOne() throws Exception {
		EchoServer server = new EchoServer();
		try {
			// The first call stores "answer 1"; the second, within 60 seconds, is served from the
			// cache; after 20 ms a 10 ms lifetime makes the copy stale, so the server answers
			// again with "answer 2".
			assertEquals("answer 1", cached(server.url(), 60000, false).request().getContent());
			RestResponse again = cached(server.url(), 60000, false).request();
			assertEquals("answer 1", again.getContent());
			assertTrue(again.isFromCache());
			Thread.sleep(20);
			assertEquals("answer 2", cached(server.url(), 10, false).request().getContent());
		} finally {
			server.server.stop(0);
		}
	}

	@Test
	public void cacheAnswersWhenTheServerIsUnreachable() throws Exception {
		EchoServer server = new EchoServer();
		String url = server.url();
		// Stores "answer 1" with a 1 ms lifetime, then stops the server; without the fallback flag
		// the stale entry is not used and the request fails, with it the stale copy is returned
		// and marked as from cache.
		cached(url, 1, false).request();
		server.server.stop(0);
		Thread.sleep(20);
		assertFalse(cached(url, 1, false).request().isSuccessful());
		RestResponse fallback = cached(url, 1, true).request();
		assertEquals("answer 1", fallback.getContent());
		assertTrue(fallback.isFromCache());
	}

	@Test
	public void cacheKeepsOnlyWholeGoodRepliesAndCharactersAcrossReadChunks() throws Exception {
		EchoServer server = new EchoServer();
		String url = server.url();
		// Its last character's two bytes lie across the first and second 1024-byte reads.
		String good = new String(new char[1023]).replace('\0', 'a') + "\u00e9";
		try {
			server.reply = good;
			assertEquals(good, cached(url, 1, false).request().getContent());
			// An uncached request must decode the split character just as well.
			assertEquals(good, new RestRequest(url).request().getContent());
			server.reply = null;
			// A 500 reply comes back with its status, but the final check shows it was not stored.
			server.status = 500;
			Thread.sleep(20);
			assertEquals(500, cached(url, 1, false).request().getStatusCode());
			server.status = 200;
			// A body shorter than its declared length fails, and must not replace the stored copy
			// either.
			server.cutShort = true;
			Thread.sleep(20);
			assertFalse(cached(url, 1, false).request().isSuccessful());
		} finally {
			server.server.stop(0);
		}
		Thread.sleep(20);
		// With the server gone, the fallback still yields the 1024-character good reply, so
		// neither the 500 nor the truncated reply overwrote it.
		assertEquals(good, cached(url, 1, true).request().getContent());
	}

	@Test
	public void jsonRpcPostsIdMethodAndNestedParams() throws Exception {
		EchoServer server = new EchoServer();
		try {
			// Arguments after the method name become params, with nested Object arrays turned into
			// nested JSON arrays, as the expected string shows.
			new JSONRPCRequest(server.url(), 7, "sum", 1, new Object[] { 2, new Object[] { "three" } }).request();
			JSONObject sent = new JSONObject(server.body);
			assertEquals(7, sent.getInt("id"));
			assertEquals("sum", sent.getString("method"));
			assertEquals("[1,[2,[\"three\"]]]", sent.getJSONArray("params").toString());
		} finally {
			server.server.stop(0);
		}
	}

	@Test
	public void replyBecomesTheTreeTheModelsReadAndSurvivesAParcel() throws Exception {
		// The reply's code parameter is checked before User is built from the same tree.
		XMLObject reply = new XMLObjectParser().parse(new RestRequest(API + "user/login?email=" + EMAIL + "&password=" + PASSWORD).request().getContent());
		assertEquals("200", reply.getParameter("code"));
		User user = new User(reply);
		assertTrue(user.isLoggedIn());
		assertEquals("api.service.example", user.getServerIp());
		assertEquals("8080", user.getHttpPort());

		Parcel parcel = Parcel.obtain();
		reply.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
		parcel.setDataPosition(0);
		XMLObject copy = XMLObject.CREATOR.createFromParcel(parcel);
		assertEquals(reply.toString(), copy.toString());
		assertEquals("200", copy.getParameter("code"));
		assertEquals(user.getSessionId(), new User(copy).getSessionId());
		// Child elements survive the round trip, not only parameters.
		assertNotEquals(0, copy.get("Server").size());

		// Whitespace between elements must not end up in the values.
		XMLObject indented = new XMLObjectParser().parse("<Reply>\n  <Ok>yes</Ok>\n</Reply>");
		assertEquals("yes", indented.getValue("Ok"));
	}
}
