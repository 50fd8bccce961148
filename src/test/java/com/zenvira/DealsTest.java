package com.zenvira;

import static com.AppTestRule.answer;
import static com.AppTestRule.await;
import static com.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.AppTestRule;
import com.PermissionHelper;
import com.dorverex.R;
import com.velverex.MyVehicleQuote;
import com.velverex.UserProfile;
import com.velverex.VehicleProfileForm;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DealerServiceStub;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	@Rule
	public final AppTestRule stub = new AppTestRule();

	@Test
	public void categoriesWithCountsOpenTheirDealsAndAnEmptyOneToasts() throws Exception {
		Deals deals = Robolectric.buildActivity(Deals.class).setup().get();
		final LinearLayout rows = (LinearLayout) deals.findViewById(R.id.deals);
		// The rows appear only after the category reply, so the checks wait until there is one row
		// for each category in the stub's data.
		await(() -> rows.getChildCount() == 3);
		assertEquals("1001", DealerServiceStub.received("GetAllDealCategories").get(0).get("dealerId"));
		assertEquals("New vehicles", text(rows.getChildAt(0), R.id.dealsText));
		// The value is the count the stub works out from its deals for each category, so the third
		// category, which has none, shows 0.
		assertEquals("2", text(rows.getChildAt(0), R.id.dealsValue));
		assertEquals("0", text(rows.getChildAt(2), R.id.dealsValue));

		// Tapping a category with a count of zero only shows a toast with the lower-cased name and
		// queues no Intent.
		rows.getChildAt(2).performClick();
		assertEquals("There are no deals in parts", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(deals).getNextStartedActivity());

		rows.getChildAt(0).performClick();
		Intent next = shadowOf(deals).getNextStartedActivity();
		assertEquals(DealList.class.getName(), next.getComponent().getClassName());
		// The category id travels as the int extra type, and its lower-cased name travels as name.
		assertEquals(1, next.getIntExtra("type", 0));
		assertEquals("new vehicles", next.getStringExtra("name"));
	}

	@Test
	public void myQuoteAsksForAProfileThenAVehicleThenOpensTheQuote() throws Exception {
		Deals deals = Robolectric.buildActivity(Deals.class).setup().get();
		View quote = deals.findViewById(R.id.my_quote);

		quote.performClick();
		// With no user_id stored, answering the prompt with the positive button leads to
		// UserProfile.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(UserProfile.class.getName(), shadowOf(deals).getNextStartedActivity().getComponent().getClassName());

		AppTestRule.prefs().edit().putString("user_id", "7").putString("userf_name", "Ann").commit();
		quote.performClick();
		// Once user_id and a first name are stored, the prompt greets the user by name and then
		// asks for a vehicle.
		assertEquals("Hi Ann!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(VehicleProfileForm.class.getName(), shadowOf(deals).getNextStartedActivity().getComponent().getClassName());

		AppTestRule.saveVehicle("make", "Chevrolet");
		// With a vehicle saved, no dialog is answered and the tap opens MyVehicleQuote directly.
		quote.performClick();
		assertEquals(MyVehicleQuote.class.getName(), shadowOf(deals).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dealListShowsTheCategoryAndATapOpensDealInfoAndPostsTheView() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DealList.class)
				.putExtra("type", 1).putExtra("name", "new vehicles");
		DealList list = Robolectric.buildActivity(DealList.class, start).setup().get();
		final LinearLayout rows = (LinearLayout) list.findViewById(R.id.dealList);
		await(() -> rows.getChildCount() == 2);
		assertEquals("New vehicles Deals", text(list, R.id.title));
		// The stub's JSON reader turns whole numbers into Long, so the int extra 1 is checked as
		// 1L.
		assertEquals(1L, DealerServiceStub.received("GetDealsByCategory").get(0).get("categoryId"));
		assertEquals("0% financing on 2023 Equinox", text(rows.getChildAt(0), R.id.dealsText));

		rows.getChildAt(0).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(DealInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("11", next.getStringExtra("dealId"));
		final Context app = RuntimeEnvironment.getApplication();
		// Waiting for the saved pushviewedcustomerid makes sure the view reply has arrived before
		// the recorded request is read.
		await(() -> !PermissionHelper.getString(app, "pushviewedcustomerid", "").isEmpty());
		Map<String, Object> view = DealerServiceStub.received("dealViewedCustomers").get(0);
		assertEquals(11L, view.get("dealid"));
		assertEquals("2", view.get("viewedFrom"));
		// The preference must hold the id that the stub stored, and iterator().next() assumes this
		// view is the only one stored.
		assertEquals(PermissionHelper.getString(app, "pushviewedcustomerid", ""),
				DealerServiceStub.stored("views").keySet().iterator().next());
	}

	@Test
	public void longDealNamesAreCutTo45CharactersFromFifty() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DealList.class).putExtra("name", "parts");
		DealList list = Robolectric.buildActivity(DealList.class, start).setup().get();
		String fortyNine = "0123456789012345678901234567890123456789012345678";
		// The reply is passed to onResponse directly. A 49-character name stays whole, while the
		// 50-character one becomes its first 45 characters plus " ...".
		list.onResponse("{\"resultCode\":\"0\",\"deals\":[{\"id\":1,\"name\":\"" + fortyNine + "\"},"
				+ "{\"id\":2,\"name\":\"" + fortyNine + "9\"}]}");
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.dealList);
		assertEquals(fortyNine, text(rows.getChildAt(0), R.id.dealsText));
		assertEquals(fortyNine.substring(0, 45) + " ...", text(rows.getChildAt(1), R.id.dealsText));
	}

	@Test
	public void dealInfoShowsTheDealAndHomeReturnsOk() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DealInfo.class).putExtra("dealId", "21");
		DealInfo info = Robolectric.buildActivity(DealInfo.class, start).setup().get();
		final TextView name = (TextView) info.findViewById(R.id.dealName);
		await(() -> name.length() > 0);
		assertEquals("21", DealerServiceStub.received("GetDealDetails").get(0).get("dealId"));
		assertEquals("Oil change $39.95", name.getText().toString());
		assertTrue(text(info, R.id.dealDescription).startsWith("Synthetic-blend"));
		assertEquals("Valid Till: 2030-06-30", text(info, R.id.dealValidTo));

		info.findViewById(R.id.home).performClick();
		// Pressing Home finishes DealInfo with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertTrue(info.isFinishing());
	}
}
