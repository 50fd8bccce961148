/*
 * Robolectric tests of push handling. NotificationMessagingService turns a data message into a
 * notification whose tap starts Main. It posts nothing when the message field is missing or when
 * push_noti is 0. On a new token it stores the token and, once a user is signed in, sends it with
 * the profile through ChangePersonalProfile. push builds a fresh service, delivers one deal
 * message and returns everything posted to the shadow NotificationManager. InstantPush is checked
 * for its text and its two buttons.
 */
package com.notification;

import static com.AppTestRule.await;
import static com.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.AppTestRule;
import com.dorverex.R;
import com.google.firebase.messaging.RemoteMessage;
import com.home.Main;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DealerServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public final AppTestRule stub = new AppTestRule();
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The payload is a JSON string under the message key; the notification's text, title and tap
	 * extras all come from its fields.
	 */
	private List<Notification> push() {
		NotificationMessagingService service = Robolectric.buildService(NotificationMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("dealer@fcm.example")
				.addData("message", "{\"id\":\"11\",\"type\":\"deal\",\"message\":\"0% financing\","
						+ "\"dealvalidto\":\"2030-12-31\"}").build());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aDealPushIsPostedOnChannel2AndItsTapOpensMainWithTheDeal() {
		List<Notification> posted = push();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("2", notification.getChannelId());
		assertEquals("0% financing", notification.extras.getString(Notification.EXTRA_TEXT));
		// The title is the dealvalidto field passed through unchanged after a Valid Till prefix.
		assertEquals("Valid Till: 2030-12-31", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent(); // the tap starts Main with this intent
		assertEquals(Main.class.getName(), tap.getComponent().getClassName());
		// Type and deal id are joined into one string so that a single assertion covers both
		// extras.
		assertEquals("deal 11", tap.getStringExtra("type") + " " + tap.getStringExtra("dealId"));
	}

	@Test
	public void aDataPushWithoutMessagePostsNothing() {
		NotificationMessagingService service = Robolectric.buildService(NotificationMessagingService.class).create().get();
		// Only a type is sent, with no message field, which is not enough to post a notification.
		service.onMessageReceived(new RemoteMessage.Builder("dealer@fcm.example").addData("type", "deal").build());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	@Test
	public void noNotificationWhenPushIsOff() {
		// commit writes synchronously, so the service already sees 0 when push runs.
		AppTestRule.prefs().edit().putInt("push_noti", 0).commit();
		assertEquals(0, push().size());
	}

	@Test
	public void aNewTokenIsStoredAndSentWithTheStoredProfile() throws Exception {
		NotificationMessagingService service = Robolectric.buildService(NotificationMessagingService.class).create().get();
		// With no user signed in, the token is only stored in pushtokenpref and no profile request
		// goes out.
		service.onNewToken("token-1");
		assertEquals("token-1", app.getSharedPreferences("pushtokenpref", 0).getString("notification_token", null));
		assertEquals(0, DealerServiceStub.received("ChangePersonalProfile").size());

		// signIn takes alternating keys and values for the stored profile.
		AppTestRule.signIn("user_id", "7", "fname", "Ann", "lname", "Lee", "email", "ann@example.com");
		service.onNewToken("token-2");
		// The profile request is sent asynchronously, so the test waits until the stub has
		// recorded it.
		await(() -> !DealerServiceStub.received("ChangePersonalProfile").isEmpty());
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
		assertEquals("Service day", text(push, R.id.subject));
		assertEquals("Open late", text(push, R.id.description));
		// Home starts Main and finishes the push screen; the same start intent then builds a
		// second screen to check Close on its own.
		push.findViewById(R.id.home).performClick();
		assertEquals(Main.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
		assertTrue(push.isFinishing());

		InstantPush closed = Robolectric.buildActivity(InstantPush.class, start).setup().get();
		closed.findViewById(R.id.close).performClick();
		assertTrue(closed.isFinishing());
	}
}
