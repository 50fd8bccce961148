/*
 * Shows one inventory vehicle: a swipeable image gallery, a general panel filled from the "data"
 * JSON extra, and a detail panel filled later from a GetInventoryByStockValue web-service reply
 * sent for the "stockNo" extra. initViews runs once from onCreate. It binds the views, sends that
 * request, and fills the gallery and general fields. onResponse hands any non-empty reply to
 * populateDetails. Taps reach onClick, and flings arrive through the GestureDetector fed by
 * onTouchEvent. Both paths move the gallery through showNextImage and showPreviousImage, which
 * keep currentImageIndex and the arrow visibility in step with the ViewFlipper. The request-info
 * and test-drive buttons read the saved "user_id" and post requests through WebServiceTask.
 */
package com.inventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.velverex.UserProfile;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.ImageLoader;
import com.support.NumberFormatter;
import com.support.WebServiceTask;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryCarDetails extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener,
		WebServiceTask.ResponseListener {

	private Button backButton, homeButton;

	private SQLiteDatabase database;
	private TextView stockIdView, vinView, mileageView, priceView, titleView,
			detailsView, driveView, engineSizeView, transmissionView, doorsView,
			bodyTypeView, colorView, interiorColorView, trimView;
	private DealershipApplication app;
	private SharedPreferences prefs;
	private String userId, bodyType, details, drive, engineSize, transmission,
			doors, trim, interiorColor;

	private DatabaseHelper userDao;
	private Cursor userCursor;
	/**
	 * Both panel states are static ints, so they start at 0 and are shared by every instance of
	 * this screen. They also outlive a single activity. A value of 0 means the next tap expands
	 * the panel and 1 means it collapses it.
	 */
	private static int generalPanelState;
	private static int detailPanelState;

	private Button generalUpButton, generalDownButton, detailUpButton,
			detailDownButton;

	private GestureDetector gestureDetector;
	private ViewFlipper imageFlipper;
	private Intent intent;

	private RelativeLayout headerLayout, generalLayout, detailsLayout;
	private LinearLayout generalInfoLayout, detailInfoLayout, callSellerLayout;

	private Button callSellerButton, requestInfoButton, scheduleButton;
	private CrashHandler crashHandler;
	private ImageLoader imageLoader;
	private String salesNumber, dataJson, imageAddresses, currentImageUrl,
			screenName, stockNo;
	private ImageView leftArrowView, rightArrowView, zoomView;
	/**
	 * When the image JSON has entries, each entry adds exactly one flipper child, so
	 * currentImageIndex in the range 0 to imageCount-1 matches the shown child. With zero entries
	 * a single placeholder child is added while imageCount stays 0.
	 */
	private int imageCount = 0, currentImageIndex = 0;
	private JSONObject vehicleJson;
	private NumberFormatter priceFormatter;
	private JSONArray imageArray;

	/**
	 * Must run after setContentView, because every findViewById here depends on the inflated
	 * inventory_car_details layout.
	 */
	private void initViews() {

		screenName = getResources().getString(R.string.inventory_details_screen);
		DealershipApplication.onScreenTracked(screenName);
		imageAddresses = "";
		app = (DealershipApplication) getApplicationContext();
		imageLoader = new ImageLoader(getApplicationContext());
		priceFormatter = new NumberFormatter();

		crashHandler = new CrashHandler(this);
		// Replaces the process-wide default handler, so uncaught exceptions on any thread go to
		// this CrashHandler from now on.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		database = DealershipApplication.getDatabase(this);
		userDao = DealershipApplication.getDbHelper(this);

		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
		generalUpButton = (Button) findViewById(R.id.general_image_up);
		generalUpButton.setBackgroundResource(R.drawable.uparrow);
		generalDownButton = (Button) findViewById(R.id.general_image_down);
		generalDownButton.setBackgroundResource(R.drawable.downarrow);
		generalDownButton.setVisibility(View.VISIBLE);
		detailUpButton = (Button) findViewById(R.id.detail_image_up);
		detailUpButton.setBackgroundResource(R.drawable.uparrow);
		detailDownButton = (Button) findViewById(R.id.detail_image_down);
		detailDownButton.setBackgroundResource(R.drawable.downarrow);
		detailDownButton.setVisibility(View.VISIBLE);

		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		trimView = (TextView) findViewById(R.id.trim);
		interiorColorView = (TextView) findViewById(R.id.interior_color);
		driveView = (TextView) findViewById(R.id.drive);
		engineSizeView = (TextView) findViewById(R.id.enginesize);
		transmissionView = (TextView) findViewById(R.id.transmission);
		doorsView = (TextView) findViewById(R.id.door);
		bodyTypeView = (TextView) findViewById(R.id.body);
		detailsView = (TextView) findViewById(R.id.details);
		generalInfoLayout = (LinearLayout) findViewById(R.id.general_info);
		detailInfoLayout = (LinearLayout) findViewById(R.id.detail_info);
		scheduleButton = (Button) findViewById(R.id.scheduleInfo);
		scheduleButton.setOnClickListener(this);

		intent = getIntent();
		generalLayout = (RelativeLayout) findViewById(R.id.general_layout);
		detailsLayout = (RelativeLayout) findViewById(R.id.details_layout);
		callSellerLayout = (LinearLayout) findViewById(R.id.call_seller_view);
		generalUpButton.setOnClickListener(this);
		generalDownButton.setOnClickListener(this);
		generalLayout.setOnClickListener(this);
		detailsLayout.setOnClickListener(this);
		detailDownButton.setOnClickListener(this);
		detailUpButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		headerLayout.setBackgroundResource(R.drawable.top_bg_inv);
		app.applyFontToTextViews(new TextView[] { titleView });

		prefs = getSharedPreferences("com.dealership", MODE_PRIVATE);
		userId = prefs.getString("user_id", null);
		// Constructed with this activity as the listener, so onFling below receives the gestures
		// that onTouchEvent forwards.
		gestureDetector = new GestureDetector(this);
		imageFlipper = (ViewFlipper) findViewById(R.id.flipper);
		imageFlipper.setDrawingCacheEnabled(true);
		imageFlipper.setDrawingCacheQuality(ViewFlipper.DRAWING_CACHE_QUALITY_AUTO);

		priceView = (TextView) findViewById(R.id.price);
		colorView = (TextView) findViewById(R.id.color);
		mileageView = (TextView) findViewById(R.id.mileage);
		stockIdView = (TextView) findViewById(R.id.stockId);
		vinView = (TextView) findViewById(R.id.vin);
		callSellerButton = (Button) findViewById(R.id.callSeller);
		requestInfoButton = (Button) findViewById(R.id.requestInfo);
		leftArrowView = (ImageView) findViewById(R.id.leftArrow);
		rightArrowView = (ImageView) findViewById(R.id.rightArrow);
		zoomView = (ImageView) findViewById(R.id.zoom);
		leftArrowView.setVisibility(View.GONE);

		// The stock lookup is sent before the "data" extra is parsed. Its reply fills only the
		// detail panel, through onResponse and populateDetails, so ordering against the code below
		// does not matter.
		JSONObject requestObject = new JSONObject();
		stockNo = intent.getStringExtra("stockNo");

		try {
			requestObject.put("webservice", "GetInventoryByStockValue");
			requestObject.put("StockNo", stockNo);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This activity is passed as the ResponseListener, which is how the reply reaches
		// onResponse.
		WebServiceTask task = new WebServiceTask(this, this);
		task.execute(requestObject.toString());

		// Without the "data" extra, vehicleJson and imageArray stay null and the general fields
		// keep their layout defaults. A JSONException at any step stops the remaining fields from
		// being set.
		if (intent.hasExtra("data")) {
			dataJson = intent.getStringExtra("data");
			try {
				vehicleJson = new JSONObject(dataJson);
				imageAddresses = vehicleJson.getString("imageaddresses");
				imageArray = new JSONArray(imageAddresses);
				imageCount = imageArray.length();
				if (imageCount == 0) {
					currentImageUrl = "android.resource://"
							+ getPackageName() + "/drawable/"
							+ "inventory_detail.png";
					imageFlipper.addView(createImageView(currentImageUrl));
					rightArrowView.setVisibility(View.GONE);

				} else {
					for (int i = 0; i < imageArray.length(); i++) {
						JSONObject json = new JSONObject(imageArray.getString(i));
						currentImageUrl = json.getString("imageURL");

						// Each entry is itself a JSON string holding "imageURL". A missing URL or
						// the literal text "null" gets the placeholder, so the child count still
						// equals imageCount.
						if (currentImageUrl != null) {
							if (!currentImageUrl.equalsIgnoreCase("null")) {
								imageFlipper.addView(createImageView(currentImageUrl));
							} else {
								currentImageUrl = "android.resource://"
										+ getPackageName() + "/drawable/"
										+ "inventory_detail.png";
								imageFlipper.addView(createImageView(currentImageUrl));
								rightArrowView.setVisibility(View.GONE);
							}
						} else {
							currentImageUrl = "android.resource://"
									+ getPackageName() + "/drawable/"
									+ "inventory_detail.png";
							imageFlipper.addView(createImageView(currentImageUrl));
							rightArrowView.setVisibility(View.GONE);
						}
					}
				}
				// With a single image, showNextImage could never move, so the right arrow is
				// hidden up front.
				if (imageCount == 1) {
					rightArrowView.setVisibility(View.GONE);
				}
				if (vehicleJson.getString("list") != null) {

					// Commas are stripped before formatting, so a list value of "12,500 " reaches
					// formatNumber as "12500". Mileage below goes through the same path.
					priceView.setText("$"
							+ priceFormatter.formatNumber(vehicleJson.getString(
									"list").replace(",", "").trim()));
				}
				mileageView.setText(getResources().getString(
						R.string.mileage_inv)
						+ " : "
						+ priceFormatter.formatNumber(vehicleJson
								.getString("miles").replace(",", "").trim()));
				stockIdView.setText(getResources().getString(R.string.stock_id)
						+ " : " + vehicleJson.getString("stock_number"));
				colorView.setText(getResources().getString(R.string.color)
						+ " : " + vehicleJson.getString("color"));
				vinView.setText(getResources().getString(R.string.vin_inv)
						+ " : " + vehicleJson.getString("vin"));
				String title = vehicleJson.getString("year") + " "
						+ vehicleJson.getString("c_make") + " "
						+ vehicleJson.getString("s_model");
				// Titles of 25 or more characters, such as "2015 Example Make Example Model",
				// switch to the inv_title_text dimension, applied in raw pixels. The text itself
				// is set again just below for every length.
				if (title.length() >= 25) {
					titleView.setText(title);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
							R.dimen.inv_title_text));
				}
				titleView.setText(vehicleJson.getString("year") + " "
						+ vehicleJson.getString("c_make") + " "
						+ vehicleJson.getString("s_model"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// Displays call seller button
		salesNumber = DatabaseHelper.getDealerValue("sales_no");

		// The call-seller row appears only when the dealer's sales_no is non-null, non-empty and
		// not the literal "null". That same value is later dialed by the callSeller case.
		if (salesNumber == null || TextUtils.isEmpty(salesNumber)
				|| salesNumber.equalsIgnoreCase("null")) {
			callSellerLayout.setVisibility(View.GONE);

		} else {
			callSellerLayout.setVisibility(View.VISIBLE);
		}

		callSellerButton.setOnClickListener(this);
		requestInfoButton.setOnClickListener(this);
		leftArrowView.setOnClickListener(this);
		rightArrowView.setOnClickListener(this);
		zoomView.setOnClickListener(this);
	}

	private void showThankYouDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.thankyou));
		builder.setCancelable(false);
		builder.setMessage(getResources().getString(R.string.inventory_thankyou));
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing but close the dialog
						dialog.cancel();
					}
				});

		builder.create().show();

	}

	/**
	 * Builds one gallery page and starts loading its picture through ImageLoader, passing the
	 * inventory_detail drawable and 800 along with the URL. Every call also resets the shared zoom
	 * icon, so the icon reflects only the most recently built page.
	 */
	private View createImageView(String imageUrl) {
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.shape_img_bg);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setPadding(8, 8, 8, 8);
		if (imageUrl.length() == 0) {
			zoomView.setVisibility(View.GONE);
		}

		zoomView.setVisibility(View.VISIBLE);

		// Placeholder pages use an android.resource URI with no "http", so the zoom icon is hidden
		// for them.
		if (!imageUrl.contains("http")) {
			zoomView.setVisibility(View.GONE);
		}
		imageLoader.displayImage(imageUrl, R.drawable.inventory_detail,
				imageView, 800);
		return imageView;
	}

	private void showRequestInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.thankyou));
		builder.setCancelable(false);
		builder.setMessage(getResources().getString(
				R.string.thankyou_requestinfo));
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing but close the dialog
						dialog.cancel();
					}
				});

		builder.create().show();
	}

	/**
	 * Offered when no user profile is saved. "Create now" opens UserProfile with view=inventory
	 * under request code 102, and Cancel just closes the dialog.
	 */
	private void showProfilePrompt(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.welcome));
		builder.setCancelable(false);
		builder.setMessage(message);

		builder.setPositiveButton(getResources()
				.getString(R.string.create_now),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent(
								getBaseContext(),
								UserProfile.class);
						intent.putExtra("view", "inventory");
						startActivityForResult(intent, 102);

					}
				});

		builder.setNegativeButton(getResources()
				.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Do nothing but close the dialog
						dialog.cancel();
					}
				});

		builder.create().show();
	}

	/**
	 * Swaps in the left-slide animations before any move. That way a following showPrevious call
	 * cannot reuse these animations, and the reverse direction plays for it.
	 */
	public void showNextImage() {

		imageFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.left_in));
		imageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.left_out));
		// Moves only when a later child exists. With imageCount 3, repeated calls go 0 to 1 to 2,
		// and at 2 the branch below hides the right arrow.
		if ((imageCount - 1) > currentImageIndex) {
			imageFlipper.showNext();
			currentImageIndex++;
		}
		if (currentImageIndex != 0) {
			leftArrowView.setVisibility(View.VISIBLE);
		}

		if (imageCount - 1 == currentImageIndex) {
			leftArrowView.setVisibility(View.VISIBLE);
			rightArrowView.setVisibility(View.GONE);
		}

	}

	/**
	 * Any non-empty reply, not only the stock lookup's, is handed to populateDetails. A reply
	 * without an "inventory" array just throws there and is caught.
	 */
	@Override
	public void onResponse(String result) {
		if (result != null && !TextUtils.isEmpty(result)) {
			populateDetails(result);
		}

	}

	/**
	 * Mirror of showNextImage: the index never drops below 0. The right arrow is shown again after
	 * any call, and the left arrow hides once index 0 is reached.
	 */
	public void showPreviousImage() {
		imageFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.right_in));
		imageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.right_out));
		if (currentImageIndex != 0) {
			imageFlipper.showPrevious();
			currentImageIndex--;
		}

		rightArrowView.setVisibility(View.VISIBLE);
		if (currentImageIndex == 0)
			leftArrowView.setVisibility(View.GONE);
	}

	/**
	 * Reads only the first element of "inventory". An empty array or a missing key throws a
	 * JSONException that is caught, leaving the detail views unchanged. Fields set before the
	 * failing key stay set.
	 */
	public void populateDetails(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray inventoryArray = jsonObject.getJSONArray("inventory");
			JSONObject jsonlist = inventoryArray.getJSONObject(0);
			trim = jsonlist.getString("Trim");
			trimView.setText(trim);
			interiorColor = jsonlist.getString("Interiorcolor");
			interiorColorView.setText(interiorColor);
			drive = jsonlist.getString("Drive");
			driveView.setText(drive);
			engineSize = jsonlist.getString("EngineSize");
			engineSizeView.setText(engineSize);
			transmission = jsonlist.getString("Transmission");
			transmissionView.setText(transmission);
			doors = jsonlist.getString("Doors");
			doorsView.setText(doors);
			bodyType = jsonlist.getString("BodyType");
			bodyTypeView.setText(bodyType);
			details = jsonlist.getString("Details");
			// The details row is shown only for real text. Null, empty or the literal "null" hides
			// the whole details layout.
			if (details != null && !(TextUtils.isEmpty(details))
					&& !("null".equalsIgnoreCase(details))) {
				detailsLayout.setVisibility(View.VISIBLE);
				detailsView.setText(details);
			} else
				detailsLayout.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the image viewer's request code 111 is acted on. A RESULT_OK from it closes this screen
	 * and passes RESULT_OK to the caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 111) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// cleanup is also called in onDestroy, so both paths out of the screen run it.
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Home sets the "search" flag and returns RESULT_OK. Back returns RESULT_CANCELED instead,
		// so the caller can tell the two exits apart.
		case R.id.home:
			DealershipApplication.trackEvent("Home Pressed", getResources()
					.getString(R.string.home_clicked));
			DealershipApplication.saveBoolean("search", true);
			setResult(RESULT_OK);
			finish();
			break;

		case R.id.back:
			DealershipApplication.trackEvent("Back Pressed", getResources()
					.getString(R.string.back_clicked));
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.requestInfo:
			try {
				userId = prefs.getString("user_id", null);
				// The id is re-read on each tap so that a profile created through
				// showProfilePrompt is picked up without restarting the screen. Null or empty both
				// count as no profile.
				if (userId == null || TextUtils.isEmpty(userId)) {
					showProfilePrompt(getResources().getString(
							R.string.dont_user_profile));
				} else {
					if (DealershipApplication.isNetworkAvailable(this)) {
						JSONObject requestObject = new JSONObject();
						try {
							requestObject.put("webservice",
									DealershipApplication.submitRequestMethod);
							requestObject.put("cMake",
									vehicleJson.getString("c_make"));
							requestObject.put("SModel",
									vehicleJson.getString("s_model"));
							requestObject.put("stockNo",
									vehicleJson.getString("stock_number"));
							requestObject.put("year",
									vehicleJson.getString("year"));
							// Calendar.MONTH is zero-based, and the int addition happens before
							// the string join. Month index 2 therefore gives "3-", and day and
							// month carry no zero padding.
							Calendar calendar = Calendar.getInstance();
							int year = calendar.get(Calendar.YEAR);
							String date = calendar.get(Calendar.MONTH) + 1
									+ "-" + calendar.get(Calendar.DAY_OF_MONTH)
									+ "-" + year;
							requestObject.put("date", date);
							userCursor = userDao
									.getUserProfile(database, userId);

							// moveToNext moves from before the first row to row 0. Only that first
							// row is read. With no row, the userId, name, phone and email keys are
							// left out, but the request is still sent.
							if (userCursor.getCount() > 0 && userCursor.moveToNext()) {
								requestObject.put("userId", userId);
								requestObject
										.put("firstName",
												userCursor
														.getString(userCursor
																.getColumnIndex("fname")));
								requestObject
										.put("lastName",
												userCursor
														.getString(userCursor
																.getColumnIndex("lname")));
								requestObject
										.put("phoneNumber",
												userCursor
														.getString(userCursor
																.getColumnIndex("phone")));
								requestObject
										.put("email",
												userCursor
														.getString(userCursor
																.getColumnIndex("email")));
							}
							userCursor.close();
							// The cursor is closed here on the normal path. A JSONException thrown
							// while filling the request skips this close, but the task is still
							// sent with whatever keys were set.
							requestObject.put("additionalInfo","Customer requested for additional info");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						WebServiceTask task = new WebServiceTask(this, this);
						task.execute(requestObject.toString());
						showRequestInfoDialog();

					} else {
						new CustomToast(this, getResources().getString(
								R.string.no_internet));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Only a null id counts as "no profile" here. Stock number, year and make come from the
		// launching intent's extras, while the model comes from vehicleJson.
		case R.id.scheduleInfo:

			userId = prefs.getString("user_id", null);
			if (userId == null ) {
				showProfilePrompt(getResources().getString(
						R.string.dont_user_profile));
			} else {
				if (DealershipApplication.isNetworkAvailable(this)) {
					stockNo = intent.getStringExtra("stockNo");
					String year = intent.getStringExtra("year");
					String cMake = intent.getStringExtra("make");
					Calendar calendar = Calendar.getInstance();
					int currentYear = calendar.get(Calendar.YEAR);
					String date = calendar.get(Calendar.MONTH) + 1 + "-"
							+ calendar.get(Calendar.DAY_OF_MONTH) + "-"
							+ currentYear;

					JSONObject requestObject = new JSONObject();
					try {
						// This lookup runs before anything is added or sent. A null vehicleJson or
						// a missing "s_model" therefore throws into the catch blocks, and neither
						// the task nor the thank-you dialog happens.
						vehicleJson.getString("s_model");
						requestObject.put("webservice", "SumbitInventoryTestDrive");
						requestObject.put("userId", userId);
						requestObject.put("StockNo", stockNo);
						requestObject.put("date", date);
						requestObject.put("cMake", cMake);
						requestObject.put("SModel", vehicleJson.getString("s_model"));
						requestObject.put("year", year);

						WebServiceTask task = new WebServiceTask(this, this);
						task.execute(requestObject.toString());
						// Shown only once the request was built and sent.
						showThankYouDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else
					new CustomToast(this, getResources().getString(
							R.string.no_internet));
			}
			break;

		case R.id.zoom:
			Intent zoomIntent = new Intent(this, ImageViewer.class);
			try {

				// The URL is re-read from imageArray at the shown index. A "null" URL falls back
				// to currentImageUrl, which holds the last URL built in initViews. If imageArray
				// is null, the exception is caught and the viewer starts with no extras.
				JSONObject json = new JSONObject(imageArray
						.getString(currentImageIndex));

				String imageUrl = json.getString("imageURL");
				String imagePath;
				if (imageUrl != null) {
					if (!imageUrl.equalsIgnoreCase("null")) {
						imagePath = json.getString("imageURL");

					} else {
						imagePath = currentImageUrl;
					}
				} else {
					imagePath = currentImageUrl;
				}
				zoomIntent.putExtra("image", imagePath);
				zoomIntent.putExtra("title", vehicleJson.getString("year")
						+ " " + vehicleJson.getString("c_make") + " "
						+ vehicleJson.getString("s_model"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Started under 111 so that onActivityResult can close this screen when the viewer
			// returns RESULT_OK.
			startActivityForResult(zoomIntent, 111);
			break;

		case R.id.leftArrow:
			showPreviousImage();
			break;

		case R.id.rightArrow:
			showNextImage();
			break;

		case R.id.callSeller:
			if (DealershipApplication.isSimReady(this)) {
				DealershipApplication.trackEvent("Call Made From Inventory Car Details", getResources().getString(R.string.call_from_inventory));
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// Dials salesNumber directly with ACTION_CALL. The row holding this button is only
				// visible when initViews found a usable sales number.
				callIntent.setData(Uri.parse("tel:" + salesNumber));
				startActivity(callIntent);
			} else {
				new CustomToast(this, getResources().getString(
						R.string.no_sim));
			}
			break;

		case R.id.details_layout:
		case R.id.detail_image_down:
		case R.id.detail_image_up:
			// The header, the down arrow and the up arrow all share one toggle. State 0 shows the
			// detail rows with the up arrow, state 1 hides them with the down arrow, and the state
			// then flips.
			if (detailPanelState == 0) {
				detailInfoLayout.setVisibility(View.VISIBLE);
				detailUpButton.setVisibility(View.VISIBLE);
				detailDownButton.setVisibility(View.GONE);
			} else if (detailPanelState == 1) {
				detailInfoLayout.setVisibility(View.GONE);
				detailUpButton.setVisibility(View.GONE);
				detailDownButton.setVisibility(View.VISIBLE);
			}
			if (detailPanelState == 1) {
				detailPanelState = 0;
			} else if (detailPanelState == 0) {
				detailPanelState = 1;
			}

			break;

		case R.id.general_layout:
		case R.id.general_image_down:
		case R.id.general_image_up:
			// Same toggle as the detail panel, driven by its own static generalPanelState.
			if (generalPanelState == 0) {
				generalInfoLayout.setVisibility(View.VISIBLE);
				generalUpButton.setVisibility(View.VISIBLE);
				generalDownButton.setVisibility(View.GONE);
			} else if (generalPanelState == 1) {
				generalInfoLayout.setVisibility(View.GONE);
				generalUpButton.setVisibility(View.GONE);
				generalDownButton.setVisibility(View.VISIBLE);
			}
			if (generalPanelState == 1) {
				generalPanelState = 0;
			} else if (generalPanelState == 0) {
				generalPanelState = 1;
			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.inventory_car_details);
		initViews();
	}

	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// The distance is measured in pixels along x only. Starting at 300 and ending at 150 gives
		// 150 > 120, a leftward swipe, so the next image shows. A move of 100 either way is
		// ignored and returns false.
		if (e1.getX() - e2.getX() > 120) {
			showNextImage();
			return true;
		} else if (e1.getX() - e2.getX() < -120) {
			showPreviousImage();
			return true;

		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	    DealershipApplication.onAppStart();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch the activity receives goes to the detector, and its return value becomes
		// this method's result. Swipes are therefore seen only through onFling.
		return gestureDetector.onTouchEvent(event);
	}

}
