/*
 * onCreate reads the dealer's name, address and coordinates from the starting intent, shows the
 * text at once and asks the map fragment for its map. onMapReady, called later, places a marker
 * and centres the view. The fields are set before getMapAsync, so the callback always sees them.
 */
package com.nornerex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.BaseActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

/**
 * Shows the dealer on a map, as ParkingMarker shows a parked spot. Started by DealerInfo with the
 * extras "dealername", "dealeraddress" and the Bundle "dealer_location" (lat, lng). Home returns
 * RESULT_OK, back RESULT_CANCELED.
 */
public class DealerLocation extends BaseActivity implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Either may be null when its extra is missing. The TextViews then show nothing and the marker
     * has no title.
     */
    private String dealerName, dealerAddress;
    /**
     * Null when no dealer_location Bundle was passed.
     */
    private LatLng dealerLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dealer_location);
        Intent intent = getIntent();
        dealerName = intent.getStringExtra("dealername");
        dealerAddress = intent.getStringExtra("dealeraddress");
        Bundle location = intent.getBundleExtra("dealer_location");
        if (location != null) {
            // A Bundle lacking lat or lng gives 0.0 for that value, since getDouble returns 0.0
            // for a missing key.
            dealerLatLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        }
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.location));
        ((TextView) findViewById(R.id.dealer_name)).setText(dealerName);
        ((TextView) findViewById(R.id.address)).setText(dealerAddress);
        Button backButton = (Button) findViewById(R.id.back);
        Button homeButton = (Button) findViewById(R.id.home);
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        // The layout must hold a MapFragment with id dealer_map, or this call throws a
        // NullPointerException.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.dealer_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without coordinates the map stays on its default view.
        if (dealerLatLng != null) {
            googleMap.addMarker(new MarkerOptions().position(dealerLatLng).title(dealerName).snippet(dealerAddress));
            // Centres on the marker at zoom level 15.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(dealerLatLng, 15));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home:
                // Only home is reported to trackEvent. Back just returns RESULT_CANCELED.
                DealershipApplication.trackEvent("Home Pressed", getResources().getString(R.string.home_clicked));
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.back:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
