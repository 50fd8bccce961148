/*
 * Exercises the inventory screens under Robolectric against the dealer-service stub: the make tabs
 * and their web view, the search spinners fed by service calls, the car list with its type filter,
 * the details screen with its actions, and the image viewer. setUp loads the inventory array from
 * stubs/dealer-data.json and gives its first car two photo URLs on the stub's base, so the list
 * and the details have images to reference. Screens are built straight from intents carrying car
 * JSON as a string, the same shape the list passes to the details. Requests are checked afterwards
 * through DealerServiceStub.received and last, usually after await has polled for the background
 * reply.
 */
package com.inventory;

import static com.AppTestRule.answer;
import static com.AppTestRule.await;
import static com.AppTestRule.last;
import static com.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.AppTestRule;
import com.database.DatabaseHelper;
import com.dorverex.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.support.DealerInfoLoader;
import com.support.GetInfoTask;
import com.tools.MyWebView;
import com.velverex.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import stubs.DealerServiceStub;

/** The inventory screens against the dealer-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

	/**
	 * Supplies the stub's base address, read in setUp, and the shared helpers.
	 */
	@Rule
	public final AppTestRule stub = new AppTestRule();
	/**
	 * The stub's base URL for this test, used to build the photo addresses the screens should
	 * reference.
	 */
	private String base;
	/**
	 * This test's own copy of the inventory array, so a test can change a car, such as its list
	 * price, without touching the file.
	 */
	private JSONArray inventory;

	@Before
	public void setUp() throws Exception {
		// Set before any activity is built; tearDown clears it so other test classes keep the
		// default.
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selection events as Android fires them
		base = stub.base;
		inventory = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/dealer-data.json")), "UTF-8"))
				.getJSONArray("inventory");
		// C1001 gets two photos (served by nothing; the loaders keep their placeholders).
		inventory.getJSONObject(0).put("imageaddresses", new JSONArray()
				.put(new JSONObject().put("imageURL", base + "/photos/C1001-1.jpg"))
				.put(new JSONObject().put("imageURL", base + "/photos/C1001-2.jpg")));
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * True when any request the stub got for the method has the field equal to value. Unlike last,
	 * it searches all requests, which matters when later requests of the same method arrive after
	 * the one being checked.
	 */
	private static boolean got(String method, String key, String value) {
		for (Map<String, Object> request : DealerServiceStub.received(method))
			if (value.equals(request.get(key)))
				return true;
		return false;
	}

	/**
	 * Starts the details screen the way the list does: the whole car JSON in data, plus stockNo,
	 * year and make taken from it.
	 */
	private InventoryCarDetails details(JSONObject car) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryCarDetails.class)
				.putExtra("data", car.toString()).putExtra("stockNo", car.getString("stock_number"))
				.putExtra("year", car.getString("year")).putExtra("make", car.getString("c_make"));
		return Robolectric.buildActivity(InventoryCarDetails.class, intent).setup().get();
	}

	/** Main's Chevrolet entry shows New and Used tabs on the make's site; back walks the page history. */
	@Test
	@Config(shadows = AppTestRule.LayoutTabActivity.class)
	public void inventoryByMakeShowsNewAndUsedSitesAndBackWalksHistory() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryListTab.class)
				.putExtra("chevy_make", "https://www.dealer-one.example");
		// Given only the chevy_make site, the tab screen builds a New and a Used tab whose intents
		// carry that site with /new/ and /used/ appended.
		InventoryListTab tab = Robolectric.buildActivity(InventoryListTab.class, intent).setup().get();
		TabHost host = tab.getTabHost();
		// getSpecByTag finds each tab by its label string; the content is the intent the tab would
		// start.
		Intent newTab = shadowOf(shadowOf(host).getSpecByTag(tab.getString(R.string.new_txt))).getContentAsIntent();
		Intent usedTab = shadowOf(shadowOf(host).getSpecByTag(tab.getString(R.string.used))).getContentAsIntent();
		assertEquals("https://www.dealer-one.example/new/", newTab.getStringExtra("website"));
		assertEquals("https://www.dealer-one.example/used/", usedTab.getStringExtra("website"));

		// Each tab's content is MyWebView started with the tab's intent (Robolectric runs no tab children itself).
		MyWebView page = Robolectric.buildActivity(MyWebView.class, usedTab).setup().get();
		// Read from MyWebView's static field, so it is the view of the page just built.
		WebView used = MyWebView.webView;
		assertEquals("https://www.dealer-one.example/used/", shadowOf(used).getLastLoadedUrl());
		// The header is hidden on a page opened from a tab.
		assertEquals(View.GONE, page.findViewById(R.id.header).getVisibility());

		// A link handed to the client is loaded in the same view, so it becomes the last loaded
		// URL.
		shadowOf(used).getWebViewClient().shouldOverrideUrlLoading(used, "https://www.dealer-one.example/used/car-1/");
		assertEquals("https://www.dealer-one.example/used/car-1/", shadowOf(used).getLastLoadedUrl());
		// The shadow keeps no history, so the test sets canGoBack itself.
		shadowOf(used).setCanGoBack(true);
		// Robolectric's WebView takes no focus (its requestFocus does nothing); give it the focus a touch would.
		ReflectionHelpers.callInstanceMethod(View.class, used, "handleFocusGainInternal",
				ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
		// With history, back on the tab screen goes back once in the focused web view and the
		// activity stays open; without history, back finishes it.
		tab.onBackPressed();
		assertEquals(1, shadowOf(used).getGoBackInvocations());
		assertFalse(tab.isFinishing());
		shadowOf(used).setCanGoBack(false);
		tab.onBackPressed();
		assertTrue(tab.isFinishing());
	}

	/** The search screen's lists come from the service; Search opens the filtered list; Clear resets. */
	@Test
	@Config(shadows = AppTestRule.LayoutTabActivity.class)
	public void searchFillsFiltersFromServiceAndOpensFilteredInventory() throws Exception {
		// Building the search screen sends one GetCMake and one GetALLYears, and the spinners fill
		// from the replies.
		InventorySearch search = Robolectric.buildActivity(InventorySearch.class).setup().get();
		Spinner make = search.findViewById(R.id.make), model = search.findViewById(R.id.model),
				year = search.findViewById(R.id.year);
		// Three makes (All plus two) and four years (All plus three) once both replies are in.
		await(() -> make.getCount() == 3 && year.getCount() == 4);
		assertEquals(1, DealerServiceStub.received("GetCMake").size());
		assertEquals(1, DealerServiceStub.received("GetALLYears").size());

		// A raw ACTION_DOWN on the model spinner before any make is chosen must show
		// select_make_to_search.
		model.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(search.getString(R.string.select_make_to_search), ShadowToast.getTextOfLatestToast());

		make.setSelection(2); // All, Cadillac, Chevrolet
		// Choosing Chevrolet asks for its models and, with the model still All and sent as %, for
		// its years; got is used because several GetYears requests arrive.
		await(() -> model.getCount() == 3 && got("GetYears", "cMake", "Chevrolet") && year.getCount() == 3);
		assertEquals("Chevrolet", last("GetSModel").get("cMake"));
		assertEquals("%", last("GetYears").get("sModel"));
		model.setSelection(1); // All, Equinox, Malibu
		// Choosing Equinox asks for years again with that model, leaving All plus one year.
		await(() -> got("GetYears", "sModel", "Equinox") && year.getCount() == 2);
		year.setSelection(1);
		// Lets the year selection's events run before Search reads the spinners.
		AppTestRule.idle();

		search.findViewById(R.id.searchBtn).performClick();
		// The list is opened for a result, and its intent carries the three choices.
		Intent list = shadowOf(search).getNextStartedActivityForResult().intent;
		assertEquals("Chevrolet", list.getStringExtra("make"));
		assertEquals("Equinox", list.getStringExtra("model"));
		assertEquals("2023", list.getStringExtra("year"));
		// Feeding that intent to the tab screen shows the choices turned into query parameters on
		// the New tab's site.
		InventoryListTab tab = Robolectric.buildActivity(InventoryListTab.class, list).setup().get();
		assertEquals("http://www.autodealer.example/new-inventory/index.htm?make=Chevrolet&model=Equinox&year=2023",
				shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tab.getString(R.string.new_txt))).getContentAsIntent()
						.getStringExtra("website"));

		// Clear reloads the makes, hence the second GetCMake, and puts the make back at All.
		search.findViewById(R.id.clearBtn).performClick();
		await(() -> DealerServiceStub.received("GetCMake").size() == 2 && make.getCount() == 3);
		assertEquals(0, make.getSelectedItemPosition());
		search.findViewById(R.id.searchBtn).performClick();
		// With every spinner at All, Search passes all=true instead of filters.
		assertTrue(shadowOf(search).getNextStartedActivityForResult().intent.getBooleanExtra("all", false));
	}

	/** After the make goes back to All, a year chosen and set back to All is searched no more. */
	@Test
	public void yearBackToAllAfterMakeResetIsNotSearched() throws Exception {
		InventorySearch search = Robolectric.buildActivity(InventorySearch.class).setup().get();
		Spinner make = search.findViewById(R.id.make), year = search.findViewById(R.id.year);
		await(() -> make.getCount() == 3 && year.getCount() == 4);
		// Chevrolet first, which narrows the years to All plus two.
		make.setSelection(2);
		await(() -> year.getCount() == 3);
		// A touch on the make spinner comes before the reset to All, as it would on a device.
		make.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		make.setSelection(0);
		// Make at All reloads every year through a second GetALLYears.
		await(() -> DealerServiceStub.received("GetALLYears").size() == 2 && year.getCount() == 4);
		// A year is chosen and set back to All, with idle after each change so both selection
		// events run; Search must then send all rather than the earlier year.
		year.setSelection(1);
		AppTestRule.idle();
		year.setSelection(0);
		AppTestRule.idle();
		search.findViewById(R.id.searchBtn).performClick();
		assertTrue(shadowOf(search).getNextStartedActivityForResult().intent.getBooleanExtra("all", false));
	}

	/** Rows show name, model, price and the first photo through Universal Image Loader; a tap opens the details. */
	@Test
	public void carListShowsRowsAndOpensDetails() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryList.class)
				.putExtra("type", 1).putExtra("data", inventory.toString());
		InventoryList list = Robolectric.buildActivity(InventoryList.class, intent).setup().get();
		ListView cars = list.findViewById(R.id.carList);
		// Row 0 is built straight from the adapter rather than from the laid-out list.
		View row = cars.getAdapter().getView(0, null, cars);
		assertEquals("2023 Chevrolet Equinox", text(row, R.id.carName));
		assertEquals("LT AWD", text(row, R.id.carModel));
		// The row shows the price with a dollar sign and no grouping, unlike the details screen,
		// which shows $32,995 for the same car.
		assertEquals("$32995", text(row, R.id.carPrice));
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((android.widget.ImageView) row.findViewById(R.id.carImage))
				.startsWith(base + "/photos/C1001-1.jpg_")); // UIL's key: the first photo's URL and the view size

		// Tapping row 1 opens the details for C1002, with that car's full JSON.
		shadowOf(cars).performItemClick(1);
		Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(InventoryCarDetails.class.getName(), next.getComponent().getClassName());
		assertEquals("C1002", next.getStringExtra("stockNo"));
		assertEquals("Malibu", new JSONObject(next.getStringExtra("data")).getString("s_model"));
	}

	/** Rule: type 1 keeps every car, 2 only New/N stock, 3 only Used/U stock. */
	@Test
	public void carListFiltersByType() {
		// Indexed by type, so index 0 is unused: the data holds 3 cars, 1 of them New/N and 2
		// Used/U.
		int[] expected = { 0, 3, 1, 2 };
		for (int type = 1; type <= 3; type++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryList.class)
					.putExtra("type", type).putExtra("data", inventory.toString());
			InventoryList list = Robolectric.buildActivity(InventoryList.class, intent).setup().get();
			assertEquals("type " + type, expected[type], ((ListView) list.findViewById(R.id.carList)).getAdapter().getCount());
			if (type == 3) {
				// Under Used, row 1 is D2001, so positions follow the filtered list, not the full
				// array.
				shadowOf((ListView) list.findViewById(R.id.carList)).performItemClick(1);
				assertEquals("D2001", shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("stockNo"));
			}
		}
	}

	/** Details from the service, photo flipping, call seller, request info, test drive and zoom. */
	@Test
	public void carDetailsFillsFromServiceAndOffersActions() throws Exception {
		// Runs the dealer sync first so the sales number the call button dials is already in the
		// database.
		GetInfoTask info = new GetInfoTask(Robolectric.buildActivity(Activity.class).setup().get(),
				json -> new DealerInfoLoader().loadDealerInfo(json), false);
		info.execute();
		await(() -> "905-555-0102".equals(DatabaseHelper.getDealerValue("sales_no")));
		// A full stored profile lets request info and the test drive send instead of prompting.
		AppTestRule.signIn("user_id", "42", "fname", "Pat", "lname", "Doe", "phone", "9055550199", "email", "pat@example.com");
		InventoryCarDetails car = details(inventory.getJSONObject(0));
		// The trim comes from GetInventoryByStockValue, so its arrival marks the details as
		// loaded.
		await(() -> text(car, R.id.trim).equals("LT"));
		assertEquals("C1001", last("GetInventoryByStockValue").get("StockNo"));
		// Six detail fields joined into one string, so a single check covers them all.
		assertEquals("Jet Black|AWD|1.5L Turbo|Automatic|4|SUV", String.join("|", text(car, R.id.interior_color),
				text(car, R.id.drive), text(car, R.id.enginesize), text(car, R.id.transmission), text(car, R.id.door),
				text(car, R.id.body)));
		assertEquals("Heated seats, remote start, 8-inch touch screen.", text(car, R.id.details));
		assertEquals("$32,995", text(car, R.id.price));
		assertEquals("2023 Chevrolet Equinox", text(car, R.id.title));

		ViewFlipper flipper = car.findViewById(R.id.flipper);
		// The right arrow moves to the second of setUp's two photos, and the left arrow returns to
		// the first.
		car.findViewById(R.id.rightArrow).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		car.findViewById(R.id.leftArrow).performClick();
		assertEquals(0, flipper.getDisplayedChild());

		TelephonyManager phone = (TelephonyManager) car.getSystemService(Context.TELEPHONY_SERVICE);
		// With the SIM ready, call seller starts ACTION_CALL on the synced sales number.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		car.findViewById(R.id.callSeller).performClick();
		Intent call = shadowOf(car).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:905-555-0102", call.getDataString());

		car.findViewById(R.id.requestInfo).performClick();
		// The stub keeps each request info it stores, so one stored entry marks the send as done.
		await(() -> DealerServiceStub.stored("requests").size() == 1);
		Map<String, Object> request = last("SubmitRequestInfo");
		assertEquals("Pat|Doe|9055550199|pat@example.com|C1001|Equinox", String.join("|", (String) request.get("firstName"),
				(String) request.get("lastName"), (String) request.get("phoneNumber"), (String) request.get("email"),
				(String) request.get("stockNo"), (String) request.get("SModel")));
		// A thank-you dialog confirms the request.
		assertEquals(car.getString(R.string.thankyou_requestinfo),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		car.findViewById(R.id.scheduleInfo).performClick();
		await(() -> DealerServiceStub.stored("testDrives").size() == 1);
		Map<String, Object> drive = last("SumbitInventoryTestDrive");
		assertEquals("42|C1001|Chevrolet|2023", String.join("|", (String) drive.get("userId"),
				(String) drive.get("StockNo"), (String) drive.get("cMake"), (String) drive.get("year")));

		// Zoom opens the viewer for a result, with the first photo and the car's title.
		car.findViewById(R.id.zoom).performClick();
		Intent zoom = shadowOf(car).getNextStartedActivityForResult().intent;
		assertEquals(ImageViewer.class.getName(), zoom.getComponent().getClassName());
		assertEquals(base + "/photos/C1001-1.jpg", zoom.getStringExtra("image"));
		assertEquals("2023 Chevrolet Equinox", zoom.getStringExtra("title"));
	}

	/** Rule: prices and mileage are grouped by thousands with the fraction kept; commas in the data are dropped first.
	 *  A title of 25 characters or more takes the inv_title_text size. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void detailsFormatPriceAndMileage() throws Exception {
		// Car 1 with list 1234567.5: the whole part is grouped as 1,234,567 and the fraction .5
		// kept, giving $1,234,567.5.
		JSONObject car = inventory.getJSONObject(1).put("list", "1234567.5");
		InventoryCarDetails details = details(car);
		assertEquals("$1,234,567.5", text(details, R.id.price));
		// The mileage appears grouped as 48,200 after the mileage label.
		assertEquals(details.getString(R.string.mileage_inv) + " : 48,200", text(details, R.id.mileage));
		// A trailing dot is kept, so 21995. becomes $21,995.; the longer model name brings the
		// title to the 25-character rule.
		details = details(inventory.getJSONObject(2).put("list", "21995.").put("s_model", "XT5 Premium Luxury"));
		assertEquals("$21,995.", text(details, R.id.price));
		// The xhdpi qualifier pins the density, so the dimension and the text size compare in
		// pixels within 0.01.
		assertEquals(details.getResources().getDimension(R.dimen.inv_title_text),
				((TextView) details.findViewById(R.id.title)).getTextSize(), 0.01);
	}

	/** Without the car's data no test drive is sent, and none is confirmed. */
	@Test
	public void testDriveWithoutCarDataIsNotConfirmed() {
		AppTestRule.prefs().edit().putString("user_id", "42").commit();
		// Only stockNo is passed, with no car JSON in data.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryCarDetails.class).putExtra("stockNo", "C1001");
		Robolectric.buildActivity(InventoryCarDetails.class, intent).setup().get().findViewById(R.id.scheduleInfo).performClick();
		// No confirmation dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Rule: without a stored profile, request info (and the test drive) prompt for the profile instead of sending. */
	@Test
	public void requestInfoWithoutProfilePromptsForIt() throws Exception {
		// No profile is stored, so request info shows dont_user_profile.
		InventoryCarDetails car = details(inventory.getJSONObject(0));
		car.findViewById(R.id.requestInfo).performClick();
		assertEquals(car.getString(R.string.dont_user_profile),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Yes opens UserProfile for a result with request code 102 and view set to inventory.
		org.robolectric.shadows.ShadowActivity.IntentForResult profile = shadowOf(car).getNextStartedActivityForResult();
		assertEquals(UserProfile.class.getName(), profile.intent.getComponent().getClassName());
		assertEquals(102, profile.requestCode);
		assertEquals("inventory", profile.intent.getStringExtra("view"));

		// The test drive prompts in the same way.
		car.findViewById(R.id.scheduleInfo).performClick();
		assertEquals(car.getString(R.string.dont_user_profile),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Lets any queued work run before the check that neither request was sent.
		AppTestRule.idle();
		assertTrue(DealerServiceStub.received("SubmitRequestInfo").isEmpty());
		assertTrue(DealerServiceStub.received("SumbitInventoryTestDrive").isEmpty());
	}

	/** The viewer shows the given image under its title; Home answers OK so the screens below close. */
	@Test
	public void imageViewerShowsTitleAndHomeReturnsOk() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class)
				.putExtra("image", base + "/photos/C1001-1.jpg").putExtra("title", "2023 Chevrolet Equinox");
		// The photo is not served, so the image view still holds the inventory_detail drawable
		// when checked.
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		assertEquals("2023 Chevrolet Equinox", text(viewer, R.id.title));
		assertEquals(R.drawable.inventory_detail,
				shadowOf(((android.widget.ImageView) viewer.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		// Home both sets RESULT_OK and finishes the viewer.
		viewer.findViewById(R.id.home).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertTrue(viewer.isFinishing());
	}
}
