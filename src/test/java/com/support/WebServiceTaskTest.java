package com.support;

import static com.AppTestRule.await;
import static org.junit.Assert.assertNull;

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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** WebServiceTask answers null when the server fails or nothing listens, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTaskTest {

	private HttpServer server;
	private String base, reply = "{\"resultCode\":\"0\"}";
	private String response;
	private boolean answered;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] out = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(500, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		DealershipApplication.apiUrl = base + "/api/WebserviceMasterController.php";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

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
		new WebServiceTask(activity, listener).execute("{}");
		await(() -> answered);
		assertNull(response);
	}
}
