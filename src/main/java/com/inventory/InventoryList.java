/*
 * Parses the JSON inventory array passed in the "data" extra into Car rows and shows them in a
 * ListView, filtered by the "type" extra: 1 keeps every entry, 2 only stock types NEW or N, and 3
 * only USED or U. onCreate fills several parallel lists in the same order as cars, so a clicked
 * row position indexes the stock number, raw entry JSON and year, make and model of that same car.
 * A click opens InventoryCarDetails with request code 111, and a RESULT_OK reply makes this screen
 * pass RESULT_OK up and finish. CarAdapter builds each row and hands the first image URL to the
 * shared ImageLoader.
 */
package com.inventory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryList extends BaseActivity
{
	private CarAdapter adapter;
	private ListView listView;
	private TextView noDataText;
	/**
	 * Stock numbers per filter; only the list matching type is filled, and it stays index-aligned
	 * with cars.
	 */
	private ArrayList<String>allStockNumbers,newStockNumbers,usedStockNumbers;
	private ArrayList<Car> cars;
	/**
	 * Raw JSON string of each kept entry, one list per filter, aligned by index with cars and the
	 * stock-number list of the same type.
	 */
	private ArrayList<String> allCarJson, newCarJson,usedCarJson;
	private JSONArray inventoryArray;
	private String dataJson ="";
	private Intent intent;
	/**
	 * Year, make and model of each kept car, filled for whichever type is active; only type 1
	 * clicks forward them.
	 */
	private ArrayList<String> years;
	private ArrayList<String> makes;
	private ArrayList<String> models;

	/**
	 * Filter from the intent: 1 all, 2 new, 3 used. It stays 0 when the extra is absent, and then
	 * no entry is kept.
	 */
	private int type;

    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;

    private CrashHandler exceptionHandler;

    private JSONObject imageObject;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 111 is the code used to start InventoryCarDetails. Passing RESULT_OK on before
		// finishing lets the caller close as well.
		if (requestCode == 111 && resultCode == RESULT_OK) {

			setResult(RESULT_OK);

			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_list);

		allStockNumbers = new ArrayList<String>();
		newStockNumbers = new ArrayList<String>();
		usedStockNumbers = new ArrayList<String>();
		years = new ArrayList<String>();
		models = new ArrayList<String>();
		makes = new ArrayList<String>();

        // The singleton loader is initialised with default settings here, before any row asks it
        // for an image.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(
                this));

        // Rows show the launcher icon while loading, cache images in memory and on disk, and reset
        // the ImageView before each load.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder option = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        option.showImageOnLoading(R.drawable.launch_icon);

        option.cacheInMemory();

        option.cacheOnDisc();

        option.resetViewBeforeLoading();

        imageOptions = option.build();

		// Installs CrashHandler as the default handler for uncaught exceptions on every thread of
		// the process.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler =
				new CrashHandler(this));

		listView = (ListView) findViewById(R.id.carList);

		noDataText = (TextView) findViewById(R.id.noData);

		intent = getIntent();

		if (intent.hasExtra("type")) {
			type = intent.getIntExtra("type", 0);
		}
		
		cars = new ArrayList<Car>();
		allCarJson = new ArrayList<String>();
		newCarJson = new ArrayList<String>();
		usedCarJson = new ArrayList<String>();
		
		if (intent.hasExtra("data")) {
			
			dataJson = intent.getStringExtra("data");
		
			try
			{
				inventoryArray = new JSONArray(dataJson);
				
				// j, k and l count the entries added to allCarJson, newCarJson and usedCarJson.
				// Each one equals its list's size, so add(index, ...) appends.
				int j = 0, k = 0, l = 0;
				
				for (int i = 0; i < inventoryArray.length(); i++) {
					
					JSONObject dataObject = null;
					
					dataObject = new JSONObject(inventoryArray.getString(i));
					
					// A missing key makes getString throw, which ends the loop at that entry; cars
					// added before it stay listed.
					String stockType = dataObject.getString("stock_type").toUpperCase();

					String stockNumberStr = dataObject.getString("stock_number");

					String yearStr = dataObject.getString("year");

					String makeStr = dataObject.getString("c_make");

					String modelStr = dataObject.getString("model_type");

					if (stockNumberStr == null || yearStr == null || makeStr == null
							|| modelStr == null) {
						continue;
					}

					// JSON null reads as the text "null" through getString. Such entries, and
					// empty stock numbers, are skipped before any list is touched, so the lists
					// stay aligned.
					if (TextUtils.isEmpty(stockNumberStr) || stockNumberStr.equalsIgnoreCase("null")) {
						continue;
					}
					
					// This branch and the one below apply the same stock-type test, so each stock
					// number and each Car land at the same index.
					if (type ==1) {
						allStockNumbers.add(dataObject.getString("stock_number"));

						years.add(dataObject.getString("year"));

						makes.add(dataObject.getString("c_make"));

						models.add(dataObject.getString("model_type"));
					}
					else if (type ==2) {
						if (stockType.equalsIgnoreCase("New") || stockType.equalsIgnoreCase("N")) {
							newStockNumbers.add(dataObject.getString("stock_number"));

							years.add(dataObject.getString("year"));

							makes.add(dataObject.getString("c_make"));

							models.add(dataObject.getString("model_type"));
						}
					} else if (type ==3) {
						
						if (stockType.equalsIgnoreCase("Used") || stockType.equalsIgnoreCase("U")) {
							usedStockNumbers.add(dataObject.getString("stock_number"));

							years.add(dataObject.getString("year"));

							makes.add(dataObject.getString("c_make"));

							models.add(dataObject.getString("model_type"));
						}
					} 
					
					// imageaddresses must hold a JSON array string; only the first element's
					// imageURL is used. The text "null" becomes null, so the adapter skips loading
					// it.
					JSONArray imagesArray = new JSONArray(dataObject.getString("imageaddresses"));

					String imageURL = "";

					if (imagesArray.length() != 0) {
						
						imageObject = new JSONObject(
								imagesArray.getString(0));
						imageURL = imageObject.getString("imageURL");
						if (imageURL.equalsIgnoreCase("null")) {
							imageURL = null;
						}
					}

					// The row model comes from s_model, the subtitle from model_type and the price
					// from list.
					Car car = new Car(dataObject.getString("year"),dataObject.getString("c_make"),dataObject.getString("s_model"),dataObject.getString("list"),
							imageURL, dataObject.getString("model_type"));
					
					if (type == 1) {

						cars.add(car);
						allCarJson.add(j, inventoryArray.getString(i));
						j++;
					} 
					else if (type ==2) {

						if (dataObject.getString("stock_type").toUpperCase().equals("NEW") || dataObject.getString("stock_type").toUpperCase().equals("N")) {

								cars.add(car);
							newCarJson.add(k, inventoryArray.getString(i));
							k++;
						}
					}
					else if (type ==3) {

						if (dataObject.getString("stock_type").toUpperCase().equals("USED") || dataObject.getString("stock_type").toUpperCase().equals("U")) {

							cars.add(car);
							usedCarJson.add(l, inventoryArray.getString(i));
							l++;
						}
					}
				}
			}
			catch (JSONException e)
			{
				
				e.printStackTrace();
			}
		}
		
		// With no cars, noDataText keeps the visibility set by the layout.
		if (cars != null && cars.size() > 0)
		{
			noDataText.setVisibility(View.GONE);
		}
		adapter = new CarAdapter(this, cars);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentItem, View v, int pos, long id)
			{
				try
				{
					// Details open only when a network is available; otherwise a toast is shown.
					// Any exception, such as a bad index, is printed and the click is ignored.
					if (DealershipApplication.isNetworkAvailable(InventoryList.this)) {

						DealershipApplication.trackEvent("Inventory Car details Clicked", getResources().getString(R.string.inventory_car_details_screen));

						Intent intent = new Intent(getBaseContext(), InventoryCarDetails.class);

						if (type == 1)
						{


							if (allStockNumbers.get(pos).equals("null")) {

								new CustomToast(getBaseContext(), "StockNo is empty ");

								return;
							}

							// Only type 1 sends year, make and model; types 2 and 3 send just data
							// and stockNo.
							intent.putExtra("data", allCarJson.get(pos));
							intent.putExtra("stockNo", allStockNumbers.get(pos));
                            intent.putExtra("year", years.get(pos));
                            intent.putExtra("make", makes.get(pos));
                            intent.putExtra("model", models.get(pos));
							// Code 111 matches the check in onActivityResult, which closes this
							// list when the details screen returns RESULT_OK.
							startActivityForResult(intent, 111);
						}
						else if (type == 2)
						{
							if (newStockNumbers.get(pos).equals("null")) {

								new CustomToast(getBaseContext(), "StockNo is empty ");

								return;
							}
							
							intent.putExtra("data", newCarJson.get(pos));
							intent.putExtra("stockNo", newStockNumbers.get(pos));
							startActivityForResult(intent, 111);
						}
						else if (type == 3)
						{
							if (usedStockNumbers.get(pos).equals("null")) {

								new CustomToast(getBaseContext(), "StockNo is empty ");

								return;
							}
							intent.putExtra("data", usedCarJson.get(pos));
							intent.putExtra("stockNo", usedStockNumbers.get(pos));
							startActivityForResult(intent, 111);
						}
					} else {

						new CustomToast(InventoryList.this, getResources().getString(R.string.no_internet));
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Holds the display strings of one row. CarAdapter reads them through the getters.
	 */
	public class Car implements Parcelable
	{
		private String year;
		private String make;
		private String model;
		private String price;
		private String imageUrl;
		private String modelType;
		
		public Car(String year, String make, String model, String price, String imageUrl, String modelType)
		{
			this.year = year;
			this.make = make;
			this.model = model;
			this.price = price;
			this.imageUrl = imageUrl;
			this.modelType = modelType;
		}
		
		public String getImageUrl()
		{
			return imageUrl;
		}

		public String getMake()
		{
			return make;
		}
		
		public String getModel()
		{
			return model;
		}

		public String getModelType() {

			return modelType;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}
		public String getPrice()
		{
			return price;
		}
		
		public String getYear()
		{
			return year;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
		}
		
	}

	
	/**
	 * Inflates a new row on every call without reusing convertView. The title joins year, make and
	 * model with spaces, e.g. "2019 X Y".
	 */
	public class CarAdapter extends ArrayAdapter<Car>
	{
		private final Context context;
		
		public CarAdapter(Context context, List<Car> values)
		{
			super(context, R.layout.car_listitem, values);
			this.context = context;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The item is kept in the field car, but it is only read during this call.
			car = getItem(position);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View rowView = inflater.inflate(R.layout.car_listitem, parent, false);
			
			TextView carName = (TextView) rowView.findViewById(R.id.carName);

			TextView carModel = (TextView) rowView.findViewById(R.id.carModel);

			TextView carPrice = (TextView) rowView.findViewById(R.id.carPrice);
			
			ImageView carImage = (ImageView)rowView.findViewById(R.id.carImage);
			
			carName.setText(car.getYear() + " " + car.getMake() + " " + car.getModel());

			carModel.setText(car.getModelType());
			
			// Commas are removed and spaces trimmed before the dollar sign is added, e.g. "25,995
			// " shows as "$25995".
			carPrice.setText("$" + car.getPrice().replace(",","").trim());
			
			String url = car.getImageUrl();
			
			// An image is requested only for a non-empty URL. Otherwise the ImageView keeps what
			// the layout gives it.
			if (url != null && !TextUtils.isEmpty(url))
			{
     			imageLoader.displayImage(car.getImageUrl(),carImage, imageOptions);
			}
			
			return rowView;
		}
		Car car;
		
	}
	
}
