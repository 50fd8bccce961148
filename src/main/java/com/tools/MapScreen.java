/*
 * Lets the user pick a point on a map and returns its coordinates and address to the activity that
 * started it. onCreate builds a high-accuracy location request and a Play services client. Once
 * the client connects, the cached fix, or else the first fix from requested updates, goes to
 * showLocation, which marks it and stores it in latitude and longitude; the client is then
 * released and the loading overlay hidden. Taps on the map replace that marker and point. The mark
 * button reverse-geocodes the point and, when an address is found, finishes with RESULT_OK and
 * latitude, longitude and address extras; onResult finishes the same way with an address read from
 * a JSON array.
 */
package com.tools;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.support.CrashHandler;
import com.support.JsonLoader;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapScreen  extends FragmentActivity implements GoogleMap.OnMapClickListener,View.OnClickListener,LocationListener,
GoogleApiClient.ConnectionCallbacks,OnMapReadyCallback ,GoogleApiClient.OnConnectionFailedListener,JsonLoader.ResultCallback {

	private RelativeLayout loadingLayout;
	private MapFragment mapFragment;
	private GoogleMap map;
	private Button backButton,markButton;
	private double latitude,longitude;
	private String address;
	private TextView titleView;
	private Location lastLocation;
	/**
	 * Both intervals are zero, so the request built in onCreate asks for fixes as often as the
	 * provider delivers them; only the first one is used, since updates stop right after it.
	 */
	private int updateInterval=0;
	private int fastestInterval=0;
	private String screenTitle;
	private Context context;
	private CrashHandler exceptionHandler;
	private Location currentLocation;
	private CameraPosition cameraPosition;
  	private GoogleApiClient apiClient;
  	private LocationRequest locationRequest;


  	@Override
  	protected void attachBaseContext(Context newBase) {
  		super.attachBaseContext(newBase);
  			// Copies the system configuration with fontScale pinned to 1.0 so the user's font-size
  			// setting does not resize this screen; applyOverrideConfiguration exists only from API
  			// 17, so earlier devices keep the system scale.
  			Configuration override = new Configuration(newBase.getResources().getConfiguration());
  			override.fontScale = 1.0f;

  			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
  				applyOverrideConfiguration(override);
  	}

	/**
	 * Appends one line to app_name/log/MarkingLocation.txt under external storage, and only while
	 * that storage is mounted; any failure is printed and dropped. The text follows the timestamp
	 * with no separator, e.g. "Marking Location Log at::<date>Map Screen : Starting:". It reads
	 * context, which onCreate sets before the client connects.
	 */
	private void writeLog(String data) {

		File root = null;
		BufferedWriter bufferedWriter;

		if (Environment.getExternalStorageState().equals(
		    Environment.MEDIA_MOUNTED)) {
			try {
				root = Environment.getExternalStorageDirectory();
				DateFormat dateFormat = DateFormat.getDateTimeInstance();
				Date date = new Date();
				File logFolder = new File(root.getAbsolutePath() +  "/" +
						context.getResources().getString(R.string.app_name) + "/log");
				if (!logFolder.exists())
				{
					logFolder.mkdirs();
				}
				File errorLogFile = new File(logFolder,"MarkingLocation" + ".txt");
				// The true flag opens the file in append mode, so each call adds a line rather
				// than replacing the file.
				bufferedWriter = new BufferedWriter(new FileWriter(errorLogFile,true));
				bufferedWriter
						.append("Marking Location Log at::" + dateFormat.format(date) + data);
				bufferedWriter.newLine();
				bufferedWriter.close();

			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

  	/**
  	 * Centres the map on lastLocation, replaces any marker with a single red one there, then
  	 * copies the point into latitude and longitude, which the mark button and onResult send back.
  	 * map comes from onMapReady; if it is not set yet, the exception is caught and the coordinates
  	 * stay unchanged.
  	 */
  	private void showLocation() {
		try
		{
			if(lastLocation != null)
			{
				LatLng latlng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				map.clear();
				// Zoom 14.2 with a 15-degree tilt; a bearing of 360 points north, the same as 0.
				cameraPosition = new CameraPosition.Builder().target(latlng).zoom(14.2f).bearing(360).tilt(15).build();
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				map.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_red)));
				latitude=latlng.latitude;
				longitude=latlng.longitude;
			}
			else
			{
				writeLog("Inside Could not Get Location::");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the formatted_address of the first JSON element as the address; a null array, a missing
	 * key or an exception such as an empty array leaves it empty. Every path finishes with
	 * RESULT_OK and the current latitude and longitude.
	 */
	@Override
	public void onResult(JSONArray jsonArray) {
		String addr="";
		try{
			if(jsonArray!=null){
				JSONObject destinationObj = jsonArray.getJSONObject(0);
				if(destinationObj.has("formatted_address"))
					addr=destinationObj.getString("formatted_address");
			}
			address=addr;
		}catch (Exception e) {
			address="";
			e.printStackTrace();
		}
		Intent i=new Intent();
		i.putExtra("latitude",latitude);
		i.putExtra("longitude",longitude);
		i.putExtra("address", address);
		setResult(RESULT_OK,i);
		finish();
	}

	/**
	 * Removes the updates, disconnects the client and clears the client and request references.
	 * Repeat calls find both null and log only the first line.
	 */
	public void stopLocationUpdates() {
	  	try
	  	{
	  		writeLog("Map Screen : Stoping GPS:::");
	  	    // Updates are removed only while the client is connected, but disconnect runs either
	  	    // way. Once apiClient is null, onActivityResult no longer reconnects it.
	  	    if (apiClient != null) {
	  	    	if(apiClient.isConnected())
	  	    	{
	  	    		writeLog("Map Screen : Removing Updates:::");
	  	    		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
	  	    	}
	  	    	apiClient.disconnect();
	  	    	apiClient=null;
	  	    }
	  	    if (locationRequest != null) {
  	    		writeLog("Map Screen : Removing Request:::");
	  	    	locationRequest=null;
	  	    }
	  	}
	  	catch(Exception ex)
	  	{
	  		ex.printStackTrace();
	  	}
	  }

	@Override
	 public void onBackPressed() {
		 DealershipApplication.cleanup();
		 writeLog("Map Screen : On Back::");
		 // Releases the location client before the default back handling finishes the screen with
		 // whatever result was last set.
		 stopLocationUpdates();
	     super.onBackPressed();
	 }

	@Override
	public void onClick(View v) {
		// Mark and back both break to the shared finish() below; any other view id returns without
		// finishing.
		switch(v.getId())
		{
		 case R.id.marklocator:
			 DealershipApplication.trackEvent("button_click", getResources().getString(R.string.save_clicked));
			 Geocoder geocoder = null;
			 List<Address> addresses = null;
			 geocoder = new Geocoder(this, Locale.getDefault());
			 try {
			 	// Up to five matches are requested but only the first is used. If neither a fix
			 	// nor a tap has arrived, latitude and longitude are still 0.0 and that point is
			 	// geocoded. An IOException leaves addresses null.
			 	addresses = geocoder.getFromLocation(latitude, longitude, 5);
			 } catch (IOException ex) {
			 	ex.getMessage();
			 }

			 // Without a geocoded address the screen stays open
			 if(addresses==null || addresses.isEmpty())
			 {
				 // The caller sees this cancelled result if the screen is later closed by the
				 // system back key, which sets no result of its own.
				 setResult(RESULT_CANCELED);
				 return;
			 }
			 Address address=addresses.get(0);

			 this.address=address.getAddressLine(0);
			 Intent i=new Intent();
			 i.putExtra("latitude",latitude);
			 i.putExtra("longitude",longitude);
			 i.putExtra("address", this.address);
			 setResult(RESULT_OK,i);
			 break;
		 case R.id.mapback:
			 DealershipApplication.trackEvent("button_click", getResources().getString(R.string.back_clicked));
			 // Releases the location client before leaving with a cancelled result.
			 stopLocationUpdates();
			 setResult(RESULT_CANCELED);
			 break;
		 default:
			 return;
		}
		finish();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Without either location permission no fix is fetched or requested, so the loading
		// overlay stays shown.
		if (    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
		        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		    return;
		}

		// This can be null when no fix is cached. In that case the updates asked for below bring
		// the first fix to onLocationChanged.
		Location l = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		if (l!=null) {
			lastLocation=l;
			writeLog("Map Screen : ON Location Changed::Location Points:::::::::" + l.getLatitude() + " : " + l.getLongitude());
			currentLocation=l;
	        showLocation();
	        // One fix is enough: the client is released as soon as the marker is placed.
	        stopLocationUpdates();
	        if(loadingLayout!=null)
				loadingLayout.setVisibility(View.INVISIBLE);
		}
		else
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The resolution dialog fixed the connection problem, so the client connects again.
		if (requestCode == 20000 && resultCode == RESULT_OK && apiClient != null)
			apiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// Only resolvable failures start the resolution dialog, whose outcome returns to
		// onActivityResult under request code 20000; other failures leave the screen waiting with
		// the overlay shown.
		if (connectionResult.hasResolution()) {
	        try {
	            connectionResult.startResolutionForResult(this, 20000);
	        } catch (IntentSender.SendIntentException e) {
	            e.printStackTrace();
	        }
	    }
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("Tag","onConnectionSuspended");
	}


	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.mapview);
		screenTitle=getResources().getString(R.string.mark_location_screen);
		DealershipApplication.onScreenTracked(screenTitle);
		// The map loads asynchronously; onMapReady assigns map and its click listener later.
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.sheltersview);
		mapFragment.getMapAsync(this);

		// Set before the client connects, since writeLog, reached from the connection callbacks,
		// reads it.
		context = this;

		// The request is built before connect() because onConnected passes it to
		// requestLocationUpdates when no cached fix exists.
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(updateInterval);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    locationRequest.setFastestInterval(fastestInterval);

	    apiClient = new GoogleApiClient.Builder(this)
	            .addConnectionCallbacks(this)
	            .addOnConnectionFailedListener(this)
	            .addApi(LocationServices.API)
	            .build();
	    apiClient.connect();

		// The overlay is looked up after connect(); onConnected and onLocationChanged check it for
		// null before hiding it.
		loadingLayout=(RelativeLayout)findViewById(R.id.loading);
		loadingLayout.setVisibility(View.VISIBLE);

	  	titleView=(TextView)findViewById(R.id.mapviewtitle);
	  	titleView.setText(getResources().getString(R.string.location));
	  	markButton=(Button)findViewById(R.id.marklocator);
	  	markButton.setTextColor(Color.WHITE);
	  	backButton=(Button)findViewById(R.id.mapback);
	  	backButton.setVisibility(View.VISIBLE);
	  	backButton.setOnClickListener(this);
	  	markButton.setOnClickListener(this);
	  	exceptionHandler = new CrashHandler(context);
		// Installs the handler as the default for every thread in the process, not just this
		// screen.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		writeLog("Map Screen : Starting:");

	}

	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		writeLog("Map Screen : On Destroy::");
		// Releases the location client however the screen ends, including after finish() from the
		// buttons or onResult.
		stopLocationUpdates();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location currentLocation) {
		if (currentLocation != null ) {
			writeLog("Map Screen : ON Location Changed::Location Points:::::::::" + currentLocation.getLatitude() + " : " +
			currentLocation.getLongitude());
			// The parameter shadows the field, so this. is needed to store the fix in the field.
			this.currentLocation=currentLocation;
			lastLocation=currentLocation; // the fix that showLocation marks
	        showLocation();
	        // Stops after the first delivered fix, so later fixes never move the marker.
	        stopLocationUpdates();
	        if(loadingLayout!=null)
				loadingLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onMapClick(LatLng latlang) {
		// A tap replaces the marker and the point to be returned. If it comes before the first
		// fix, that fix later overwrites both through showLocation.
		if(latlang!=null )
		{
			try {
				latitude=latlang.latitude;
				longitude=latlang.longitude;
				map.clear();
				map.addMarker(new MarkerOptions().position(latlang).icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_red)));
			}
			catch(Exception ex)
			{
				 ex.printStackTrace();

			}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map=googleMap;
	    // The tap listener is registered before the permission check, so picking a point works
	    // without location permission; only the my-location layer and gesture settings need it.
	    map.setOnMapClickListener(this);

	    if (    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
		            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		        return;
		    }
	    map.setMyLocationEnabled(true);
	    map.getUiSettings().setRotateGesturesEnabled(true);
		map.getUiSettings().setTiltGesturesEnabled(true);
		map.getUiSettings().setZoomGesturesEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}
}
