/*
 * Lets the user enter the other driver's details and attach up to three photos for the collision
 * whose id is stored under "collision_id" in the "com.dealership" preferences. onCreateView reads
 * that id, fills the six text fields from the collision row and loads stored photos in the
 * background through LoadImageTask. Tapping a photo slot records the slot, then opens either a
 * picker or a preview popup with a replace button, and onActivityResult applies the returned image
 * by request code. Saving writes the fields and photo paths to the local collision row and then
 * posts them as JSON. handleSubmitResponse updates preferences and calls SaveCallback when the
 * server accepts the data. Most state sits in static fields shared by every instance and is
 * reassigned each time the view is created.
 */
package com.zalvorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.BaseFragment;
import com.database.DatabaseHelper;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.LoadingDialog;
import com.support.WebServiceTask;
import com.support.WebServiceTask.ResponseListener;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description Other Driver Information screen.
 */
public class Other_Driver_Info extends BaseFragment implements
		View.OnClickListener,ResponseListener {

	/**
	 * Static, so the views belong to whichever instance last ran onCreateView; the listeners, the
	 * tasks and submitInfo all read them from here.
	 */
	private static EditText driverNameField,phoneField, licenseField, plateField, insuranceField, policyField;

	/**
	 * Set to the host activity in onCreateView and used by dialogs, toasts, decoding and the web
	 * task, so none of these can run before the view exists.
	 */
	private static Context context;

	// Declarations
	private static SharedPreferences prefs;
	/**
	 * onClick sets exactly one of these true for the tapped slot; onActivityResult uses them for
	 * request codes 0 and 100 to choose which slot receives the image.
	 */
	private static boolean editingImage1, editingImage2, editingImage3;
	/**
	 * Set true by changeWatcher and by SetImageTask; nothing here resets it.
	 */
	public static boolean dataChanged;
	/**
	 * requestJson is recreated in saveInfo and onCreateView before submitInfo fills it; response
	 * holds the last parsed server reply.
	 */
	private static JSONObject requestJson, response;
	private CrashHandler exceptionHandler;
	private Button saveButton;
	private ResponseListener submitListener;
	private TextView image1Label,image2Label,image3Label;
	
	/**
	 * image1Path to image3Path are saved into the columns collision_image6 to collision_image8 by
	 * saveInfo. photoPath is the camera output file chosen before the camera starts and read back
	 * when the result arrives.
	 */
	private static String collisionVehicle,
	image1Path, image2Path, image3Path, photoPath;
	/**
	 * Read from preferences with a default of 0, so a missing id makes every database lookup here
	 * use collision 0.
	 */
	private static int collisionId;
	/**
	 * A null bitmap for a slot sends the next tap on that slot to the photo source dialog instead
	 * of the preview popup.
	 */
	private static Bitmap image1Bitmap, image2Bitmap, image3Bitmap;
	private static ImageView image1View, image2View, image3View;
	/**
	 * Database handle and helper are fetched from DealershipApplication, both in onCreateView and
	 * again in saveInfo.
	 */
	private static SQLiteDatabase database;
	private static SharedPreferences.Editor prefsEditor;
	private static Cursor cursor;
	private static DatabaseHelper collisionDao;
	private static View rootView;
	private static String userId, screenName;
	private static Bundle bundle;
	/**
	 * Called after a successful save if it is non-null.
	 */
	private static SaveCallback saveCallback;
	/**
	 * Always three entries, one per slot index 0 to 2, created full of nulls in onCreateView and
	 * filled by restoreImages.
	 */
	private ArrayList<String> imagePaths;
	/**
	 * Any edit to any of the six text fields marks the screen as changed; the watcher is attached
	 * in onResume.
	 */
	public TextWatcher changeWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			dataChanged = true;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	
	/**
	 * Opens Crisp Image in a popup Window.
	 */
	private void showImagePopup(final Bitmap bitmap) {
		// The popup is focusable and centred over rootView. Any exception while building it is
		// printed, and the popup then does not appear.
		try {
			// inflate the replaceimage layout file
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			View customView = layoutInflater.inflate(R.layout.replaceimage,
					null);

			/*
			 * Instantiate PopupWindow Passing customView and dimensions for
			 * popup
			 */
			final PopupWindow popupWindow = new PopupWindow(customView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			
			//Display Popup in Center of Screen
			popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

			//Close PopUp Button
			Button closeButton = (Button) customView.findViewById(R.id.closebutton);
			
			//Image to be Displayed
			ImageView image = (ImageView) customView.findViewById(R.id.replace_image);
			
			//Set Selected Image to ImageView
			image.setImageBitmap(bitmap);

			//Replace Image
			Button replaceButton = (Button) customView.findViewById(R.id.replacebutton);
			// Replacing closes the preview and opens showSlotPhotoDialog, whose results return
			// with request codes 200 or 300 and are applied by pendingSlot rather than by the
			// editing flags.
			replaceButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					//Dismiss Popup
					popupWindow.dismiss();
					
					//Show Dialog
					showSlotPhotoDialog();
				}
			});
			
			//close the popup window on button click
			closeButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Loads a bitmap from the given file path or content uri.
	 */
	private Bitmap loadBitmap(String imageAsset) {
		// Returns null for a null or empty string. A "content" URI goes through decodeUriBitmap.
		// Any other string is treated as a file path and decoded at sample size 10, and a
		// directory yields null.
		Bitmap bitmap = null;

		Uri uri;
		if (imageAsset != null)
			uri = Uri.parse(imageAsset);
		else
			return null;
		if (!TextUtils.isEmpty(imageAsset)) {

			// The File is built even for a content URI because decodeUriBitmap takes both the file
			// and the URI.
			File bitmapFile = new File(imageAsset);
			if (uri.toString().startsWith("content")) {
				bitmap = DealershipApplication.decodeUriBitmap(
						bitmapFile, uri, context);
				return bitmap;
			} else {
				if (!bitmapFile.isDirectory()) {
					int inSampleSize = 10;
					bitmap = DealershipApplication.decodeScaledBitmap(
							bitmapFile, inSampleSize, 0);
					return bitmap;
				}
			}
		} else {
			return null;
		}
		return bitmap;
	}

	/**
	 * Restore images from Database.
	 */
	private void restoreImages() {
		
		// Reads the current collision row. A path in columns 6, 7 or 8 is used first, and if it is
		// absent the path last remembered by DealershipApplication for that slot is used instead.
		cursor = collisionDao.getCollision(database,collisionId);
		if (cursor.moveToNext()) {
			image1Path=cursor.getString(cursor.getColumnIndex("collision_image6"));
			image2Path=cursor.getString(cursor.getColumnIndex("collision_image7"));
			image3Path=cursor.getString(cursor.getColumnIndex("collision_image8"));
			if (image1Path!=null&&image1Path!="") {
				imagePaths.set(0, image1Path);
			}
			else if (DealershipApplication.getStoredImage1()!=null&&DealershipApplication.getStoredImage1()!=""){
				image1Path=DealershipApplication.getStoredImage1();
				imagePaths.set(0, DealershipApplication.getStoredImage1());
			}
			if (image2Path!=null&&image2Path!="") {
				imagePaths.set(1, image2Path);
			}
			else if (DealershipApplication.getStoredImage2()!=null&&DealershipApplication.getStoredImage2()!="") {
				image2Path=DealershipApplication.getStoredImage2();
				imagePaths.set(1, DealershipApplication.getStoredImage2());
			}	
			// Slot 3 falls back only when its column value is null.
			if (image3Path!=null) {
				imagePaths.set(2, image3Path);
				
			} else if (DealershipApplication.getStoredImage3()!=null&&DealershipApplication.getStoredImage3()!="") {
				image3Path=DealershipApplication.getStoredImage3();
				imagePaths.set(2, DealershipApplication.getStoredImage3());
			}
			// The index i is passed as the slot, so 0, 1 and 2 fill image1, image2 and image3;
			// an empty slot stays null and is skipped.
			for(int i=0;i<imagePaths.size();i++)
				if(imagePaths.get(i)!=null)
					loadImageAsync(imagePaths.get(i),i); 
		}
	}
	/**
	 * Restore driver info from Database.
	 */
	private void restoreDriverInfo() {
		
		// With no row for collisionId the fields keep whatever they already show.
		cursor = collisionDao.getCollision(database,collisionId);
		
		if (cursor.moveToNext()) {
			
			// The plate field is filled from the column collision_other_driver_plate_pic and the
			// policy field from collision_other_driver_insurance_no_pic, the same keys saveInfo
			// writes them to.
			driverNameField.setText(cursor.getString(cursor.getColumnIndex("collision_other_drivername")));
			phoneField.setText(cursor.getString(cursor.getColumnIndex("collision_other_driverphone")));
			licenseField.setText(cursor.getString(cursor.getColumnIndex("collision_other_driverlic")));
			plateField.setText(cursor.getString(cursor.getColumnIndex("collision_other_driver_plate_pic")));
			insuranceField.setText(cursor.getString(cursor.getColumnIndex("collision_other_driver_insurance_co")));
			policyField.setText(cursor.getString(cursor.getColumnIndex("collision_other_driver_insurance_no_pic")));
			
			String driverName=cursor.getString(cursor.getColumnIndex("collision_other_drivername"));
			String phonenumber=cursor.getString(cursor.getColumnIndex("collision_other_driverphone"));
			String licenseplate=cursor.getString(cursor.getColumnIndex("collision_other_driver_plate_pic"));
			String licenseNumber=cursor.getString(cursor.getColumnIndex("collision_other_driver_plate_pic"));
			String insurranceCompany=cursor.getString(cursor.getColumnIndex("collision_other_driver_insurance_co"));
			String policyNumber=cursor.getString(cursor.getColumnIndex("collision_other_driver_insurance_no_pic"));
		}
	}

	/**
	 * Save the other driver data and submit it.
	 */
	private void saveAndContinue() {
		// Passes this fragment as the listener, so the server reply comes back through onResponse
		// and then handleSubmitResponse.
		saveInfo(submitListener);
	}

	/**
	 * Get Actual Path From Uri
	 */
	public String getPathFromUri(Uri contentUri) {

		// Asks the media provider for the DATA column of the picked URI. A null cursor gives null,
		// and callers treat null as an unreadable image.
		String[] proj = { MediaStore.Images.Media.DATA };

		Cursor cursor = getActivity().managedQuery(contentUri, proj,
				null, null, null);
		if (cursor == null) {
			return null;
		} else {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
	}

	/**
	 * Starts a new async task to replace the image.
	 */
	public void setPendingImage(Bitmap bitmap, String imageFile) {

		// The bitmap and path are kept in fields because SetImageTask takes no real arguments. Its
		// onPostExecute reads them on the UI thread and applies them to the slot named by
		// pendingSlot.
		pendingBitmap = bitmap;
		pendingPath = imageFile;
		new SetImageTask()
				.execute(new Bitmap[] {});
	}

	/**
	 * Submit other driver data to server.
	 */
	public void submitInfo(ResponseListener listener) {
		
		try {
			// The six fields are sent as typed. CollisionNo, PersonalProfileCollisionNo and the
			// empty plate and insurance-number keys are fixed values. A JSONException is printed
			// and the request is still sent with whatever was put before it.
			requestJson.put("userId", userId);
			requestJson.put("CollisionID",collisionId);
			requestJson.put("webservice", "submitOtherDriverInfo");
			requestJson.put("CollisionOtherDriverInsuranceCo",insuranceField.getText().toString());
			requestJson.put("CollisionOtherDriverName",driverNameField.getText().toString());	
			requestJson.put("CollisionOtherDriverLicPic",plateField.getText().toString());	
			requestJson.put("CollisionOtherDriverLic",licenseField.getText().toString());	
			requestJson.put("CollisionOtherDriverPhone",phoneField.getText().toString());	
			requestJson.put("CollisionNo","2");	
			requestJson.put("PersonalProfileUserId",userId);	
			requestJson.put("PersonalProfileCollisionNo","1");
			requestJson.put("CollisionOtherDriverPlate","");
			requestJson.put("CollisionOtherDriverPlatePic","");
			requestJson.put("CollisionOtherDriverInsuranceNoPic",policyField.getText().toString());
			requestJson.put("CollisionOtherDriverInsuranceNo","");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The listener given here is the one handed to WebServiceTask together with the serialized
		// request.
		new WebServiceTask(context, listener).execute(requestJson.toString());
	}
	
	/** Handling Response To Submit Button */
	public void handleSubmitResponse(String result) {
		
		try {
			// convert string to JSON and parse response
			response = new JSONObject(result);
			// resultCode arrives as a string and is parsed as an integer. A non-numeric value
			// throws NumberFormatException, which the JSONException handler does not catch.
			if (Integer.parseInt(response.getString("resultCode")) !=0) {
				prefsEditor.putString("user_id", null);
			} else {
				// On success the id and user are read again from preferences. The user default
				// here is "" rather than null, so the length test below works.
				prefs = context.getSharedPreferences("com.dealership",Context.MODE_PRIVATE);
				
				collisionId=prefs.getInt("collision_id", 0);
			
				prefsEditor = prefs.edit();
				userId = prefs.getString("user_id", "");
				collisionId = prefs.getInt("collision_id", 0);
				
				// Updates the bundle that saveInfo built, so it carries the collision id as it is
				// in preferences now.
				bundle.putInt("Id", collisionId);
				// The stored user_id is kept unless it is empty. Only then is the server's userId
				// used.
				prefsEditor.putString("user_id", userId != null && userId.length() > 0 ? userId: response.getString("userId"));
				// The success toast is shown, the preference change is committed, and only then is
				// the callback notified.
				new CustomToast(context, getResources().getString(R.string.saved_success));
				prefsEditor.commit();
				if (saveCallback != null) saveCallback.onSaved();
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Starts an async task to load image.
	 */
	public void loadImageAsync(final String imageFile, int slot) {
		try {
			// AsyncTask params are all String, so the slot travels as text, for example "2", and
			// is parsed back in doInBackground. The catch blocks cover only failures while
			// starting the task, because decoding runs on the worker thread.
			new LoadImageTask().execute(new String[] { imageFile,slot + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			new CustomToast(context, getResources().getString(R.string.out_of_memory));
		}
	}

	/**
	 * Show Dialog to chose photo from either camera or gallery.
	 */
	public void showSlotPhotoDialog() {

		// Gallery sends request 200 and camera sends request 300. Both are the replace path and
		// are applied by pendingSlot.
		final CharSequence[] items = { "Gallery ", "Camera" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Select").setItems(items,new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(Intent.createChooser(intent,"Select photo"), 200);
				} else if (which == 1) {
					// Clears all three remembered captured images before the camera opens. A
					// cancelled capture therefore leaves them null, and restoreImages has no
					// fallback for them.
					DealershipApplication.setCapturedImage1(null);
					DealershipApplication.setCapturedImage2(null);
					DealershipApplication.setCapturedImage3(null);
					launchCameraForPhoto();
				}
			}
		});
		builder.show();
	}

	/**
	 * Saves other driver data to database and submits it.
	 */
	public void saveInfo(ResponseListener listener) {
		// Reacquires the database, helper, preferences and collision id, so saving does not depend
		// on state from an earlier instance. The bundle keys are the database column names.
		requestJson = new JSONObject();
		database = DealershipApplication.getDatabase(context);
		collisionDao = DealershipApplication.getDbHelper(context);
		prefs = context.getSharedPreferences("com.dealership",Context.MODE_PRIVATE);
		collisionId=prefs.getInt("collision_id", 0);
		bundle=new Bundle();
		bundle.putInt("Id", collisionId);
		bundle.putString("collision_other_drivername",driverNameField.getText().toString());
		bundle.putString("collision_other_driverphone",phoneField.getText().toString());
		bundle.putString("collision_other_driverlic",licenseField.getText().toString());
		bundle.putString("collision_other_driver_plate_pic",plateField.getText().toString());
		bundle.putString("collision_other_driver_insurance_co",insuranceField.getText().toString());
		bundle.putString("collision_other_driver_insurance_no_pic",policyField.getText().toString());
		bundle.putString("collision_image6", image1Path);
		bundle.putString("collision_image7", image2Path);
		bundle.putString("collision_image8", image3Path);
		
		// If the row exists it is updated, and "inserted" is added to collision_value only when
		// that column is still null. If it does not exist, the row is inserted with "inserted".
		// Either way the server submission follows.
		cursor = collisionDao.getCollision(database, collisionId);
		if (cursor.moveToNext()) {
			if (cursor.getString(cursor.getColumnIndex("collision_value")) == null) {
				bundle.putString("collision_value", "inserted");
			}
			collisionDao.updateCollision(database,bundle, true);
		} else {
			bundle.putString("collision_value", "inserted");
			collisionDao.insertCollision(database, bundle,true);
		}
		submitInfo(listener);
	}
	
	@Override
	public void onResponse(String result) {
		handleSubmitResponse(result);
	}

	/**
	 * Launch camera to capture the photo and then sets Picture path and Image
	 * View after capturing the photo.
	 */
	public void launchCameraForPhoto() {
		// Creates the app-named folder under external storage if needed, then names the file from
		// the current time. Calendar.HOUR is 12-hour and the numbers are not padded, so 15:07:09
		// gives a time part of "3-7-9". Captures within the same second reuse the same name.
		Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File cacheDir = new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name));
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
		Calendar currentDate = Calendar.getInstance();
		String dateItem = "" + currentDate.get(Calendar.DATE) + "-"+ (currentDate.get(Calendar.MONTH) + 1) + "-"+ currentDate.get(Calendar.YEAR) + " "+ currentDate.get(Calendar.HOUR) + "-"+ currentDate.get(Calendar.MINUTE) + "-"+ currentDate.get(Calendar.SECOND);
		// photoPath is kept in a static field because the camera returns only a result code, and
		// onActivityResult needs the path to find the file.
		photoPath = String.format(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name) +"/%s.png","Other_Driver_Info"+"("+dateItem+")");
		File imagePhoto = new File(photoPath);

		Uri mImageCaptureUri = Uri.fromFile(imagePhoto);
		mIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		// Request code 300 marks this as a replacement of an existing photo.
		startActivityForResult(mIntent, 300);
	}

	/**
	 * Show Dialog to chose photo from either camera or gallery.
	 */
	public void showPhotoSourceDialog() {

		// Gallery sends request 0 and camera sends request 100. onActivityResult routes both by
		// the editing flags set in onClick.
		final CharSequence[] items = { "Gallery ", "Camera" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Select").setItems(items,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(Intent.createChooser(intent,
									"Select photo"), 0);
						} else if (which == 1) {
							DealershipApplication.setCapturedImage1(null);
							DealershipApplication.setCapturedImage2(null);
							DealershipApplication.setCapturedImage3(null);
							launchCameraForSlot();
						}
					}
				});
		builder.show();
	}

	/**
	 * Launch camera to capture the photo and then sets Picture path and Image
	 * View after capturing the photo.
	 */
	public void launchCameraForSlot() {
		// Same file naming and folder handling as launchCameraForPhoto; only the request code,
		// 100, differs.
		Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File cacheDir = new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name));
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
		Calendar currentDate = Calendar.getInstance();
		String dateItem = "" + currentDate.get(Calendar.DATE) + "-"+ (currentDate.get(Calendar.MONTH) + 1) + "-"+ currentDate.get(Calendar.YEAR) + " "+ currentDate.get(Calendar.HOUR) + "-"+ currentDate.get(Calendar.MINUTE) + "-"+ currentDate.get(Calendar.SECOND);
		photoPath = String.format(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name) +"/%s.png","Other_Driver_Info"+"("+dateItem+")");
		File imagePhoto = new File(photoPath);

		Uri mImageCaptureUri = Uri.fromFile(imagePhoto);
		mIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(mIntent, 100);
	}

	/**
	 * Handles photos picked from the gallery or captured by the camera.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Four request codes arrive here. Codes 0 and 100 come from showPhotoSourceDialog and
		// choose the slot by the editing flags. Codes 200 and 300 come from showSlotPhotoDialog
		// and choose the slot by pendingSlot.
		Bitmap pickedBitmap = null;
		
		String imagePath = null;
		// For request code 0, if the picked URI has no file path a toast is shown and nothing
		// changes. With no Intent data the branch does nothing.
		if (requestCode == 0) {
			String filePath = null;
			if (data != null) {
				filePath = getPathFromUri(data.getData());
				if (filePath != null) {
					filePath=filePath.toString();
				} else {
					new CustomToast(context, context.getResources().getString(R.string.error_image));
					return;
				}
			}
			if (data != null) {

				try {
					// The resolved value is a file path, so it normally takes the file branch and
					// is decoded at one tenth of its size.
					Uri uri = Uri.parse(filePath);
					File bitmapFile = new File(filePath);
					imagePath = bitmapFile.getAbsolutePath();
					if (uri.toString().startsWith("content")) {
						pickedBitmap = DealershipApplication.decodeUriBitmap(bitmapFile,uri, context);
					} else {
						int sampleSize = 10;
						// 10 in inSampleSize tells that load the image with
						// 1/10 of its size(Decreases the image size)
						pickedBitmap = DealershipApplication.decodeScaledBitmap(bitmapFile,sampleSize, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// After loading set the respective page's image
				 if (editingImage1) {
					image1Path = imagePath;
					image1View
							.setScaleType(ImageView.ScaleType.FIT_XY);
					image1View
							.setImageBitmap(pickedBitmap);
					image1Label.setText(getResources().getString(R.string.edit_picture));
					image1Bitmap = pickedBitmap;

				} else if (editingImage2) {
					image2Path = imagePath;
					image2View
							.setScaleType(ImageView.ScaleType.FIT_XY);
					image2View
							.setImageBitmap(pickedBitmap);
					image2Label.setText(getResources().getString(R.string.edit_picture));
					image2Bitmap = pickedBitmap;
				} else if (editingImage3) {
					image3Path = imagePath;
					image3View
							.setScaleType(ImageView.ScaleType.FIT_XY);
					image3View
							.setImageBitmap(pickedBitmap);
					image3Label.setText(getResources().getString(R.string.edit_picture));
					image3Bitmap = pickedBitmap;
				}
			}
		} else if (requestCode == 100) {
			 // Request code 100 decodes the file written by launchCameraForSlot. The slot is
			 // updated only when decoding produced a bitmap.
			 Bitmap mBitmap = null;
		 try {
			Uri uri = Uri.parse(photoPath);
			File bitmapFile = new File(photoPath);
			imagePath = bitmapFile.getAbsolutePath();
			if (uri.toString().startsWith("content")) {
				mBitmap = DealershipApplication.decodeUriBitmap(
						bitmapFile, uri, context);
			} else {
				int sampleSize = 10;
				// 10 in inSampleSize tells that load the image with 1/10
					// of its size(Decreases the image size)
					mBitmap = DealershipApplication.decodeScaledBitmap(
								bitmapFile, sampleSize, 0);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}if (mBitmap != null) {
				
				if (editingImage1) {
					image1Path = imagePath;
					image1View
							.setScaleType(ImageView.ScaleType.FIT_XY);
					image1View
							.setImageBitmap(mBitmap);
					image1Label.setText(getResources().getString(R.string.edit_picture));
					image1Bitmap = mBitmap;
					// Remembering the captured path lets restoreImages fall back to it when the
					// database column is empty.
					DealershipApplication.setCapturedImage1(image1Path);
				} else if (editingImage2) {
					image2Path = imagePath;
					image2View
							.setScaleType(ImageView.ScaleType.FIT_XY);
					image2View
							.setImageBitmap(mBitmap);
					image2Label.setText(getResources().getString(R.string.edit_picture));
					image2Bitmap = mBitmap;
					DealershipApplication.setCapturedImage2(image2Path);
				} else if (editingImage3) {
					image3Path = imagePath;
					image3View
							.setScaleType(ImageView.ScaleType.FIT_XY);
					image3View
							.setImageBitmap(mBitmap);
					image3Label.setText(getResources().getString(R.string.edit_picture));
					image3Bitmap = mBitmap;
					DealershipApplication.setCapturedImage3(image3Path);
				}
			}
		} else if (requestCode == 200) {
			// Request code 200 is a gallery pick that replaces the photo in the slot named by
			// pendingSlot. A null path shows the error toast and returns.
			if (data != null) {
				Bitmap bitmap = null;
				try {
					// Get the Image from data
					Uri selectedImage = data.getData();
					String filePath = getPathFromUri(selectedImage);
					
					if (filePath != null) {
						filePath=filePath.toString();
					} else {
						new CustomToast(context, context.getResources().getString(R.string.error_image));
						return;
					}

					Uri uri = Uri.parse(filePath);
					File bitmapFile = new File(filePath);
					filePath = bitmapFile.getAbsolutePath();
					if (uri.toString().startsWith("content")) {
						bitmap = DealershipApplication.decodeUriBitmap(
								bitmapFile, uri, context);
					} else {
						int sampleSize = 10;
						// 10 in inSampleSize tells that load the image with
						// 1/10 of its size(Decreases the image size)
						bitmap = DealershipApplication.decodeScaledBitmap(bitmapFile, sampleSize, 0);
					}
					// pendingSlot holds the view id of the tapped slot, so the case labels are
					// view ids rather than indexes.
					if (selectedImage != null) {
						
						switch (pendingSlot) {

						case R.id.other_image1:
							image1Path = filePath;
							image1View.setImageBitmap(bitmap);
							image1Label.setText(getResources().getString(R.string.edit_picture));
							image1Bitmap = bitmap;
							break;

						case R.id.other_image2:
							image2Path = filePath;
							image2View.setImageBitmap(bitmap);
							image2Label.setText(getResources().getString(R.string.edit_picture));
							image2Bitmap = bitmap;
							break;
							
						case R.id.other_image3:
							image3Path = filePath;
							image3View.setImageBitmap(bitmap);
							image3Label.setText(getResources().getString(R.string.edit_picture));
							image3Bitmap = bitmap;
							break;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
			
			// Runs only for RESULT_OK, then decodes the file at photoPath.
			Bitmap bitmap = null;
			Uri uri = Uri.parse(photoPath);
			File bitmapFile = new File(photoPath);
			String filePath = bitmapFile.getAbsolutePath();
			if (uri.toString().startsWith("content")) {
				bitmap = DealershipApplication.decodeUriBitmap(bitmapFile, uri, Other_Driver_Info.context);
			} else {
				int sampleSize = 10;
				// 10 in inSampleSize tells that load the image with 1/10
				// of its size(Decreases the image size)
				bitmap = DealershipApplication.decodeScaledBitmap(bitmapFile, sampleSize, 0);
			}
			
			// Request code 300 comes from launchCameraForPhoto, the replace path. The decoded
			// bitmap is handed to SetImageTask, which applies it to pendingSlot and sets
			// dataChanged. A cancelled capture changes nothing.
			setPendingImage(bitmap, filePath);
		}
	}

	/**
	 * Handles the save button and the three photo slots, which share one listener.
	 */
	public void onClick(View v) {
		Bitmap bitmap = null;
		switch (v.getId()) {

		// Without a network connection only a toast is shown, and neither the local save nor the
		// upload happens.
		case R.id.colli_others_saveContinue:
			if(DealershipApplication.isNetworkAvailable(context)){
				DealershipApplication.trackEvent("button_click", getResources().getString(R.string.other_driver_screen_btn_clicked));
				saveAndContinue();
			} else {
				new CustomToast(context, getResources().getString(R.string.no_internet));
			}
			break;

		// pendingSlot and the flags are set before any dialog opens, so whichever result returns
		// later knows which slot it belongs to.
		case R.id.other_image1:
			pendingSlot = R.id.other_image1;
			editingImage1 = true;
			editingImage2 = false;
			editingImage3 = false;

			// With no path the user picks a new photo. With a path and a loaded bitmap, the image
			// is decoded again from the path and shown in the preview popup. With a path but no
			// bitmap, the picker is shown.
			if (image1Path == null) {
		
				showPhotoSourceDialog();
			} else {
				if (image1Path != null&& image1Bitmap != null) {
					bitmap = loadBitmap(image1Path);
					image1Bitmap = bitmap;
					showImagePopup(bitmap);

				} else if (image1Bitmap != null)
					showImagePopup(image1Bitmap);
				else if (image1Bitmap == null) {
		
					showPhotoSourceDialog();
				}
			}
			break;

		case R.id.other_image2:
			pendingSlot = R.id.other_image2;
			editingImage1 = false;
			editingImage2 = true;
			editingImage3 = false;		
			if (image2Path == null) {
				
				showPhotoSourceDialog();
			} else {
				if (image2Path != null && image2Bitmap != null) {
					bitmap = loadBitmap(image2Path);
					image2Bitmap = bitmap;
					showImagePopup(bitmap);

				} else if (image2Bitmap != null)
					showImagePopup(image2Bitmap);
				else if (image2Bitmap == null) {
					
					showPhotoSourceDialog();
				}
			}
			break;
			
		case R.id.other_image3:
			pendingSlot = R.id.other_image3;
			editingImage1 = false;
			editingImage2 = false;
			editingImage3 = true;		
			if (image3Path == null) {
				
				showPhotoSourceDialog();
			} else {
				if (image3Path != null && image3Bitmap != null) {
					bitmap = loadBitmap(image3Path);
					image3Bitmap = bitmap;
					showImagePopup(bitmap);

				} else if (image3Bitmap != null)
					showImagePopup(image3Bitmap);
				else if (image3Bitmap == null) {
					
					showPhotoSourceDialog();
				}
			}
			break;
			
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Builds the screen, reads the collision context from preferences and restores saved data,
		// all before the click listeners are attached.
		rootView = inflater.inflate(R.layout.other_driverinfo, container, false);
		Activity activity = getActivity();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		screenName = getResources().getString(R.string.other_driver_screen_clicked);
		DealershipApplication.onScreenTracked(screenName);
		
		context = getActivity();
		submitListener = this;
		
		// Three nulls, one per slot; restoreImages replaces them by index.
		imagePaths=new ArrayList<String>(Arrays.asList(new String[3]));
		// Handles uncaught exceptions.
		exceptionHandler = new CrashHandler(context);
		// Installs CrashHandler as the default uncaught-exception handler for every thread in the
		// process, not only this screen.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		image1Bitmap = null;
		image2Bitmap = null;
		image3Bitmap = null;
		
		driverNameField =(EditText)rootView.findViewById(R.id.colli_1_drivername);
		phoneField =(EditText)rootView.findViewById(R.id.colli_1_phno);
		// Returning false lets the normal touch handling continue after focus is requested.
		phoneField.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				phoneField.requestFocusFromTouch();
			    return false;
			}
			});
		
		licenseField =(EditText)rootView.findViewById(R.id.colli_1_driverLic);
		plateField =(EditText)rootView.findViewById(R.id.colli_1_Licplate);
		insuranceField =(EditText)rootView.findViewById(R.id.colli_1_insuranceComp);
		policyField =(EditText)rootView.findViewById(R.id.colli_1_policy);
		
		// The name and insurance company capitalise words; the licence, plate and policy fields
		// capitalise every character.
		driverNameField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		licenseField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		plateField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		policyField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		insuranceField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		policyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Either the Enter key or the IME Done action hides the keyboard. handled stays
		        // false, so the default editor action still runs.
		        if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
		        	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(policyField.getWindowToken(), 0);
			        
		        }
		        return handled;
		    }
		});
		
		image1View =(ImageView)rootView.findViewById(R.id.other_image1);
		image2View =(ImageView)rootView.findViewById(R.id.other_image2);
		image3View =(ImageView)rootView.findViewById(R.id.other_image3);
		
		requestJson = new JSONObject();
		database = DealershipApplication.getDatabase(context);
		collisionDao = DealershipApplication.getDbHelper(context);
		prefs = context.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// The user id default is null here, while handleSubmitResponse reads it with a default of
		// "".
		userId = prefs.getString("user_id", null);
		collisionVehicle = prefs.getString("collision_vehicle", "");
		collisionId=prefs.getInt("collision_id", 0);
		// Writes the collision id back unchanged and copies collision_vehicle into
		// collision_address. The empty default gives "".
		prefsEditor.putInt("collision_id", collisionId);
		
		prefsEditor.commit();
		prefsEditor.putString("collision_address", collisionVehicle+"");
		prefsEditor.commit();
		
		image1Label=(TextView)rootView.findViewById(R.id.first_picture_text);
		image2Label=(TextView)rootView.findViewById(R.id.second_picture_text);
		image3Label=(TextView)rootView.findViewById(R.id.third_picture_text);
		
		// The text fields are restored at once, while each stored photo loads in its own
		// background task with its own loading dialog.
		restoreDriverInfo();
		restoreImages();
		
		saveButton = (Button)rootView.findViewById(R.id.colli_others_saveContinue);
		
		image1View.setOnClickListener(this);
		image2View.setOnClickListener(this);
		image3View.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		
		return  rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		String title = getResources().getString(R.string.other_driver_info_title);
		// A true flag under the title string means the driver data should be reread. It is cleared
		// first and then the fields are refilled.
		if(DealershipApplication.getBooleanValue(title)){
			DealershipApplication.persistBoolean(title, false);
			restoreDriverInfo();
			
		}
		prefs = context.getSharedPreferences("com.dealership",Context.MODE_PRIVATE);
		collisionId = prefs.getInt("collision_id", 0);
		
		// The first onResume runs after onCreateView's restore, so that restored text does not set
		// dataChanged.
		driverNameField.addTextChangedListener(changeWatcher);
		phoneField.addTextChangedListener(changeWatcher);
		licenseField.addTextChangedListener(changeWatcher);
		plateField.addTextChangedListener(changeWatcher);
		insuranceField.addTextChangedListener(changeWatcher);
		policyField.addTextChangedListener(changeWatcher);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		DealershipApplication.onAppStart();
		
	}
	
	/**
	 * Callback interface invoked after the other driver data is saved.
	 */
	public interface SaveCallback {
		/**
		 * Implemented by the host; it runs on the UI thread at the end of a successful
		 * handleSubmitResponse.
		 */
		void onSaved();
	}
	
	/**
	 * Asynctask to load Image at selected slot.
	 */
	private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * onPreExecute shows a loading dialog on the UI thread. doInBackground decodes the image,
		 * and onPostExecute puts it into slot 0, 1 or 2 and closes the dialog. Any other slot only
		 * closes it.
		 */
		private LoadingDialog progressDialog;
		int slot;
		String path;
		Uri uri;

		@Override
		protected Bitmap doInBackground(String... params) {
			path = params[0];
			uri = Uri.parse(path);
			Bitmap bitmap = null;
			
			// The slot is the index passed by loadImageAsync, from 0 to 2.
			slot = Integer.parseInt(params[1]);
			File file = new File(path);
			// Also overwrites the shared pendingPath that SetImageTask reads.
			pendingPath = file.getAbsolutePath();
			if (uri.toString().startsWith("content")) {
				bitmap = DealershipApplication.decodeUriBitmap(file, uri, context);
			} else {
				// Stored photos load at sample size 16, which is coarser than the 10 used for
				// freshly picked images.
				int sampleSize = 16;
				// 16 in inSampleSize tells that load the image with 1/16 of its
				// size(Decreases the image size)
				bitmap = DealershipApplication.decodeScaledBitmap(file, sampleSize, 0);
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// Both branches set the bitmap, scale type, label and path for the slot the same way
			// and then dismiss the dialog.
			if (path.contains("sdcard")) {
				switch (slot) {
				case 0:
					image1Bitmap = bitmap;
					image1View.setScaleType(ImageView.ScaleType.FIT_XY);
					image1View
					.setImageBitmap(bitmap);
					image1Label.setText(getResources().getString(R.string.edit_picture));
					image1Path = path;
					progressDialog.dismiss();
					break;

				case 1:
					image2Bitmap = bitmap;
					image2View.setScaleType(ImageView.ScaleType.FIT_XY);
					image2Label.setText(getResources().getString(R.string.edit_picture));
					image2View
							.setImageBitmap(bitmap);
					image2Path = path;
					progressDialog.dismiss();
					break;
					
				case 2:
					image3Bitmap = bitmap;
					image3View.setScaleType(ImageView.ScaleType.FIT_XY);
					image3Label.setText(getResources().getString(R.string.edit_picture));
					image3View
							.setImageBitmap(bitmap);
					image3Path = path;
					progressDialog.dismiss();
					break;

				default:
					progressDialog.dismiss();
					break;
				}
			} else {
				switch (slot) {
				case 0:
					image1Bitmap = bitmap;
					image1View.setScaleType(ImageView.ScaleType.FIT_XY);
					image1Label.setText(getResources().getString(R.string.edit_picture));
					image1View
					.setImageBitmap(bitmap);
					image1Path = path;
					progressDialog.dismiss();
					break;

				case 1:
					image2Bitmap = bitmap;
					image2View.setScaleType(ImageView.ScaleType.FIT_XY);
					image2Label.setText(getResources().getString(R.string.edit_picture));
					image2View
							.setImageBitmap(bitmap);
					image2Path = path;
					progressDialog.dismiss();
					break;
					
				case 2:
					image3Bitmap = bitmap;
					image3View.setScaleType(ImageView.ScaleType.FIT_XY);
					image3Label.setText(getResources().getString(R.string.edit_picture));
					image3View
							.setImageBitmap(bitmap);
					image3Path = path;
					progressDialog.dismiss();
					break;

				default:
					progressDialog.dismiss();
					break;
				}
			}
		}

		protected void onPreExecute() {
			progressDialog = new LoadingDialog(context);
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * pendingSlot is the view id of the last tapped slot. pendingBitmap and pendingPath are set by
	 * setPendingImage and read by SetImageTask.
	 */
	private int pendingSlot;
	private Bitmap pendingBitmap;
	private String pendingPath;
	/**
	 * Async Task sets Image to the selected Image View.
	 */
	public class SetImageTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {

		@Override
		protected Bitmap doInBackground(Bitmap... args) {
			// Does no work off the UI thread; it only returns the bitmap that was already decoded.
			return pendingBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Reads the field rather than result; both refer to the same bitmap unless
			// setPendingImage runs again before this executes.
			Bitmap bitmap = pendingBitmap;

			// Marks the screen changed, stores the path, shows the bitmap and remembers the path
			// in DealershipApplication for the slot named by pendingSlot. An id that matches no
			// slot changes nothing.
			switch (pendingSlot) {

			case R.id.other_image1:
				dataChanged = true;
				image1Path = pendingPath;
				
				image1View.setImageBitmap(bitmap);
				image1Label.setText(getResources().getString(R.string.edit_picture));
				image1View.setScaleType(ImageView.ScaleType.FIT_XY);
				image1Bitmap = bitmap;
				DealershipApplication.setCapturedImage1(image1Path);
				break;

			case R.id.other_image2:
				dataChanged = true;
				image2Path = pendingPath;
					
					image2View.setImageBitmap(bitmap);
					image2View.setScaleType(ImageView.ScaleType.FIT_XY);
					image2Bitmap = bitmap;
					image2Label.setText(getResources().getString(R.string.edit_picture));
				DealershipApplication.setCapturedImage2(image2Path);
				break;
				
			case R.id.other_image3:
				dataChanged = true;
				image3Path = pendingPath;
					
					DealershipApplication.setCapturedImage3(image3Path);
					image3View.setImageBitmap(bitmap);
					image3Label.setText(getResources().getString(R.string.edit_picture));
					image3View.setScaleType(ImageView.ScaleType.FIT_XY);
					image3Bitmap = bitmap;
				break;
			}

		}
	}
}
