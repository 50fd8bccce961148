/*
 * Robolectric tests of the news screens: NewsFeed's list built from the stubbed GetNews reply, its
 * empty state, and NewsTabController's tabs, one per social link, each with a web view that loads
 * that link. The tests rely on AppTestRule to serve the stubbed replies and to record the
 * requests. loadedUrl switches to a tab and runs pending work before it reads the URL that tab's
 * web view last loaded. The first test changes the JVM default time zone, and resetZone puts it
 * back after every test.
 */
package com.news;

import static com.AppTestRule.await;
import static com.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.FragmentTabHost;

import com.AppTestRule;
import com.dorverex.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import stubs.DealerServiceStub;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Rule
	public final AppTestRule stub = new AppTestRule();

	/**
	 * Runs after every test, even a failing one, so a default zone set inside one test never leaks
	 * into the next test in the same JVM.
	 */
	@After
	public void resetZone() {
		// Passing null makes TimeZone rebuild the default from the system settings on its next
		// lookup.
		TimeZone.setDefault(null);
	}

	/** The dates are read as Toronto time without changing the zone the rest of the app uses. */
	@Test
	public void newsListsEachItemWithItsRelativeDateAndHomeReturnsOk() throws Exception {
		// The default zone is set far from Toronto so that reading the timestamp in the default
		// zone, rather than as Toronto time, can show up as a different time text.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		Intent start = new Intent(RuntimeEnvironment.getApplication(), NewsFeed.class).putExtra("header", true);
		// setup() drives the activity through create, start, resume and visible before returning
		// it.
		NewsFeed feed = Robolectric.buildActivity(NewsFeed.class, start).setup().get();
		final ListView list = (ListView) feed.findViewById(R.id.newsFeedList);
		// The stub's reply arrives asynchronously, so the test waits until the adapter holds the
		// three stubbed items before it inspects any row.
		await(() -> list.getAdapter().getCount() == 3);
		// Shows that the feed did not switch the JVM default zone in order to parse its dates.
		assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
		// The stub records requests by method name; index 0 is the first GetNews call made in this
		// test.
		assertEquals("1001", DealerServiceStub.received("GetNews").get(0).get("dealerId"));
		// The row is built straight from the adapter with no recycled view, as the ListView does
		// for a fresh row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Spring service clinic", text(row, R.id.title));
		assertEquals("Free tire swap with any service visit this April.", text(row, R.id.description));
		// The expected text is derived the same way: the stub's timestamp is read as Toronto wall
		// time and then turned into a span relative to now, so the check does not depend on the
		// day the test runs.
		SimpleDateFormat toronto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		toronto.setTimeZone(TimeZone.getTimeZone("America/Toronto"));
		assertEquals(DateUtils.getRelativeTimeSpanString(toronto.parse("2024-04-02 09:30:00").getTime()).toString(),
				text(row, R.id.time));
		// While there are items, the empty-state view stays hidden; noNewsShowsNoData checks the
		// opposite case.
		assertEquals(View.GONE, feed.findViewById(R.id.noData).getVisibility());

		feed.findViewById(R.id.home).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(feed).getResultCode());
	}

	@Test
	public void noNewsShowsNoData() {
		NewsFeed feed = Robolectric.buildActivity(NewsFeed.class).setup().get();
		// The reply is handed straight to onResponse with an empty news array, which reaches the
		// no-data branch without a network round trip.
		feed.onResponse("{\"resultCode\":\"0\",\"news\":[]}");
		assertEquals(View.VISIBLE, feed.findViewById(R.id.noData).getVisibility());
	}

	/**
	 * Returns the URL last loaded by the web view in the tab at position tab; webViewId is a
	 * parameter because one tab's fragment uses its own web view id.
	 */
	private static String loadedUrl(NewsTabController tabs, int tab, int webViewId) {
		FragmentTabHost host = (FragmentTabHost) tabs.findViewById(android.R.id.tabhost);
		host.setCurrentTab(tab);
		// Switching tabs only schedules the fragment change, so the main looper is idled and
		// pending transactions are run; otherwise the current tag's fragment may not be attached
		// yet or may have no view.
		AppTestRule.idle();
		tabs.getSupportFragmentManager().executePendingTransactions();
		WebView web = (WebView) tabs.getSupportFragmentManager()
				.findFragmentByTag(host.getCurrentTabTag()).getView().findViewById(webViewId);
		// The shadow only records loadUrl calls, so no page is actually fetched.
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Leaving a tab or the screen closes that tab's loading dialog. */
	@Test
	public void oneTabPerLinkEachLoadingItsPage() {
		// All four links are given, so all four tabs exist at positions 0 to 3 in the order
		// checked below.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), NewsTabController.class)
				.putExtra("facebookurl", "https://facebook.example/dealer")
				.putExtra("twitter_url", "https://twitter.example/dealer")
				.putExtra("instagram_url", "https://instagram.example/dealer")
				.putExtra("yt_url", "https://youtube.example/dealer");
		ActivityController<NewsTabController> controller = Robolectric.buildActivity(NewsTabController.class, start).setup();
		NewsTabController tabs = controller.get();
		assertEquals("https://facebook.example/dealer", loadedUrl(tabs, 0, R.id.webview));
		assertEquals("https://twitter.example/dealer", loadedUrl(tabs, 1, R.id.webview));
		assertEquals("https://instagram.example/dealer", loadedUrl(tabs, 2, R.id.webview));
		// The fourth tab's page is compared with the youtube_url string resource, not with the
		// yt_url extra.
		assertEquals(tabs.getString(R.string.youtube_url), loadedUrl(tabs, 3, R.id.youtube_webview));
		// The title follows the tab that was selected last.
		assertEquals("Youtube", text(tabs, R.id.title));
		// Running the rest of the lifecycle lets the loop below check that no loading dialog shown
		// by any tab is left showing.
		controller.pause().stop().destroy();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());

		// A second screen with a single link shows that tabs are created only for the links
		// present, so that tab takes position 0.
		start = new Intent(RuntimeEnvironment.getApplication(), NewsTabController.class)
				.putExtra("twitter_url", "https://twitter.example/dealer");
		tabs = Robolectric.buildActivity(NewsTabController.class, start).setup().get();
		ShadowTabHost onlyTwitter = shadowOf((FragmentTabHost) tabs.findViewById(android.R.id.tabhost));
		assertNotNull(onlyTwitter.getSpecByTag("Twitter"));
		assertNull(onlyTwitter.getSpecByTag("Facebook"));
		assertEquals("https://twitter.example/dealer", loadedUrl(tabs, 0, R.id.webview));
	}
}
