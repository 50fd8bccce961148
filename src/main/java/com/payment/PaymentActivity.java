/*
 * Shows the current user's payment transactions, fetched from a web service when the network is up
 * and otherwise from TransactionRepository's local store. onCreate reads the user id and calls
 * loadPayments. The reply comes back through onResponse, which passes a success to handleResponse
 * and falls back to loadLocalTransactions on any error, non-zero result code or empty list. Every
 * path that finds rows goes through showTransactions. The transactions field must stay the same
 * list the adapter shows, because onItemClick indexes it by row position.
 */
package com.payment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.BaseActivity;
import com.support.CrashHandler;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity implements WebServiceTask.ResponseListener
                                                            , View.OnClickListener, AdapterView.OnItemClickListener{
    SharedPreferences prefs;
    Button homeButton;
    TextView titleView;
    ListView listView;
    View emptyView;
    LinearLayout headerLayout;
    String userId;
    ArrayList<Transaction> transactions;
    DealershipApplication application;
    Context context;
    TransactionRepository repository;
    CrashHandler crashHandler;

    /**
     * Reveals the column header and hides the empty view. The item click listener is set again on
     * every call, and it is always this activity.
     */
    private void showTransactions( ArrayList<Transaction> transactions){
        emptyView.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);
        TransactionAdapter transactionAdapter = new TransactionAdapter(context, transactions);
        listView.setAdapter(transactionAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Only reached for resultCode 0. A reply without a "list" key shows nothing, an empty list
     * falls back to local rows, and a malformed list is only logged.
     */
    private void handleResponse(JSONObject response){
        if (response.has("list")) {
            try {
                JSONArray arr = response.getJSONArray("list");
                if (arr.length() > 0) {
                    // The field is replaced before showing, so onItemClick positions stay in step
                    // with the new adapter.
                    transactions = repository.parseTransactions(arr);
                    showTransactions(transactions);
                }else{
                    loadLocalTransactions();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs application already assigned, as onCreate does before calling this. The empty view and
     * the header both start hidden, so nothing shows until a load path decides which one to
     * reveal.
     */
    private void initViews(){
        titleView = (TextView) findViewById(R.id.title);
        emptyView = findViewById(R.id.empty);
        listView = (ListView) findViewById(R.id.paymnetlist);
        homeButton = (Button) findViewById(R.id.home);
        headerLayout = (LinearLayout) findViewById(R.id.payment_header);
        emptyView.setVisibility(View.GONE);
        headerLayout.setVisibility(View.GONE);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(this);
        application.applyFontToTextViews(titleView);
        titleView.setText(getResources().getString(R.string.payment_transactions));
    }

    private void loadPayments(){
        if (DealershipApplication.isNetworkAvailable(getBaseContext())) {
            JSONObject jsonObject = new JSONObject();
            try {
            jsonObject.put("webservice", "getPaymentList");
            // If no user id was stored, userId is null and org.json's put drops the key rather
            // than sending a null value.
            jsonObject.put("userId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This activity is passed as both the context and the listener, and the reply is
            // handled in onResponse.
            WebServiceTask task = new WebServiceTask(this, this);
            task.execute(jsonObject.toString());
        }else{
            loadLocalTransactions();
        }
    }

    private void loadLocalTransactions(){
        transactions = repository.fetchLocalTransactions();
        // With no local rows, the list is bound to emptyView so that view takes the list's place,
        // and the header stays hidden.
        if (transactions.size() > 0){
            showTransactions(transactions);
        }else{
            headerLayout.setVisibility(View.GONE);
            listView.setEmptyView(emptyView);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResponse(String response) {
        if (response != null) {
            try {
                JSONObject object = new JSONObject(response);
                // A reply that parses but has no resultCode returns below without loading
                // anything. Null text, JSON errors and null pointers fall through to the local
                // load at the end.
                if (object.has("resultCode")) {
                    int code = Integer.parseInt(object.getString("resultCode"));
                    if (code == 0) {
                        handleResponse(object);
                    }else{
                        // load locally saved transactions
                        loadLocalTransactions();
                    }
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
        loadLocalTransactions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads from the server only when a child started with request code 1 returns OK and its
        // extras carry payment_webview set to true.
        if( requestCode == 1 && resultCode == RESULT_OK ){
            if(data.getExtras().getBoolean("payment_webview")){
               loadPayments();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Back finishes with RESULT_CANCELED and home with RESULT_OK. Any other view returns
        // without finishing.
        switch (v.getId()){
            case R.id.back:
                setResult(RESULT_CANCELED);
                break;
            case R.id.home:
                setResult(RESULT_OK);
                break;
            default:return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        context = this;
        // Installs CrashHandler as the handler for uncaught exceptions on every thread, not only
        // on this screen.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new CrashHandler(this));
        application = (DealershipApplication) getApplicationContext();
        prefs = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        userId = prefs.getString("user_id", null);
        // The repository and an empty list must exist before loadPayments, which can drop straight
        // into loadLocalTransactions when offline.
        repository = new TransactionRepository(context);
        transactions = new ArrayList<>();
        initViews();
        loadPayments();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position maps directly into transactions because no header rows are added to the
        // ListView here.
        Transaction transaction = transactions.get(position);
        Intent intent = new Intent(this, TransactionDetailsActivity.class);
        intent.putExtra("payment_id", transaction.getPaymentId());
        intent.putExtra("payment_amount", transaction.getAmount());
        startActivity(intent);
    }
}
