/*
 * Shows the user's saved collision reports in a list and lets them open a report or delete one.
 * onCreate wires the header buttons and looks up the list view, then onResume reads every
 * collision row from the local database into four parallel arrays and builds a
 * CollisionListAdapter over them. Tapping a row writes the row's identifiers into the
 * "com.dealership" preferences, clears the application-level customer, vehicle and image fields,
 * and opens CollisionTabView. Deleting asks for confirmation and sends a web-service request; a
 * success reply in onResponse removes the local row and calls onResume again to rebuild the list.
 */
package com.zalvorio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**This class holds user collision information, manages deletion */
public class CollisionInfo extends BaseActivity implements View.OnClickListener, WebServiceTask.ResponseListener {

	private Button homeButton, backButton;
	private TextView titleView;
	private int newRowIndex = 0;
	private String pendingCollisionId = null;
	private RelativeLayout headerLayout;
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences prefs;
	/**
	 * Key that names the "Insert" preference written on row tap: the stored collision id for an
	 * existing row, or a number built from the current time for the add row.
	 */
	private int insertKey;
	private ListView reportList;
	private Context context;
	private DealershipApplication app;
	private CrashHandler crashHandler;
	private SQLiteDatabase database;
	private DatabaseHelper collisionDao;
	private Cursor cursor;
	private String screenName;
	private CollisionListAdapter adapter;
	private String[] labels;
	private String[] ids;
	private String[] collisionIds;
	private String[] vehicleNames;
	/**
	 * Holds this activity as a ResponseListener so the dialog's anonymous click handler can pass
	 * it to WebServiceTask, where a bare this would mean the handler itself.
	 */
	private WebServiceTask.ResponseListener listener;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_profile);
		// The same preferences file is read again in confirmDelete and written by the row click
		// handler, so the name must match in all three places.
		prefs =  getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		screenName = getResources().getString(R.string.collistion_screen);
		DealershipApplication.onScreenTracked(screenName);
		this.listener=this;
		app = (DealershipApplication) getApplicationContext();
		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.collision_info));
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
	
		headerLayout.setBackgroundResource(R.drawable.top_bg_coll);
		app.applyFontToTextViews(titleView, backButton);
	
		
	
		context = this;
		// Installed as the default handler for the whole process, not only for this activity's
		// thread.
		crashHandler=new CrashHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		// Both are fetched again in onResume, which is what the list is built from.
		database=DealershipApplication.getDatabase(context);
		collisionDao = DealershipApplication.getDbHelper(context);
		reportList = (ListView) findViewById(R.id.vehicleList);

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.support.WebServiceTask.ResponseListener#onResponse(java.lang.String)
	 */
	@Override
	public void onResponse(String response) {
		// A null or empty reply is ignored, so the list stays as it is and nothing is deleted.
		if (response != null && !TextUtils.isEmpty(response)) {
			handleDeleteResponse(response);
		}
	}

	/**
	 * Confirm delete with user before proceeding
	 */
	private void confirmDelete(final String collisionId, String vehicleName) {

		// The whole dialog build is wrapped so any exception while creating or showing it is only
		// printed.
		try {
			// The id is kept in a field because the delete result arrives later through
			// onResponse.
			pendingCollisionId = collisionId;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getResources().getString(R.string.collisiontab));
			alertDialog.setMessage(getResources()
					.getString(R.string.collision_report_delete)
					+ " "
					+ vehicleName
					+ "?");
			alertDialog.setPositiveButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							if (DealershipApplication
									.isNetworkAvailable(CollisionInfo.this)) {
								JSONObject json = new JSONObject();
								// Re-reads the preferences at click time so the user id reflects
								// any change made after onCreate.
								prefs = getSharedPreferences("com.dealership",
										Context.MODE_PRIVATE);
								String userId = prefs.getString("user_id", null);
								// Without a stored user id no request is sent, yet the dialog is
								// still cancelled below.
								if (userId != null) {
									try {
										json.put(
												"webservice",
												DealershipApplication.deleteCollisionMethod);
										json.put("collisionId",
												collisionId);
										json.put("userId", userId);

									} catch (JSONException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (prefs.contains("user_id")) {
										new WebServiceTask(context, listener)
												.execute(json.toString());
									}
								}
								dialog.cancel();
							} else {

								// With no network a toast is shown and no request is sent.
								new CustomToast(
										CollisionInfo.this,
										getResources()
												.getString(R.string.no_internet));
							}
						}
					});
			alertDialog.setNegativeButton(
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			// Showing Alert Message
			final AlertDialog dialog = alertDialog.create();

			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Process response to report deletion
	 */
	public void handleDeleteResponse(String response) {
		// Called from onResponse after the delete request returns; the reply must be JSON with a
		// "resultCode" string that parses as an integer.
		JSONObject responseJson;
		try {
			responseJson = new JSONObject(response);
			int resultCode = Integer.parseInt(responseJson.getString("resultCode"));
			// Only code 0 counts as success; the id to remove comes from the field set in
			// confirmDelete, not from the reply.
			if (resultCode == 0 && pendingCollisionId!=null) {
				collisionDao.deleteCollision(database, pendingCollisionId);
				new CustomToast(
						CollisionInfo.this,
						getResources().getString(
								R.string.collision_report_delete_success));
				// Calling onResume directly re-queries the database and installs a new adapter,
				// which drops the deleted row from the list.
				onResume();
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(newBase);
	    // Copies the current configuration and pins fontScale to 1.0, so the system font size
	    // setting does not enlarge this screen's text.
	    final Configuration override = new Configuration(newBase.getResources().getConfiguration());
	    override.fontScale = 1.0f;
	    // applyOverrideConfiguration needs API 17 (JELLY_BEAN_MR1); on older devices the copied
	    // configuration is discarded.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    {
	        applyOverrideConfiguration(override);
	    }
	}
	
	
	@Override
	public void onBackPressed() {
		// Runs the application cleanup before the normal back handling, matching onDestroy.
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.back:
			DealershipApplication.trackEvent(
					"Back Pressed",
					getResources().getString(R.string.back_clicked));
			// Back reports RESULT_CANCELED and home reports RESULT_OK, so a caller waiting for a
			// result can tell which header button was used.
			setResult(RESULT_CANCELED);
			this.onBackPressed();
			break;

		case R.id.home:

			DealershipApplication.trackEvent(
					"Home Pressed",
					getResources().getString(R.string.home_clicked));
			setResult(RESULT_OK);
			this.finish();
			break;

		default:
			break;

		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//load saved data and populate listview
		database=DealershipApplication.getDatabase(context);
		collisionDao = DealershipApplication.getDbHelper(context);
		// If the helper returns null, no adapter or click listener is set and only the soft-input
		// mode is configured.
		cursor = collisionDao.getAllCollisions(database);
		if(cursor!=null)
		{
			if(cursor.getCount()<DealershipApplication.recordLimit)
			{
				// Each array gets one spare slot past the saved rows. Example: 2 rows below
				// recordLimit give length 3, with labels[2] set to the add-new text, ids[2] "0",
				// and collisionIds[2] and vehicleNames[2] left null.
				labels = new String[cursor.getCount()+1];
				ids= new String[cursor.getCount()+1];
				collisionIds= new String[cursor.getCount()+1];
				vehicleNames= new String[cursor.getCount()+1];
				labels[cursor.getCount()]=getResources().getString(R.string.add_newcollisionn);
				ids[cursor.getCount()]="0";
				// newRowIndex is nonzero only when there are saved rows and the count is below
				// recordLimit. With zero rows it stays 0, and getView's vehicleNames.length == 1 branch
				// shows the add icon instead.
				newRowIndex=cursor.getCount();	

			}
			else
			{
				labels = new String[cursor.getCount()+1];
				ids= new String[cursor.getCount()+1];
				collisionIds= new String[cursor.getCount()+1];
				vehicleNames= new String[cursor.getCount()+1];
				// At or above recordLimit the extra slot is still allocated but gets no add-new
				// label, and newRowIndex 0 keeps getView from styling it as the add row.
				newRowIndex = 0;	
			}
			// The loop runs exactly getCount times; if moveToNext fails, that index stays null
			// instead of stopping the loop.
			int iterator=0;
			while(iterator<cursor.getCount())
			{
				if(cursor.moveToNext())
				{

					// Labels are numbered from 1 by cursor position, so the first row is "#1"
					// whatever its database id is.
					labels[iterator] =getResources().getString(R.string.collision)+" #"+(iterator+1);
					ids[iterator] = ""+cursor.getLong(cursor.getColumnIndex("_id"));
					collisionIds[iterator]=""+cursor.getInt(cursor.getColumnIndex("collision_id"));
					vehicleNames[iterator]=cursor.getString(cursor.getColumnIndex("collision_vehicle"));
				}
				iterator++;
			}
			cursor.close();
		
			// The adapter reads the same collisionIds and vehicleNames arrays as the click handler
			// below, so row positions line up in both.
			adapter = new CollisionListAdapter(this, labels, collisionIds, vehicleNames);

			reportList.setAdapter(adapter);
			reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Resets static state flags held by the report screens so a newly opened
					// report does not start with the last report's edited or pending status.
					AccidentInfo.hasChanges = false;
					OtherDriverInfoFragment.hasEdits = false;
					PoliceInfo.dataChanged = false;
					AdditionalInfo.hasChanges = false;
					AccidentInfo.unusedFlag = false;
					OtherDriverInfoFragment.submitEnabled = false;
					PoliceInfo.saveInProgress = false;
					AdditionalInfo.isSyncPending = false;

					// Each value is committed on its own. The add row stores a null vehicle name
					// and the vid "0".
					prefsEditor.putString("collision_address", vehicleNames[position]);
					prefsEditor.commit();	
					prefsEditor.putString("vid", ids[position]);
					prefsEditor.commit();

					//new collision
					if(collisionIds[position]==null)
					{

						//generate unique Id on time basis to save data in preferences
						final Calendar c = Calendar.getInstance();
						// Concatenates the fields without zero padding. Example: 14:05:09 gives
						// "14"+"5"+"9", so insertKey is 1459.
						int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
						int minute = c.get(Calendar.MINUTE);
						int second = c.get(Calendar.SECOND);
						insertKey = Integer.parseInt(String.valueOf(hourOfDay)+String.valueOf(minute)+String.valueOf(second));

					}
					else
					{
						// For a saved row the key is the server collision id, so reopening the
						// same report writes the same "Insert" key.
						insertKey = Integer.parseInt(collisionIds[position]);
					}
									
					// Stores -1 for the add row and the parsed server id for a saved row.
					int collision_id=-1;
					if(collisionIds[position]!=null)
					{
						collision_id=Integer.parseInt(collisionIds[position]);
					}
					else
					{
						collision_id=Integer.parseInt("-1");
					}

					prefsEditor.putInt("collision_id", collision_id);
					prefsEditor.commit();
					// Writes an empty string under "Insert" plus the key on every tap, replacing
					// any value already stored there.
					prefsEditor.putString("Insert"+insertKey, "");
					prefsEditor.commit();

					//clear previously entered information
					DealershipApplication.setCustomerName("");
					// Together with the line above, these reset the shared customer, vehicle and
					// five image fields, so CollisionTabView starts from blank values for both new
					// and existing reports.
					DealershipApplication.setCustomerPhone("");
					DealershipApplication.setCustomerEmail("");
					DealershipApplication.setCustomerAddress("");
					DealershipApplication.setCustomerZip("");
					DealershipApplication.setVehicleMake("");
					DealershipApplication.setVehicleModel("");
					DealershipApplication.setVehicleYear("");
					DealershipApplication.setCollisionImage1("");
					DealershipApplication.setCollisionImage2("");
					DealershipApplication.setCollisionImage3("");
					DealershipApplication.setCollisionImage4("");
					DealershipApplication.setCollisionImage5("");
					

	
					// Started with a plain startActivity, so no result comes back to this screen.
					Intent intent = new Intent(getBaseContext(), CollisionTabView.class);
					startActivity(intent);
				}
			});
		}
		
		// Runs on every resume, including the direct call after a delete, and keeps the soft
		// keyboard hidden.
		configureSoftInput();
	}
	
	/**
	 * Sets soft keyboard behavior
	 */
	private void configureSoftInput()
	{
		// Any failure while setting the window mode is only printed.
		try
		{
			//control soft keyboard pop up
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Adapter class for collision list
	 */
	public class CollisionListAdapter extends ArrayAdapter<String> 
	{
		private final Context context;
		private final String[] vehicleNames;
		private final String[] collisionIds;

		public CollisionListAdapter(Context context, String[] labels,
				String[] collisionIds, String[] vehicleNames) {
			super(context, R.layout.collision_report_list, labels);
			this.context = context;
			// The getView checks below test vehicle names and collision ids, not the labels shown.
			this.vehicleNames = vehicleNames;
			this.collisionIds = collisionIds;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on each call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.collision_report_list,
					parent, false);
			RelativeLayout listRL = (RelativeLayout) rowView
					.findViewById(R.id.listRL);
			final TextView textView = (TextView) rowView
					.findViewById(R.id.listItemText);
			ImageView imageAdd = (ImageView) rowView
					.findViewById(R.id.listImageAdd);
			ImageView deleteReport = (ImageView) rowView
					.findViewById(R.id.delete_report);

			final String collisionId;
			try {
				// The row at position 3 is inflated but set GONE, with no text, icon or delete
				// handler attached.
				if (position == 3) {
					rowView.setVisibility(View.GONE);

				} else {
					// A row gets the add-new text only when its vehicle name is null and it is the
					// last slot. Any other row shows "Collision # n", replacing the label passed
					// to the adapter.
					if(vehicleNames[position]==null && (position+1)==vehicleNames.length)
					{
						
						textView.setText(getResources().getString(R.string.add_newcollisionn)) ;
					}
					else
					{
						textView.setText("Collision # " + (position + 1));
						
						
					}
					collisionId = collisionIds[position];
					app.applyFontToTextViews(textView);
					// Two cases show the add icon and hide delete: the last row when newRowIndex
					// is nonzero, or a single-slot list. Example: 0 saved rows give length 1, so
					// the second branch fires.
					if (newRowIndex != 0 && position==vehicleNames.length-1) {
						imageAdd.setVisibility(View.VISIBLE);
						deleteReport.setVisibility(View.GONE);
						listRL.setPadding(5, 3, 5, 3);
						listRL.setBackgroundResource(R.drawable.shape_input_box);
					}
					else if(vehicleNames.length==1)
					{
						imageAdd.setVisibility(View.VISIBLE);
						deleteReport.setVisibility(View.GONE);
						listRL.setPadding(5, 3, 5, 3);
						listRL.setBackgroundResource(R.drawable.shape_input_box);
						
						

					} else {
						imageAdd.setVisibility(View.GONE);

					}
					// The dialog text uses the row's displayed text, so the prompt names
					// "Collision # n" or the add-new text rather than a vehicle.
					deleteReport.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The add slot has a null collision id, so tapping its delete icon
							// does nothing even where the icon is visible.
							if (collisionId != null) {
								try {
									confirmDelete(collisionId, textView.getText().toString());
								} catch (ArrayIndexOutOfBoundsException  e) {
									e.printStackTrace();
								}
								catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowView;
		}
	}

}
