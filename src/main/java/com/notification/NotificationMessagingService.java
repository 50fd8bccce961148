/*
 * Receives Firebase messages and token refreshes for the app. onMessageReceived checks the
 * push_noti setting in the shared "com.dealership" preferences. If push is on, handlePayload
 * parses the "message" data entry as JSON, and showNotification posts a high-priority notification
 * on channel "2" that opens Main with the deal id and type as extras. onNewToken saves the new
 * token in its own preferences file. When a local profile exists for the saved user_id, it also
 * sends that profile with the token to apiUrl as a ChangePersonalProfile GET request through
 * Volley.
 */
package com.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.TokenResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.database.DatabaseHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.home.Main;
import com.network.GsonRequest;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification Messaging services
 */
public class NotificationMessagingService extends FirebaseMessagingService
{

    /**
     * Passed as the db extra of every notification intent; nothing in this class assigns it.
     */
    public static String dbName;

    private Context appContext;
    private int pushNotiSetting;

    private Cursor userCursor;
    private String userId;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private SharedPreferences userPrefs;
    /**
     * Each notification shown overwrites these, so they hold the values of the most recent push.
     */
    public static   String dealId;
    public static   String pushType;
    RequestQueue requestQueue;

    /**
     * Reading the notification message from push
     *
     * @param context Context
     * @param remoteMessage received message
     */

