package com.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.PermissionHelper;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The app's POSTs (WebServiceTask, GetInfoTask, ForceUpdateTask) against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTaskTest {

	private HttpServer server;
	private String base, path, body, reply = "{\"resultCode\":\"0\"}";
	private String response;
	private boolean answered;
	private Thread answeredOn;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			path = exchange.getRequestURI().getPath();
			body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			byte[] out = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(path.endsWith("/fail") ? 500 : 200, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		DealershipApplication.apiUrl = base + "/api/WebserviceMasterController.php";
		DealershipApplication.database = null; // a fresh database per test
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no answer", done.getAsBoolean());
	}

	private final WebServiceTask.ResponseListener listener = r -> {
		response = r;
		answered = true;
		answeredOn = Thread.currentThread();
	};

	@Test
	public void postsDbNameAndJsonToApiUrlAndHandsTheReplyToTheMainThread() throws Exception {
		new WebServiceTask(activity, listener).execute("{\"webservice\":\"GetNews\"}");
		await(() -> answered);
		assertEquals("/api/WebserviceMasterController.php", path);
		assertEquals("db_name=DorveRex&json={\"webservice\":\"GetNews\"}", body);
		assertEquals(reply, response);
		assertSame(Looper.getMainLooper().getThread(), answeredOn);
	}

	@Test
	public void postsTheGivenFormToTheGivenUrl() throws Exception {
		new WebServiceTask(activity, listener, Arrays.asList(new BasicNameValuePair("UID", "7")),
				base + "/RecentTransactions/RecentTransactions.aspx").execute();
		await(() -> answered);
		assertEquals("/RecentTransactions/RecentTransactions.aspx", path);
		assertEquals("UID=7", body);
		assertEquals(reply, response);
	}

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

	/** GetInfoTask asks for the stored version, and its reply, handed on as Main does, fills the dealer tables. */
	@Test
	public void getInfoReplyReachesDealerInfoLoader() throws Exception {
		DealershipApplication.setVersionNo("4");
		JSONObject item = new JSONObject();
		for (String field : ("Id dealername physicaladdress website privacyurl tagline dealerdesc m_service_num m_sales_num"
				+ " m_parts_num m_service_email m_sales_email m_parts_email r_email_quote r_emailservice r_emailfeedback"
				+ " roadsideassistance_num roadsideassistance_desc appcontactfirstname appcontactlastname appcontactphone"
				+ " appcontactemail collicenterphone collicenteremail fburl twiturl versionno").split(" "))
			item.put(field, field);
		item.put("hoursofoperation", new JSONArray()).put("staff", new JSONArray());
		reply = new JSONObject().put("resultCode", "0").put("getinfo", new JSONArray().put(item)).toString();
		new GetInfoTask(activity, json -> {
			new DealerInfoLoader().loadDealerInfo(json);
			answered = true;
		}, true).execute();
		await(() -> answered);
		assertEquals("db_name=DorveRex&json={\"webservice\":\"GetInfo\",\"version\":\"4\"}", body);
		assertEquals("dealername", DatabaseHelper.getTableData("basicinfo").get(0).get("dealershipName"));
	}

	/** The forceUpdateStatus reply is stored under the two keys Main reads. */
	@Test
	public void forceUpdateStoresTheKeysMainReads() throws Exception {
		reply = "{\"resultCode\":\"0\",\"forceUpdate\":true,\"versionName\":\"2.1\"}";
		new ForceUpdateTask(activity, "DorveRex").execute("{\"webservice\":\"forceUpdateStatus\",\"db\":\"DorveRex\"}");
		await(() -> PermissionHelper.getBoolean(activity, "forceupdatebooleanvalue", false));
		assertEquals("db_name=DorveRex&json={\"webservice\":\"forceUpdateStatus\",\"db\":\"DorveRex\"}", body);
		assertEquals("2.1", PermissionHelper.getString(activity, "latestappversionname", ""));
	}
}
