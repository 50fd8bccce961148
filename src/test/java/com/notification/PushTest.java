package com.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.google.firebase.messaging.RemoteMessage;
import com.home.Main;
import com.news.NewsFeed;
import com.zenvira.DealInfo;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DealerServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startStub() {
		DealershipApplication.apiUrl = DealerServiceStub.start(0) + "/api/WebserviceMasterController.php";
	}

	@After
	public void stopStub() {
		DealerServiceStub.stop();
	}

	private List<Notification> push(String type) {
		NotificationMessagingService service = Robolectric.buildService(NotificationMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("dealer@fcm.example")
				.addData("message", "{\"id\":\"11\",\"type\":\"" + type + "\",\"message\":\"0% financing\","
						+ "\"dealvalidto\":\"2030-12-31\"}").build());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Taps the notification: Main is started with its intent; returns what Main opens next. */
	private Intent tap(Notification notification) {
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), opened.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, opened).setup().get();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void aDealPushIsPostedOnChannel2AndItsTapOpensTheDeal() {
		List<Notification> posted = push("deal");
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("2", notification.getChannelId());
		assertEquals("0% financing", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Valid Till: 2030-12-31", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent next = tap(notification);
		assertEquals(DealInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("11", next.getStringExtra("dealId"));
	}

	@Test
	public void aNewsPushTapOpensTheNews() {
		Intent next = tap(push("news").get(0));
		assertEquals(NewsFeed.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("push_home", false));
	}

	@Test
	public void noNotificationWhenPushIsOff() {
		app.getSharedPreferences("com.dealership", 0).edit().putInt("push_noti", 0).commit();
		assertEquals(0, push("deal").size());
	}

	@Test
	public void aNewTokenIsStoredAndSentWithTheStoredProfile() throws Exception {
		NotificationMessagingService service = Robolectric.buildService(NotificationMessagingService.class).create().get();
		service.onNewToken("token-1");
		assertEquals("token-1", app.getSharedPreferences("pushtokenpref", 0).getString("notification_token", null));
		assertEquals(0, DealerServiceStub.received("ChangePersonalProfile").size());

		Bundle user = new Bundle();
		user.putString("user_id", "7");
		user.putString("fname", "Ann");
		user.putString("lname", "Lee");
		user.putString("email", "ann@example.com");
		DealershipApplication.getDbHelper(app).insertUserProfile(DealershipApplication.getDatabase(app), user);
		app.getSharedPreferences("com.dealership", 0).edit().putString("user_id", "7").commit();
		service.onNewToken("token-2");
		for (long end = System.currentTimeMillis() + 5000; DealerServiceStub.received("ChangePersonalProfile").isEmpty()
				&& System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Map<String, Object> sent = DealerServiceStub.received("ChangePersonalProfile").get(0);
		assertEquals("token-2", sent.get("token"));
		assertEquals("7", sent.get("userId"));
		assertEquals("Ann", sent.get("firstName"));
		assertEquals("DorveRex", sent.get("db_name"));
	}

	@Test
	public void instantPushShowsItsSubjectAndDescriptionCloseAndHome() {
		Intent start = new Intent(app, InstantPush.class).putExtra("subject", "Service day").putExtra("desc", "Open late");
		InstantPush push = Robolectric.buildActivity(InstantPush.class, start).setup().get();
		assertEquals("Service day", ((TextView) push.findViewById(R.id.subject)).getText().toString());
		assertEquals("Open late", ((TextView) push.findViewById(R.id.description)).getText().toString());
		push.findViewById(R.id.home).performClick();
		assertEquals(Main.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
		assertTrue(push.isFinishing());

		InstantPush closed = Robolectric.buildActivity(InstantPush.class, start).setup().get();
		closed.findViewById(R.id.close).performClick();
		assertTrue(closed.isFinishing());
	}
}