    private void handlePayload(Context context, RemoteMessage remoteMessage)
    {
        try
        {
            // The "message" data entry must hold a JSON object string. Without one, or with a
            // malformed one (only logged), no notification is posted.
            if (remoteMessage.getData().get("message") == null)
            {
                return;
            }
            JSONObject remoteData = new JSONObject(remoteMessage.getData().get("message"));
            // Once the message entry has been found, this map is never null or empty, so the
            // notification is shown whenever the JSON parses.
            Map<String, String> params = remoteMessage.getData();
            if (params != null && params.size() > 0)
            {
                showNotification(remoteData, context);


            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * it shows the notification
     *
     * @param payloadMessage payload data
     * @param context Context
     */
    public static void showNotification(JSONObject payloadMessage, Context context)
    {
        int m = (int) System.currentTimeMillis();
        Timestamp tsTemp = new Timestamp(m);
        Log.e("jobj", String.valueOf(payloadMessage));
        try
        {
            // id, type, message and dealvalidto are all required. If any is missing, getString
            // throws JSONException, which is only logged, and no notification is posted.
            dealId = payloadMessage.getString("id");
            pushType = payloadMessage.getString("type");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // CLEAR_TOP finishes any activities above an existing Main, so tapping the
            // notification lands on Main with these extras.
            Intent notificationIntent = new Intent(context, Main.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("dealId", dealId);
            notificationIntent.putExtra("type", pushType);
            notificationIntent.putExtra("push_home", true);
            notificationIntent.putExtra("db", dbName);


            // The request code is the current time in milliseconds cast to int, so each
            // notification gets its own PendingIntent. FLAG_UPDATE_CURRENT would merge extras only
            // if two posts fell in the same millisecond.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.nurse_pushicon);
            builder.setContentText(payloadMessage.getString("message"));
            // The title and the expanded text both show the validity date; the message text
            // appears only in the collapsed view.
            builder.setContentTitle("Valid Till: " + payloadMessage.getString("dealvalidto"));

            builder.setContentIntent(pendingIntent);

            NotificationCompat.BigTextStyle bigtextStyle = new NotificationCompat.BigTextStyle();
            bigtextStyle.bigText("Valid Till: " + payloadMessage.getString("dealvalidto"));
            builder.setStyle(bigtextStyle);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            // Channel "2" is the one DealershipApplication.onCreate registers on Android 8.0 and
            // later.
            builder.setChannelId("2");
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            Notification notification = builder.build();

            // The id is also based on the time, so each new push adds a notification instead of
            // replacing the last one.
            notificationManager.notify((int) System.currentTimeMillis(), notification);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the token and sends it with the user's profile to the server
     *
     * @param tokenId new push token
     */

    private void sendTokenToServer(String tokenId)
    {
        Log.d("firebase", tokenId);
        Log.d("Firebase Pn", tokenId);
        SharedPreferences pushTokenPref = getSharedPreferences("pushtokenpref", MODE_PRIVATE);
        SharedPreferences.Editor edit = pushTokenPref.edit();
        // The token is saved before the profile lookup and whatever its result, and apply writes
        // it in the background.
        edit.putString("notification_token", tokenId);
        edit.apply();

        // A new Volley queue is built on every token refresh.
        requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        userPrefs = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPrefs.edit();


        // Null when no user has been saved; in that case the userId key is left out of the
        // request.
        userId = userPrefs.getString("user_id", null);


        /**
         * Gets the database of Dealer using getdb and query users
         */
        dbHelper = DealershipApplication.getDbHelper(NotificationMessagingService.this);
        // getDbHelper is read before getDatabase, which replaces the static helper on its first
        // call. The profile query then uses the helper read above with the database opened here.
        database = DealershipApplication.getDatabase(NotificationMessagingService.this);

        userCursor = dbHelper.getUserProfile(database, userId);

        // Only the first matching row is used; with no profile, nothing is sent to the server.
        if (userCursor.getCount() > 0 && userCursor.moveToNext())
        {
                Bundle info = new Bundle();
                Bundle user = new Bundle();
                user.putString("fname", userCursor.getString(userCursor.getColumnIndex("fname")));
                user.putString("lname", userCursor.getString(userCursor.getColumnIndex("lname")));
                user.putString("phone", userCursor.getString(userCursor.getColumnIndex("phone")));
                user.putString("email", userCursor.getString(userCursor.getColumnIndex("email")));
                user.putString("referralName", userCursor.getString(userCursor.getColumnIndex("referralName")));
                user.putString("address", userCursor.getString(userCursor.getColumnIndex("address")));
                user.putString("zipcode", userCursor.getString(userCursor.getColumnIndex("zipcode")));
                user.putString("username", userCursor.getString(userCursor.getColumnIndex("username")));
                user.putString("password", userCursor.getString(userCursor.getColumnIndex("password")));
                user.putInt("pushNotiFlag", 1);
                JSONObject json = new JSONObject();
                try
                {
                    json.put("webservice", DealershipApplication.changePersonalProfileMethod);
                    json.put("dealerId", getResources().getString(R.string.dealer_id));


                    if (userId != null)
                    {

                        json.put("userId", userId);

                    }
                    // Profile columns are copied under the server's field names; for example,
                    // zipcode becomes postalCode.
                    json.put("firstName", userCursor.getString(userCursor.getColumnIndex("fname")));
                    json.put("lastName", userCursor.getString(userCursor.getColumnIndex("lname")));
                    json.put("phoneNumber", userCursor.getString(userCursor.getColumnIndex("phone")));
                    json.put("email", userCursor.getString(userCursor.getColumnIndex("email")));
                    json.put("referralName", userCursor.getString(userCursor.getColumnIndex("referralName")));
                    json.put("address", userCursor.getString(userCursor.getColumnIndex("address")));
                    json.put("postalCode", userCursor.getString(userCursor.getColumnIndex("zipcode")));
                    // userName, password, pushNotifFlag and device are fixed values rather than
                    // cursor columns.
                    json.put("userName", "");
                    json.put("password", "password");
                    json.put("pushNotifFlag", "true");
                    json.put("device", "Android");
                    json.put("token", tokenId);

                    String jsonString = json.toString();

                    // The whole JSON goes, Uri-encoded, into the json query parameter, with
                    // dbBaseName as db_name.
                    String url = DealershipApplication.apiUrl + "?db_name=" + DealershipApplication.dbBaseName + "&json=" + Uri.encode(jsonString);
                    // Uri.encode has already escaped the spaces inside the JSON, so this affects
                    // only spaces in the base url or the database name.
                    url = url.replaceAll(" ", "%20");
                    /**
                     * Sends the token to the server through using GsonReqeust
                     *
                     */
                    GsonRequest<TokenResponse> tokenRequest = new GsonRequest<TokenResponse>(Request.Method.GET,
                            url,
                            TokenResponse.class,
                            null,
                            new Response.Listener<TokenResponse>()
                            {
                                @Override
                                public void onResponse(TokenResponse response)
                                {
                                    Log.d("Firebase Token update", "successfully updated the token");

                                }
                            },
                            new Response.ErrorListener()
                            {
                                @Override
                                public void onErrorResponse(VolleyError error)
                                {
                                    Log.i("response", "error");
                                    if (error != null)
                                    {
                                        // This toast appears for every failure, server errors
                                        // included, and uses the service's application context.
                                        Toast.makeText(NotificationMessagingService.this.getApplicationContext(), "Network issue please try after some time", Toast.LENGTH_LONG).show();
                                    }

                                }
                            },
                            null);
                    requestQueue.add(tokenRequest);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }


        }

    }

    /**
     * Checks if push notification to be shown or not
     *
     * @param remoteMessage received message
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.

        if (remoteMessage.getNotification() != null)
        {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        appContext = getApplicationContext();
        SharedPreferences sp = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        // Defaults to 1, so push stays on until an int 0 is saved under push_noti;
        // DealershipApplication.saveInt can write that key to this same file.
        pushNotiSetting = sp.getInt("push_noti", 1);
        /*
         * 1- to enable push, 0- to disable push
         */
        if (pushNotiSetting == 1)
        {
            // The logging above runs whatever the setting; only posting the notification depends
            // on it.
            handlePayload(appContext, remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        // Every new token leads to a local save and, when a profile exists, a server update.
        sendTokenToServer(token);
    }



}
