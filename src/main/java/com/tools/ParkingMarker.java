/*
 * Lets the user mark where a car is parked on a map and open driving directions from the device's
 * position back to it. onCreate builds a location request and a Play services client and asks for
 * the map asynchronously. onConnected or onLocationChanged then supplies one fix,
 * restoreParkedState draws either the saved car marker or the user's position, and
 * stopLocationUpdates tears the client down. Map taps set userTappedLocation, which the park
 * button saves to SharedPreferences; the same button then clears it. The spot lives under the keys
 * parkingStatus, latitude and longitude as strings, and a zero coordinate is treated as no spot.
 */
package com.tools;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import androidx.browser.customtabs.CustomTabsIntent;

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
import com.support.CustomToast;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class ParkingMarker extends FragmentActivity implements
		LocationListener , GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback,GoogleApiClient.OnConnectionFailedListener, View.OnClickListener
{
	private SharedPreferences preferences;
	/**
	 * Filled by restoreParkedState from the saved strings; if either is zero no marker is drawn.
	 */
	private double parkedLatitude;
	private double parkedLongitude;
	private SharedPreferences.Editor preferencesEditor;
	private RelativeLayout headerView, loadingView;
	private Button backButton, homeButton;
	private TextView titleView;
	private Button parkHereButton;
	/**
	 * Both are zero, so the request asks for fixes as fast as the provider can give them; only the
	 * first one is used.
	 */
	int locationInterval=0,fastestLocationInterval=0;
	/**
	 * lastLocation is set only from the cached fix in onConnected, while currentLocation is set
	 * there and in onLocationChanged.
	 */
	private Location lastLocation, currentLocation;
	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	private GoogleMap googleMap;
	/**
	 * userTappedLocation is the latest map tap and stays null until the first tap; parkedLocation
	 * is the restored saved spot.
	 */
	private LatLng userTappedLocation,parkedLocation;
	/**
	 * Shared by restoreParkedState, the park button and onMapReady, and holds whatever target was
	 * built last.
	 */
	private CameraPosition cameraPosition;
	private Button directionButton;
	private String screenName;
	private CrashHandler exceptionHandler;
	private MapFragment mapFragment;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parkingmarker);
		// Request code 111 is matched in onRequestPermissionsResult, which redoes the map and
		// connection work skipped without the grant.
		if (androidx.core.content.ContextCompat.checkSelfPermission(ParkingMarker.this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) 
		{
			ActivityCompat.requestPermissions(ParkingMarker.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, },111);
		}
		screenName=getResources().getString(R.string.parking_marker_screen);
		DealershipApplication.onScreenTracked(screenName);
		RelativeLayout buttonView=(RelativeLayout)findViewById(R.id.button_view);
		parkHereButton=(Button)findViewById(R.id.park_here);
		parkHereButton.setOnClickListener(this);
		directionButton=(Button)findViewById(R.id.direction);
		directionButton.setOnClickListener(this);		
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.VISIBLE);
		loadingView=(RelativeLayout) findViewById(R.id.loading);
		loadingView.setVisibility(View.VISIBLE);
		headerView=(RelativeLayout) findViewById(R.id.mainheader);
		headerView.setBackgroundResource(R.drawable.top_bg_parking);
		// Built before connect because onConnected may pass it to requestLocationUpdates.
		locationRequest= LocationRequest.create();
		locationRequest.setInterval(locationInterval);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setFastestInterval(fastestLocationInterval);
		googleApiClient =new GoogleApiClient.Builder(ParkingMarker.this)
	    .addConnectionCallbacks(this)
	    .addOnConnectionFailedListener(this)
	    .addApi(LocationServices.API).build();
		// Connection is asynchronous; the result arrives in onConnected or onConnectionFailed.
		googleApiClient.connect();
		// One editor, created here, is reused by every save and clear.
		preferences =getSharedPreferences(getPackageName(), MODE_PRIVATE);
		preferencesEditor =preferences.edit();
		exceptionHandler = new CrashHandler(ParkingMarker.this);
		// CrashHandler becomes the default handler for uncaught exceptions on threads that set
		// none of their own.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.parkingmarker);
		// googleMap stays null until onMapReady receives it.
		mapFragment.getMapAsync(this);
		// Both buttons stay hidden until restoreParkedState runs with both a map and a fix.
		parkHereButton.setVisibility(View.INVISIBLE);
		directionButton.setVisibility(View.INVISIBLE);		
		titleView=(TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.parkingmarker));		
	}
	/**
	 * Coordinates are stored as strings by concatenation, so readers parse them back with
	 * Double.parseDouble; commit writes synchronously before returning.
	 */
	private void saveParkedLocation(double latitude,double longitude)
	{		
		preferencesEditor.putBoolean("parkingStatus", true);
	   preferencesEditor.putString("latitude", latitude+"");
	   preferencesEditor.putString("longitude", longitude+"");
	   preferencesEditor.commit();
	}
	/**
	 * Appends one line, prefixed with the current date and time in the default locale format, to
	 * ParkingMarker.txt in a log folder named after the app on external storage. Nothing is
	 * written when storage is not mounted, and exceptions are only printed, so logging never stops
	 * the caller.
	 */
	private void writeLog(String logData) 
	{
       if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
	   {
		 try 
	      {
	         File externalStoragePath = Environment.getExternalStorageDirectory();
	         String currentDateTimeFormat = DateFormat.getDateTimeInstance().format(new Date());
	         File parentDir = new File(externalStoragePath.getAbsolutePath() + "/"+getResources().getString(R.string.app_name)+"/log");
	         if (!parentDir.exists()) 
	         {
	        	 // If mkdirs fails, the FileWriter below throws an IOException that the catch
	        	 // absorbs.
	        	 parentDir.mkdirs();
	         }
	         File logFile = new File(parentDir, "ParkingMarker"+".txt");
	         if (!logFile.exists()) 
	         {
	           BufferedWriter logFileWriter = new BufferedWriter(new FileWriter(logFile,true));
	           logFileWriter.append("Parking Marker Log at:" + currentDateTimeFormat + logData);
	           logFileWriter.newLine();
	           logFileWriter.close();
	         }
	         else
	         {
	            BufferedWriter logFileWriter = new BufferedWriter(new FileWriter(logFile,true));
	            logFileWriter.append("Parking Marker Log at:" + currentDateTimeFormat + logData);
	            logFileWriter.newLine();
	            logFileWriter.close();
	         }
         } catch (IOException e) 
         {
        	 e.printStackTrace();
         }
		 catch (Exception e) 
		 {
			 e.printStackTrace();
		 }
	    }
	}
	
	/**
	 * Prefers the map's my-location dot, then the last fix from the fused provider, and returns
	 * null when neither exists. It reads googleMap first, so callers reach it only after the map
	 * is ready: restoreParkedState returns early without a map, and the direction button becomes
	 * visible only through that method or the park button.
	 */
	private LatLng getUserLocation()
	{
		writeLog("Inside Trying to get User Location::");
		Location location=googleMap.getMyLocation();
		if (location != null) {
			LatLng userLocation=new LatLng(location.getLatitude(),location.getLongitude());
			writeLog("Inside we got User Location::from Default Google Map::");
			return userLocation;
		} else {
			if (currentLocation != null) {
				LatLng userLocation = new LatLng(
						currentLocation.getLatitude(),
						currentLocation.getLongitude());
				writeLog("Inside we got User Location::from Location Class::");
				return userLocation;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Does nothing until onMapReady has set googleMap, because both branches draw on the map or
	 * move its camera. onMapReady calls it again when a fix arrived first.
	 */
	private void restoreParkedState() 
	{
		if (googleMap == null)
		{
			return;
		}
		// Showing the buttons here ties their appearance to having both a map and a fix.
		parkHereButton.setVisibility(View.VISIBLE);
		directionButton.setVisibility(View.VISIBLE);
		if (preferences.getBoolean("parkingStatus", false)) 
		{
			// A missing string falls back to "0.00", which parses to 0 and is filtered by the zero
			// check below.
			parkedLatitude =Double.parseDouble(preferences.getString("latitude", "0.00"));
			parkedLongitude =Double.parseDouble(preferences.getString("longitude", "0.00"));
			if (parkedLatitude != 0 && parkedLongitude != 0) {
				parkedLocation=new LatLng(parkedLatitude,parkedLongitude);
				// Zoom 13.2 and tilt 15; a bearing of 360 degrees points north, the same as 0.
				cameraPosition =new CameraPosition.Builder().target(parkedLocation).zoom(13.2F).bearing(360).tilt(15)
								.build();
				googleMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.car))
				.position(parkedLocation));
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				writeLog("Successfully Plotted already Parked Location::");
			} 
			// The label switches to clear even when a zero coordinate skipped the marker.
			parkHereButton.setText(getResources().getString(R.string.clear));
			directionButton.setVisibility(View.VISIBLE);
		} else 
		{
			parkHereButton.setText(getResources().getString(R.string.park_here));
			directionButton.setVisibility(View.INVISIBLE);
			LatLng userLocation=null;
			// lastLocation exists only when onConnected found a cached fix; otherwise the map dot
			// or currentLocation is tried.
			if (lastLocation != null) {
				userLocation = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());
			} else {
				userLocation = getUserLocation();
			}
			if (userLocation != null && userLocation.latitude != 0
					&& userLocation.longitude != 0) {
				cameraPosition = new CameraPosition.Builder()
						.target(userLocation).zoom(13.2F).bearing(360)
						.tilt(15).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				writeLog("Successfully zoomed to Location::");
			} 
		}
	}
	public void stopLocationUpdates()
	{
		try 
		{
			writeLog("Parking Screen : Stoping GPS:::");
			// Removes the updates and disconnects the client, then drops the references; after
			// this, googleApiClient and locationRequest are null. The null checks let this method
			// run more than once, for example from the back button and then again from
			// onBackPressed, writing only log lines the second time.
			if (googleApiClient != null) 
			{
				if(googleApiClient.isConnected())
				{
					writeLog("Parking Screen : Removing Updates:::");
					// Removal needs a connected client, so it is skipped while still connecting,
					// but disconnect below runs either way.
					LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
				}
				googleApiClient.disconnect();
				googleApiClient = null;
			}
			if (locationRequest != null) 
			{
				writeLog("Parking Screen : Removing Request:::");
				locationRequest = null;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Code 111 with RESULT_OK ends this screen and reports RESULT_OK to the caller.
	    if (requestCode == 111) 
	    {
	        if(resultCode == RESULT_OK) 
	        {
	        	setResult(RESULT_OK);
				finish();
	        }
	    }
	    else if (requestCode == 20000 && resultCode == RESULT_OK && googleApiClient != null)
	    {
	        // The resolution dialog fixed the connection problem, so the client connects again.
	        googleApiClient.connect();
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // With the permission granted, the map and the connected client do what they skipped
	    // without it.
	    if (requestCode == 111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	    {
	        mapFragment.getMapAsync(this);
	        if (googleApiClient != null && googleApiClient.isConnected())
	        {
	            onConnected(null);
	        }
	    }
	}

	/**
	 * Stops location work and runs the application cleanup before the default handling finishes
	 * the activity.
	 */
	@Override
	public void onBackPressed() 
	{
		stopLocationUpdates();
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		// Home finishes with RESULT_OK; back sets RESULT_CANCELED and goes through onBackPressed,
		// which calls stopLocationUpdates again.
		case R.id.home:
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
			stopLocationUpdates();
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.back:
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.back_clicked));
			stopLocationUpdates();
			setResult(RESULT_CANCELED);
			onBackPressed();
			break;
		case R.id.direction:
			if(DealershipApplication.isNetworkAvailable(ParkingMarker.this))
			{
				DealershipApplication.trackEvent("Direction Clicked", getResources().getString(R.string.direction_clicked));
				// Read before the saved check; if it is null, no route is launched and nothing is
				// shown to the user.
				LatLng userLocation=getUserLocation();
				// Directions go to the saved spot.
				if(preferences.getBoolean("parkingStatus", false))
				{
					LatLng destinationLocation=new LatLng(Double.parseDouble(preferences.getString("latitude", "0.00")), Double.parseDouble(preferences.getString("longitude", "0.00")));
					if (userLocation != null && destinationLocation.latitude != 0
							&& destinationLocation.longitude != 0) 
					{
						// Example URI: saddr=40.1,-75.2&daddr=40.3,-75.0&mode=driving. The start
						// point is the device location and the end point is the saved spot.
						String uri = "http://maps.google.com/maps?saddr="+ userLocation.latitude + ","+ userLocation.longitude+ "&daddr="+ destinationLocation.latitude + "," + destinationLocation.longitude+ "&mode=driving";
						CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
						CustomTabsIntent customTabsIntent = builder.build();
						// Opens the route in a Custom Tab, a browser view shown over this app.
						customTabsIntent.launchUrl(this,Uri.parse(uri));
						
					}
				}
			}
			else
			{
				new CustomToast(ParkingMarker.this, getResources().getString(R.string.no_internet));
			}
			break;
		case R.id.park_here:
			// The button's label doubles as the state: the park_here text means no spot is saved
			// and anything else means clear. The comparison ignores case.
			if(parkHereButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.park_here)))
			{
				DealershipApplication.trackEvent("Park Here Clicked", getResources().getString(R.string.park_here_clicked));
				// A prior map tap is required; the device's own position is not used here, and a
				// missing tap is only logged.
				if (userTappedLocation != null) {
					googleMap.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.car))
					.position(new LatLng(userTappedLocation.latitude,userTappedLocation.longitude)));
					cameraPosition =new CameraPosition.Builder().target(new LatLng(userTappedLocation.latitude, userTappedLocation.longitude)).zoom(13.2F).bearing(360).tilt(15)
									.build();
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					parkHereButton.setText(getResources().getString(R.string.clear));
					directionButton.setVisibility(View.VISIBLE);
					saveParkedLocation(userTappedLocation.latitude, userTappedLocation.longitude);
				} else {
					writeLog("Could not Get GPS Location:::");
				}
			}
			else
			{
				// Clearing removes every marker, including the red your-location one, and stores
				// "0.0" strings that restoreParkedState treats as no spot. userTappedLocation is
				// kept, so pressing park again saves the previous tap.
				googleMap.clear();
				parkHereButton.setText(getResources().getString(R.string.park_here));
				directionButton.setVisibility(View.INVISIBLE);
				preferencesEditor.putBoolean("parkingStatus", false);
			   preferencesEditor.putString("latitude", "0.0");
			   preferencesEditor.putString("longitude", "0.0");
			   preferencesEditor.commit();
			}
			break;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) 
	{
		writeLog("Parking Screen : Location Service Connected:::");
		// Without either location permission nothing happens here, and the loading view stays up
		// until onRequestPermissionsResult calls this again.
		if (androidx.core.content.ContextCompat.checkSelfPermission(ParkingMarker.this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||androidx.core.content.ContextCompat.checkSelfPermission(ParkingMarker.this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) 
		{
			// Only one fix is used. Once it arrives the parked state is drawn and the client is
			// disconnected and dropped.
			Location location =LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			if(location != null)
			{
				lastLocation=location;					
				// The order matters: restoreParkedState reads the two fields set here, and
				// stopLocationUpdates then nulls the client, so nothing after it may use
				// googleApiClient.
				loadingView.setVisibility(View.INVISIBLE);
				writeLog("Parking Screen : ON Location Changed:::");
				currentLocation=location;
				restoreParkedState();			
				stopLocationUpdates();
				if(loadingView!=null)
				{
					loadingView.setVisibility(View.INVISIBLE);
				}
				Log.d("currentLocation:",location.getLongitude()+" , "+location.getLatitude()+" : "+location.getAccuracy());
			}
			else
			{
				// No cached fix: onLocationChanged gets the first one.
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Only failures with a resolution are handled: Play services shows its dialog and the
		// result comes back to onActivityResult with code 20000. Other failures leave the loading
		// view up.
		if (connectionResult.hasResolution()){ 
	          try{ 
	              //Google resolution dialog box
	              connectionResult.startResolutionForResult(ParkingMarker.this, 20000); 
	          }catch (IntentSender.SendIntentException e) {e.printStackTrace();} 
	      } 
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only logged; no reconnect is attempted.
		writeLog("Parking Screen : Location Service onConnectionSuspended:::");
	}
	@Override
	protected void onDestroy() 
	{
		// stopLocationUpdates checks for null before touching the client, so an earlier call from
		// back or home causes no second disconnect.
		stopLocationUpdates();
		DealershipApplication.cleanup();
		super.onDestroy();
		
	}
	@Override
	public void onLocationChanged(Location location) {
		// Reached through requestLocationUpdates in onConnected; the first non-null fix draws the
		// state, then the listener is removed and the client dropped.
		if(location!=null)
		{
			writeLog("Parking Screen : ON Location Changed:::");
			currentLocation=location;
			
			restoreParkedState();			
			stopLocationUpdates();
			if(loadingView!=null)
			{
				loadingView.setVisibility(View.INVISIBLE);
			}
			
		}
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Notifies the application class on every start, including a return from the directions
		// tab.
		DealershipApplication.onAppStart();			
	}
	@Override
	public void onMapReady(final GoogleMap googleMapRecevied) 
	{
		this.googleMap=googleMapRecevied;
		// Without location permission the map is kept but gets no my-location layer or tap
		// listener; a later grant triggers getMapAsync again.
		if (androidx.core.content.ContextCompat.checkSelfPermission(ParkingMarker.this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||androidx.core.content.ContextCompat.checkSelfPermission(ParkingMarker.this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) 
		{
			this.googleMap.setMyLocationEnabled(true);
			this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() 
			{
				@Override
				public void onMapClick(LatLng latLng) 
				{
					// Each tap clears all markers and draws one car marker at the tapped point, so
					// only the latest tap is shown and can be saved.
					if(latLng!=null)
					{
						userTappedLocation=latLng;
						Log.d("userTappedLocation", ""+latLng.latitude+latLng.longitude);
						googleMap.clear();
						googleMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.car))
						.position(new LatLng(userTappedLocation.latitude,userTappedLocation.longitude)));	
					}
				}
			});
			// Covers a fix that arrived before the map, when restoreParkedState had returned
			// early.
			if(currentLocation!=null)
			{
			  restoreParkedState();
			}
			if(lastLocation!=null)
			{
			  // The red marker shows the cached fix; the camera then moves to cameraPosition as
			  // last built by restoreParkedState.
			  googleMap.addMarker(new MarkerOptions().position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
							.title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_red)).visible(true));
			  this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
			}
		}
}
