/*
 * Checks the failure paths of the network helpers against a loopback HTTP server that records each
 * request body and answers every request with status 500. Each test starts a task with a listener
 * that stores the result and sets a flag, then polls the flag with await. Stopping the server
 * partway through turns the next request into a refused connection, the second kind of failure.
 * startServer points apiUrl at the server, so tasks built without their own URL reach it too.
 */
package com.support;

import static com.AppTestRule.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorverex.DealershipApplication;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;

/** WebServiceTask answers null when the server fails or nothing listens, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTaskTest {

	private HttpServer server;
	/**
	 * reply is the body sent with every 500. base is known only after the OS picks the port.
	 */
	private String base, reply = "{\"resultCode\":\"0\"}";
	private String response;
	/**
	 * Written on the server's handler thread and polled from the test thread, hence volatile.
	 */
	private volatile String posted;
	private boolean answered;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS choose a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			posted = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] out = reply.getBytes("UTF-8");
			// The status is always 500, so every request that reaches the server fails.
			exchange.sendResponseHeaders(500, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		DealershipApplication.apiUrl = base + "/api/WebserviceMasterController.php";
	}

	@After
	public void stopServer() {
		// Delay 0 stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * answered must be cleared before the listener is reused, or the next await returns at once.
	 */
	private final WebServiceTask.ResponseListener listener = r -> {
		response = r;
		answered = true;
	};

	@Test
	public void failedRequestsAnswerNull() throws Exception {
		new WebServiceTask(activity, listener, Arrays.asList(new BasicNameValuePair("UID", "7")), base + "/fail").execute();
		await(() -> answered);
		assertNull(response);
		answered = false;
		server.stop(0); // nothing listens any more
		// Built without a URL, this task posts to apiUrl, which now names a closed port.
		new WebServiceTask(activity, listener).execute("{}");
		await(() -> answered);
		assertNull(response);
	}

	/** A post carries other scripts' letters as the service reads them (UTF-8). */
	@Test
	public void postRequestTaskSendsUtf8() throws Exception {
		new PostRequestTask(activity, "DorveRex").execute("{\"city\":\"Zoë 李\"}");
		await(() -> posted != null);
		// The body is URL-decoded as UTF-8 before the text is looked for.
		assertTrue(URLDecoder.decode(posted, "UTF-8").contains("Zoë 李"));
	}

	/** JsonLoader closes its dialog and answers null when the reply has no results or the request fails. */
	@Test
	public void jsonLoaderAnswersNullAndClosesItsDialog() throws Exception {
		// Pass 0 gets a 500 whose body has no results; pass 1 finds the server stopped. Both must
		// close the dialog and hand over null.
		for (int i = 0; i < 2; i++) {
			answered = false;
			// The constructor alone starts the load; the callback sets answered only when results
			// is null.
			new JsonLoader(activity, results -> answered = results == null, base + "/geocode", null, true);
			await(() -> answered);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			server.stop(0); // nothing listens any more
		}
	}
}
