/*
 * Lists the user's vehicles from the local vehicle table as single-choice rows and sends a new
 * mileage for the checked one. onClick checks the choice, the text and the network, then posts the
 * full vehicle profile through WebServiceTask. onResponse gets the reply and writes the mileage
 * into the local row only when resultCode is 0, then reloads the list. The fields selectedVehicle
 * and newMileage carry the request's data from onClick to onResponse.
 */
package com;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.CustomToast;
import com.support.WebServiceTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mileage tile's screen: the user's vehicles with their stored mileage. A new reading for the
 * chosen vehicle is sent with the vehicle service (ChangeVehicleProfile) and, once the server
 * accepts it, stored in the vehicle table.
 */
public class Mileage extends BaseActivity implements View.OnClickListener, WebServiceTask.ResponseListener {

    private ListView vehicleList;
    private EditText mileageField;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Rows in table order. List position i shows vehicles.get(i), which is how a checked position
     * finds its vehicle.
     */
    private ArrayList<HashMap<String, String>> vehicles;
    /**
     * Set in onClick just before the request and read back in onResponse, together with
     * newMileage. A later save overwrites both.
     */
    private HashMap<String, String> selectedVehicle;
    private String newMileage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mileage);
        database = DealershipApplication.getDatabase(this);
        dbHelper = DealershipApplication.getDbHelper(this);
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.mileage));
        vehicleList = (ListView) findViewById(R.id.vehicle_list);
        vehicleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mileageField = (EditText) findViewById(R.id.mileage_reading);
        ((Button) findViewById(R.id.save_mileage)).setOnClickListener(this);
        ((Button) findViewById(R.id.home)).setOnClickListener(this);
        loadVehicles();
    }

    /** Each row of the vehicle table, shown as "year make model: mileage". */
    private void loadVehicles() {
        // getTableData reads through the application's shared database, not the database field,
        // and returns every column as a string keyed by column name.
        vehicles = DatabaseHelper.getTableData("vehicle");
        ArrayList<String> rows = new ArrayList<String>();
        for (HashMap<String, String> vehicle : vehicles) {
            // A NULL column prints as the text null here, as Java string concatenation does.
            rows.add(vehicle.get("year") + " " + vehicle.get("make") + " " + vehicle.get("model")
                    + ": " + vehicle.get("mileage"));
        }
        vehicleList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, rows));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.save_mileage:
                // INVALID_POSITION when no row is checked, for example right after the list loads.
                int position = vehicleList.getCheckedItemPosition();
                // Trimmed, so spaces alone count as empty. No numeric check is made, and the text
                // is sent as typed.
                newMileage = mileageField.getText().toString().trim();
                // Checked in order: selection, then text, then network. Each failure shows a toast
                // and sends nothing.
                if (position == ListView.INVALID_POSITION) {
                    new CustomToast(this, getResources().getString(R.string.select_vehicle_toast));
                } else if (newMileage.length() == 0) {
                    new CustomToast(this, "Please enter the new mileage.");
                } else if (!DealershipApplication.isNetworkAvailable(this)) {
                    new CustomToast(this, getResources().getString(R.string.no_internet));
                } else {
                    // The position indexes vehicles because loadVehicles built the rows in the
                    // same order.
                    selectedVehicle = vehicles.get(position);
                    SharedPreferences preferences = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                    JSONObject recordsObject = new JSONObject();
                    try {
                        // The whole profile is sent again, as VehicleProfileForm does, with the new
                        // mileage.
                        recordsObject.put("webservice", DealershipApplication.changeVehicleMethod);
                        recordsObject.put("vehicleId", selectedVehicle.get("vehicleid"));
                        // Null when no user_id was saved in the com.dealership preferences file.
                        // JSONObject.put with a null value removes the key, so userId is then
                        // absent from the request.
                        recordsObject.put("userId", preferences.getString("user_id", null));
                        recordsObject.put("make", selectedVehicle.get("make"));
                        recordsObject.put("model", selectedVehicle.get("model"));
                        recordsObject.put("year", selectedVehicle.get("year"));
                        recordsObject.put("transmission", selectedVehicle.get("transmission"));
                        recordsObject.put("mileage", newMileage);
                        // Local column names differ from the request keys: vin is sent as VIN and
                        // additional_comments as comments.
                        recordsObject.put("VIN", selectedVehicle.get("vin"));
                        recordsObject.put("comments", selectedVehicle.get("additional_comments"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This activity is passed as the ResponseListener, which is how the reply
                    // reaches onResponse.
                    new WebServiceTask(this, this).execute(recordsObject.toString());
                }
                break;
        }
    }

    /** A resultCode of 0 stores the new mileage in the vehicle's row; anything else changes nothing. */
    @Override
    public void onResponse(String response) {
        try {
            // Any code but 0, a reply that is not JSON or lacks resultCode, and any exception
            // below all end at the error toast.
            if (new JSONObject(response).getString("resultCode").equals("0")) {
                Bundle values = new Bundle();
                // The row's _id is put under id so that saveVehicle updates that row instead of
                // inserting a new one.
                values.putInt("id", Integer.parseInt(selectedVehicle.get("_id")));
                values.putString("mileage", newMileage);
                // The Bundle holds only id and mileage, so only the mileage column of that row
                // changes.
                dbHelper.saveVehicle(database, values);
                mileageField.setText("");
                // Reloading rebuilds the rows so the list shows the new mileage.
                loadVehicles();
                new CustomToast(this, getResources().getString(R.string.saved_success));
                // Returning here keeps the success path from also showing the error toast.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new CustomToast(this, getResources().getString(R.string.error_on_save));
    }
}
