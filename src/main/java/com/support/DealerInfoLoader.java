/*
 * Parses the dealer-info JSON reply into the local tables for basic info, opening hours,
 * additional info and staff, then starts background downloads of staff photos into a hidden folder
 * on external storage. loadDealerInfo fills the instance fields from each JSON item and passes
 * them to DatabaseHelper, which inserts or updates depending on hasRecord. ImageDownloadTask reads
 * the context field that loadDealerInfo sets, so downloads can only start after that method has
 * begun. Any JSON or database exception ends the load in a single catch that only prints the stack
 * trace.
 */
package com.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class DealerInfoLoader {

	private Context context;
	/**
	 * These fields hold the values of the item being processed and are overwritten for each item
	 * and each staff entry.
	 */
	private String dealerName, address, website, privacyUrl, tagline, description;
	private String serviceNumber, salesNumber, partsNumber;
	private String serviceEmail, salesEmail, partsEmail, quoteEmail, 
			serviceRequestEmail, feedbackEmail, roadsideNumber,roadsideDesc;
	private String hoursType, mondayHours, tuesdayHours, wednesdayHours,
			thursdayHours, fridayHours, saturdayHours, sundayHours, collisionPhone,
	collisionEmail, facebookUrl, twitterUrl, dealerId, staffId;
	private String staffType, staffName, staffPosition, staffEmail, staffPhone,
	staffImageUrl, contactFirstName, contactLastName, contactPhone, contactEmail, 
	basicInfoExtra;



	/**
	 * Only the basic-info fields get a starting value. loadDealerInfo assigns every field it
	 * passes to the database before the write, and basicInfoExtra is never read from JSON, so it
	 * is always stored as "".
	 */
	public DealerInfoLoader(){

		dealerName = "";
		address = "";
		website = "";
		privacyUrl = "";
		serviceNumber = "";
		salesNumber = "";
		partsNumber = "";
		serviceEmail = "";
		salesEmail = "";
		partsEmail = "";
		quoteEmail = "";
		serviceRequestEmail = "";
		feedbackEmail = "";
		roadsideNumber = "";
		roadsideDesc="";
		contactFirstName = "";
		contactLastName = "";
		contactPhone = "";
		contactEmail = "";
		basicInfoExtra = "";
		description = "";
		tagline = "";
	}

	// utility method. Returns true if file lies within folder.
	private static boolean isInsideFolder(File folder, File file) {
		try {
			// Canonical paths resolve "." and ".." parts and symbolic links, so a name such as
			// "../x.png" is judged by where it really points.
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator is appended so that a sibling folder sharing the prefix fails: with
			// base "/sd/app/.dealerteam", "/sd/app/.dealerteamX/a.png" is rejected while
			// "/sd/app/.dealerteam/a.png" passes.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so callers skip the delete or the
			// write.
			return false;
		}
	}

	// utility method. Replace 0,null,empty with null string.
	private String toNullString(String inString){

		// The result is the four-letter text "null", not a null reference. null, "" and "0" all
		// give "null", while "5551234" passes through unchanged.
		String outString = "null";
		if(inString != null && !TextUtils.isEmpty(inString)){
			if(inString.equalsIgnoreCase("0")){
				return outString;
			}
			outString = inString;
		}
		return outString;
	}

	/**
	 * Nothing is written unless the application context is set, the text is non-empty, resultCode
	 * is "0" and a getinfo array exists. Items without an "Id" key are skipped, and no table is
	 * cleared for them.
	 */
	public void loadDealerInfo(String infoString) {

		try {
			context = DealershipApplication.appContext;
			if (context != null) {
				if (infoString != null && !TextUtils.isEmpty(infoString)) {

					JSONObject jsonObject = new JSONObject(infoString);					
					if(jsonObject.has("resultCode")){

						String strResultCode = jsonObject.getString("resultCode");
						if(strResultCode.equalsIgnoreCase("0")){

							if(jsonObject.has("getinfo")){

								JSONArray dataArray = jsonObject.getJSONArray("getinfo");

								if(dataArray != null ){
									if(dataArray.length() > 0){
										for (int i = 0; i < dataArray.length(); i++) {
											JSONObject item = dataArray.getJSONObject(i);
											if(item.has("Id")){

												// clear all tables
												DatabaseHelper.clearTable("basicinfo");
												// Clearing runs inside the item loop, so when
												// several items carry an Id, each one wipes the rows
												// written for the one before it.
												DatabaseHelper.clearTable("hoursofoperation");
												DatabaseHelper.clearTable("additionalinfo");
												DatabaseHelper.clearTable("staff");

												// org.json's getString throws when a key is missing,
												// so any absent field ends the whole load in the
												// bottom catch, after the four tables were already
												// cleared.
												dealerId = item.getString
														("Id").toString();

												// main dealer info
												dealerName = item.getString
														("dealername").toString();
												DealershipApplication.setDealerName(dealerName);

												address = item.getString
														("physicaladdress").toString();
												website = item.getString
														("website").toString();
												privacyUrl = item.getString
														("privacyurl").toString();
												tagline = item.getString
														("tagline").toString();
												description = item.getString
														("dealerdesc").toString();

												// Only phone numbers go through toNullString; e-mail
												// addresses and URLs are stored exactly as received.
												serviceNumber = toNullString(item.getString
														("m_service_num").toString()); 
												salesNumber = toNullString(item.getString
														("m_sales_num").toString());
												partsNumber = toNullString(item.getString
														("m_parts_num").toString());
												serviceEmail = item.getString
														("m_service_email").toString();
												salesEmail = item.getString
														("m_sales_email").toString();
												partsEmail = item.getString
														("m_parts_email").toString();
												quoteEmail = item.getString
														("r_email_quote").toString();
												serviceRequestEmail = item.getString
														("r_emailservice").toString();
												feedbackEmail = item.getString
														("r_emailfeedback").toString();

												roadsideNumber = toNullString(item.getString
														("roadsideassistance_num").toString());
												roadsideDesc = item.getString
														("roadsideassistance_desc").toString();

												contactFirstName = item.getString
														("appcontactfirstname").toString();
												contactLastName = item.getString
														("appcontactlastname").toString();
												contactPhone = toNullString(item.getString
														("appcontactphone").toString());
												contactEmail = item.getString
														("appcontactemail").toString();

												// Basic info is keyed by dealerId: an id without a
												// row is inserted, otherwise the row is updated.
												if(!DatabaseHelper.hasRecord
														(dealerId, "basicinfo")){

													DatabaseHelper.insertBasicInfo(dealerId, 
															dealerName, address, website, privacyUrl,
															tagline, description, 
															serviceNumber, salesNumber, partsNumber,
															serviceEmail, salesEmail, partsEmail, 
															quoteEmail, serviceRequestEmail, 
															feedbackEmail, roadsideNumber, roadsideDesc,
															contactFirstName, contactLastName, 
															contactPhone, contactEmail, basicInfoExtra);
												}
												else{

													DatabaseHelper.updateBasicInfo(dealerId, 
															dealerName, address, website, privacyUrl,
															tagline, description, 
															serviceNumber, salesNumber, partsNumber,
															serviceEmail, salesEmail, partsEmail, 
															quoteEmail, serviceRequestEmail, 
															feedbackEmail, roadsideNumber, roadsideDesc,
															contactFirstName, contactLastName, 
															contactPhone, contactEmail, basicInfoExtra);
												}

												// hours of operation
												JSONArray hoursOfOperation = item.getJSONArray("hoursofoperation");
												if(hoursOfOperation != null){
													for (int j = 0; j < hoursOfOperation.length(); j++) {
														JSONObject hours = hoursOfOperation.getJSONObject(j);
														// Each entry is one set of weekly hours, checked by
														// its type string rather than by dealerId, so each
														// distinct type gets its own insert or update.
														hoursType = hours.getString("type");

														mondayHours = hours.getString("mon").toString();
														tuesdayHours = hours.getString("tue").toString();
														wednesdayHours = hours.getString("wed").toString();
														thursdayHours = hours.getString("thur").toString();
														fridayHours = hours.getString("fri").toString();
														saturdayHours = hours.getString("sat").toString();
														sundayHours = hours.getString("sun").toString();

														if(!DatabaseHelper.hasRecord
																(hoursType, "hoursofoperation")){

															DatabaseHelper.insertHoursOfOperation(dealerId, hoursType, mondayHours, tuesdayHours, 
																	wednesdayHours, thursdayHours, fridayHours, 
																	saturdayHours, sundayHours);
														}
														else{

															DatabaseHelper.updateHoursOfOperation(dealerId, hoursType, mondayHours, tuesdayHours, 
																	wednesdayHours, thursdayHours, fridayHours, 
																	saturdayHours, sundayHours);
														}
													}
												}	
												else{
													DatabaseHelper.clearTable("hoursofoperation");
												}

												// additional info
												collisionPhone = toNullString(item.getString
														("collicenterphone").toString());
												collisionEmail = item.getString
														("collicenteremail").toString();
												facebookUrl = item.getString
														("fburl").toString();
												twitterUrl = item.getString
														("twiturl");

												if(!DatabaseHelper.hasRecord
														(dealerId, "additionalinfo")){

													DatabaseHelper.insertAdditionalInfo(dealerId, collisionPhone, collisionEmail, 
															facebookUrl, twitterUrl);
												}
												else{

													DatabaseHelper.updateAdditionalInfo(dealerId, collisionPhone, collisionEmail, 
															facebookUrl, twitterUrl);
												}

												// staff
												JSONArray staffArray = item.getJSONArray("staff");
												if(staffArray != null && staffArray.length() > 0){
													for (int j = 0; j < staffArray.length(); j++) {
														JSONObject staff = staffArray.getJSONObject(j);

														staffId = staff.getString
																("staff_id").toString();
														staffType = staff.getString
																("staff_type").toString();
														staffName = staff.getString
																("name").toString();
														staffPosition = staff.getString
																("position").toString();
														staffEmail = staff.getString
																("email").toString();
														staffPhone = toNullString(staff.getString
																("phone").toString());
														staffImageUrl = staff.getString
																("staffimage").toString();

														// download staff image and save it in local storage
														String strStoragePath = Environment.
																getExternalStorageDirectory().toString();
														// An empty image URL skips the download, and the
														// staff row below is still written with that empty
														// URL.
														if(staffImageUrl != null && !TextUtils.isEmpty(staffImageUrl)){

															staffImageUrl = DealershipApplication.normalizeImageUrl(staffImageUrl);
															// For staff "Ann" with id "7", the photo path ends
															// in "/.dealerteam/Ann_7.png" inside a folder named
															// after the app.
															File teamDir=new File(strStoragePath+"/"+context.getResources().getString(R.string.app_name)+"/.dealerteam/");
															File local=new File(teamDir,staffName+"_"+staffId+".png");
															// The old photo is deleted first because saveBitmap
															// never overwrites an existing file. The folder
															// check stops a staff name containing parts such as
															// "../" from steering this delete outside the
															// folder.
															if(local.exists() && isInsideFolder(teamDir, local))
																local.delete();
															if(staffImageUrl!=null)
															{
																
																// From Honeycomb on, plain execute runs tasks one at
																// a time, so the thread-pool executor lets several
																// staff photos download in parallel.
																if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
																	new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,staffImageUrl,staffName+"_"+staffId);
																else
																	new ImageDownloadTask().execute(staffImageUrl,staffName+"_"+staffId);
															}
															else
																staffImageUrl="";
														
														}

														// The row is written at once with the remote URL;
														// the download finishes later and does not touch the
														// database.
														if(!DatabaseHelper.hasRecord
																(staffId, "staff")){

															DatabaseHelper.insertStaff(staffId, staffType, staffName, 
																	staffPosition, staffEmail, staffPhone, 
																	staffImageUrl);
														}
														else{

															DatabaseHelper.updateStaff(staffId, staffType, staffName, 
																	staffPosition, staffEmail, staffPhone, 
																	staffImageUrl);
														}
													}
												}
												else{
													DatabaseHelper.clearTable("staff");
												}
												
												// A version given as empty or as the text "null" is
												// ignored, so the application keeps its previous
												// value.
												if(item.has("versionno"))
												{
													String versionno=item.getString("versionno");
													if(versionno!=null&&!TextUtils.isEmpty(versionno)&&!versionno.equalsIgnoreCase("null"))
														DealershipApplication.setVersionNo(versionno);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} 
		catch (Exception e) {
			// Because everything sits in one try, a failure part-way leaves the tables cleared and
			// filled only up to the failing field.
			e.printStackTrace();
		}

	}


	/**
	 * Takes two arguments, the image URL and a base file name without extension. It decodes the
	 * image off the main thread and then writes it into the staff folder.
	 */
	private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap>{

		String  fileName,imageUrl;


		@Override
		protected Bitmap doInBackground(String... urls) {

			Bitmap img = null;
			imageUrl = urls[0];
			fileName=urls[1];
			try {

				imageUrl = DealershipApplication.normalizeImageUrl(imageUrl);
				InputStream in = new  URL(imageUrl.trim()).openStream();

				// decodeStream returns null for data that is not an image. That null, like any
				// exception here, reaches onPostExecute, and then nothing is saved.
				img = BitmapFactory.decodeStream(in);
				in.close();

				return img;

			} 
			catch (Exception e) {

				e.printStackTrace();
			}
			return img;
		}

		/**
		 * Runs on the main thread, so the file write in saveBitmap happens there as well.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {

			super.onPostExecute(result);
			saveBitmap(result);
		}


		public void saveBitmap (Bitmap finalBitmap) {

			if(finalBitmap != null){

				try {
					// This folder is built from DealershipApplication.externalStoragePath, while
					// the delete in loadDealerInfo uses Environment's directory. The old photo is
					// only replaced when both name the same place.
					File dir=new File(DealershipApplication.externalStoragePath+"/"+context.getResources().getString(R.string.app_name)+"/.dealerteam/");
					if(!dir.exists()){
						dir.mkdirs();
					}
					File local=new File(dir,fileName+".png");

					// An existing file is left untouched, which is why loadDealerInfo removes the
					// old photo before starting the download.
					if(isInsideFolder(dir, local) && !local.exists()){

						FileOutputStream out = new FileOutputStream(local);
						finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
					}
				} 
				catch (Exception e) {

					e.printStackTrace();
				}			
			}
		}

	}
}
