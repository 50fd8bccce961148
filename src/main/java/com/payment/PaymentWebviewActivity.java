/*
 * Collects card details for one payment, checks them, and hands them to a hosted payment page in a
 * WebView, which reports back through a JavaScript bridge. Spinner and checkbox listeners keep
 * expiryMonth, expiryYear, cardType, privacyAccepted and saveDetails current for validateAndPay,
 * which reads them together with the two text boxes. submitPayment serialises everything to JSON
 * and calls the page's callFromActivity. The page answers through PaymentFunction.paymentResult,
 * which opens PaymentConfirmationActivity. When that returns, this screen closes and the payment
 * list reopens. Holder name, type and expiry can be kept in the card_details preferences and
 * restored on the next visit.
 */
package com.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.home.Main;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.InputValidator;
import com.support.LoadingDialog;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentWebviewActivity extends androidx.fragment.app.FragmentActivity implements View.OnClickListener{
    Spinner yearSpinner;
    Spinner cardTypeSpinner;
    Spinner monthSpinner;
    Button homeButton;
    Button backButton;
    Button payNowButton;
    TextView titleView;
    TextView amountView;
    TextView privacyLinkView;
    CheckBox privacyCheckBox;
    CheckBox saveDetailsCheckBox;
    EditText cardNumberEdit;
    EditText cardHolderEdit;
    ArrayList<String> years;
    String amount;
    String cardHolderName;
    String cardNumber;
    String cardType;
    String refNumber;
    /**
     * Both expiry fields are written only by the spinner listeners and stay 0 until a first
     * selection arrives.
     */
    int expiryMonth;
    int expiryYear;
    boolean saveDetails;
    boolean privacyAccepted;
    WebView webView;
    LoadingDialog loadingDialog;
    int paymentId;
    int userId;
    private InputValidator validator;

    CrashHandler crashHandler;
    DealershipApplication application;
    SharedPreferences cardPrefs;
    SharedPreferences.Editor cardEditor;
    PaymentWebviewActivity activity;
    ArrayAdapter<CharSequence> monthAdapter;
    ArrayAdapter<CharSequence> cardTypeAdapter;
    ArrayAdapter<String> yearAdapter;
    /**
     * Checked by the Pay Now button. It starts true and is set true again when the payment
     * interface page finishes loading.
     */
    boolean pageLoaded = true;

    /**
     * One instance is created per checkbox. Each hides the keyboard, then stores the new state in
     * the field that matches the box's id.
     */
    class CheckedChangeListener implements  CheckBox.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cardHolderEdit.getWindowToken(), 0);
            switch (compoundButton.getId()){
                case R.id.payment_privacy:
                    privacyAccepted = checked;
                    break;
                case R.id.save_details:
                    saveDetails = checked;
                    break;
                default: break;
            }
        }
    }

    private void showMessage(String message){
        new CustomToast(this, message);
    }

    private String getStringRes(int resId){
        return getResources().getString(resId);
    }

    /**
     * Takes a fresh editor from initCardPrefs. clear() wipes every key in card_details, not only
     * the five named above, and commit writes synchronously before submitPayment runs.
     */
    private void clearSavedCard(){
        initCardPrefs();
        cardEditor.remove("card_holder_name");
        cardEditor.remove("card_number");
        cardEditor.remove("card_type");
        cardEditor.remove("card_expiry_month");
        cardEditor.remove("card_expiry_year");
        cardEditor.clear();
        cardEditor.commit();
    }
    private int currentYear(){
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private void initCardPrefs(){
        cardPrefs = getSharedPreferences("card_details", Context.MODE_PRIVATE);
        cardEditor = cardPrefs.edit();
    }

    /**
     * Relies on application and amount, which onCreate sets first. setupSpinners must run before
     * restoreSavedCard, which looks up positions in the adapters that setupSpinners creates.
     */
    private void initViews(){
        privacyCheckBox = (CheckBox) findViewById(R.id.payment_privacy);
        saveDetailsCheckBox = (CheckBox) findViewById(R.id.save_details);
        privacyLinkView = (TextView) findViewById(R.id.privacylink);
        titleView = (TextView) findViewById(R.id.title);
        homeButton = (Button) findViewById(R.id.home);
        backButton = (Button) findViewById(R.id.back);
        payNowButton = (Button)findViewById(R.id.paynow);
        cardHolderEdit = (EditText)findViewById(R.id.cardholdername);
        cardTypeSpinner = (Spinner)findViewById(R.id.cardtype);
        cardNumberEdit = (EditText)findViewById(R.id.cardholdernumber);
        amountView = (TextView)findViewById(R.id.cardamount);
        webView = (WebView)findViewById(R.id.webView);
        monthSpinner = (Spinner)findViewById(R.id.payment_expiry_month);
        yearSpinner = (Spinner) findViewById(R.id.payment_expiry_year);
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        application.applyFontToTextViews(titleView, backButton);
        titleView.setText(getResources().getString(R.string.payment_details));
        amountView.setText(amount);
        setupPrivacyLink();
        setupWebView();
        setClickListeners();
        setupSpinners();
        restoreSavedCard();
    }

    /**
     * validator is used only to choose an error message. Example: if every card check passes but
     * privacy is unticked, the terms message is shown. Every branch either sets message or
     * returns, so -1 never reaches showMessage.
     */
    private void validateAndPay(){
        cardHolderName = cardHolderEdit.getText().toString();
        cardNumber = cardNumberEdit.getText().toString();
        PaymentValidator paymentValidator = new PaymentValidator(cardHolderName, cardNumber,
                                                                expiryMonth, expiryYear, cardType, null);
        boolean valid = paymentValidator.isValid();
        validator = new InputValidator();
        int message = -1;
        if(valid){
            if(privacyAccepted) {
                if(saveDetails){
                    // The card is stored or wiped before the payment is sent, so unticking Save
                    // details removes a card saved earlier.
                    saveCard();
                }else{
                    clearSavedCard();
                }
                submitPayment();
                return;
            }else{
                message = R.string.validate_terms_privacy;
            }
        }else{
            // Name problems are reported ahead of every other check, whether PaymentValidator
            // finds a field empty or InputValidator rejects the holder name.
            if(!paymentValidator.isNotEmpty() || !validator.validate(0,
                    cardHolderName).booleanValue()){
                message = R.string.validate_card_name;
            }else{
                // Reports the first failing check among type, number and expiry. The generic
                // card-details message covers a failure that none of those three explains.
                message = (!paymentValidator.isCardTypeValid()) ? R.string.validate_card_type
                        : (!paymentValidator.isCardNumberValid()) ? R.string.validate_card_number
                        : (!paymentValidator.isExpiryValid()) ? R.string.validate_expiration_date
                        : R.string.invalidate_card_details;
            }
        }
        showMessage(getStringRes(message));
    }

    /**
     * The card number is removed rather than stored, so the saved entry never holds it and
     * restoreSavedCard fills the number field with an empty string.
     */
    private void saveCard() {
        initCardPrefs();
        cardEditor.putString("card_holder_name", cardHolderName);
        cardEditor.remove("card_number");
        cardEditor.putString("card_type", cardType);
        cardEditor.putInt("card_expiry_month", expiryMonth);
        cardEditor.putInt("card_expiry_year", expiryYear);
        cardEditor.commit();
    }

    private void submitPayment() {
        showLoading();
        getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        JSONObject object = new JSONObject();
        try {
            object.put("cardName", cardHolderName);
            object.put("cardNum", cardNumber);
            // The month is zero-padded to two digits, e.g. 3 becomes "03".
            object.put("cardEM", String.format("%02d", expiryMonth));
            // A year in the 2000s is sent as its last two digits, as an int.
            object.put("cardEY", expiryYear%2000);
            object.put("pId", paymentId);
            // Strips dollar signs from the displayed amount, e.g. "$125.00" becomes "125.00".
            object.put("amount", amount.replace("$","") );
            object.put("db", DealershipApplication.dbBaseName);
            object.put("uId", userId);
            object.put("rn", refNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // escape for use inside a single-quoted JavaScript string literal
        String data = object.toString().replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes must be doubled before quotes are escaped. In the other order, the backslash
        // added before each quote would itself be doubled and end the literal early. Example:
        // O'Neil reaches the page as O\'Neil, and the JSON's own \" escape becomes \\" in the
        // literal, which JavaScript reads back as \".
        webView.loadUrl("javascript:callFromActivity('" + data + "')");
    }

    private void setClickListeners(){
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        payNowButton.setOnClickListener(this);
        privacyCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
        saveDetailsCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
    }

    /**
     * Builds 31 year strings, from the current year through 30 years ahead. The year spinner and
     * restoreSavedCard both depend on this list.
     */
    private void populateYears(){
        int y = currentYear();
        years = new ArrayList<>();

        for (int i = 0; i <= 30; i++) {
            years.add(String.valueOf(y + i));
        }
    }

    public class PaymentJsInterface {
        /**
         * The context argument is not kept.
         */
        PaymentJsInterface(Context c) {
        }

        /** The payment page's reply: on success the confirmation number, otherwise the message to show. */
        @JavascriptInterface
        public void paymentResult(final boolean success, final String result) {
            // JavaScript bridge methods are called on a WebView thread rather than the UI thread,
            // so the dialog and activity work is posted here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    if (success) {
                        Intent intent = new Intent(PaymentWebviewActivity.this, PaymentConfirmationActivity.class);
                        intent.putExtra("payment_confirmation", result);
                        // Request code 100 is the one onActivityResult waits for before closing
                        // this screen.
                        startActivityForResult(intent, 100);
                    } else {
                        showMessage(result);
                    }
                }
            });
        }
    }

    public class PaymentWebViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the payment interface page marks the form as ready. Other pages leave the flag
            // unchanged.
            if (url.contains("payment_interface.php")){
                pageLoaded = true;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Every navigation is loaded inside this WebView and reported as handled, so links never
         * open in an external browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private void setupPrivacyLink(){
        // Builds two HTML anchors, privacy and terms, from string resources joined by an
        // ampersand.
        String link = "<a href='" + getStringRes(R.string.payment_privacy_url) + "'>" +
                getStringRes(R.string.payment_privacy) + "</a>" +
                " & <a href='" + getStringRes(R.string.payment_terms_url) + "'>"+
                getStringRes(R.string.payment_terms) + "</a>";

        privacyLinkView.setText(Html.fromHtml(link));

        privacyLinkView.setLinksClickable(true);
        privacyLinkView.setLinkTextColor(getResources().getColor(R.color.white));
        // LinkMovementMethod is what makes the anchors respond to taps. Setting HTML text alone
        // only styles them.
        privacyLinkView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    private void restoreSavedCard() {
        // Runs only when a holder name was saved. Stored values are turned back into the spinners'
        // string forms, with the month padded so a stored 3 is looked up as "03". The spinner
        // listeners then copy the selections into expiryMonth, expiryYear and cardType.
        if(cardPrefs.contains("card_holder_name")){
            int monthPos = monthAdapter.getPosition(String.format("%02d", cardPrefs.
                    getInt("card_expiry_month", 0)));
            int yearPos = yearAdapter.getPosition(String.valueOf(cardPrefs.getInt("card_expiry_year", 0)));
            int cardPos = cardTypeAdapter.getPosition(String.valueOf(cardPrefs.getString("card_type", "")));
            cardHolderEdit.setText(cardPrefs.getString("card_holder_name", ""));
            cardNumberEdit.setText(cardPrefs.getString("card_number", ""));
            cardTypeSpinner.setSelection(cardPos);
            yearSpinner.setSelection(yearPos);
            monthSpinner.setSelection(monthPos);
            // Ticking Save details means the next successful validation saves the card again
            // unless the user unticks it.
            saveDetailsCheckBox.setChecked(true);
        }
    }

    /**
     * populateYears must run first because the year adapter wraps the years list.
     */
    private void setupSpinners(){
        populateYears();
        cardTypeAdapter = ArrayAdapter.createFromResource(this, R.array.paymnet_card_type,
                android.R.layout.simple_spinner_item);
        monthAdapter = ArrayAdapter.createFromResource(this, R.array.paymnet_expiry_month,
                android.R.layout.simple_spinner_item);
        yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthAdapter);
        yearSpinner.setAdapter(yearAdapter);
        cardTypeSpinner.setAdapter(cardTypeAdapter);

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Month and year entries are parsed as integers, so each must be a plain number
                // string. The keyboard is hidden after each pick.
                expiryMonth = Integer.parseInt(adapterView.getItemAtPosition(i).toString());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cardNumberEdit.getWindowToken(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                expiryYear= Integer.parseInt(adapterView.getItemAtPosition(i).toString());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cardNumberEdit.getWindowToken(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // cardType keeps the spinner's displayed text, which saveCard stores and
                // restoreSavedCard looks up again.
                cardType = adapterView.getItemAtPosition(i).toString();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cardHolderEdit.getWindowToken(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cardHolderEdit.getWindowToken(), 0);
            }
        });
    }
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        // The bridge is exposed to page script as the global PaymentFunction, which is how
        // paymentResult gets called.
        PaymentJsInterface jsInterface = new PaymentJsInterface(getApplicationContext());
        webView.addJavascriptInterface(jsInterface, "PaymentFunction");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://uat.payments.example/api/paymentpush/payment_interface.php");
        // The client is attached right after the load starts. It keeps later navigations inside
        // the WebView and sets pageLoaded.
        webView.setWebViewClient(new PaymentWebViewClient());
    }

    private void showLoading(){
        loadingDialog.show();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Pins fontScale to 1 so the system text-size setting does not enlarge this form. The
        // override is applied only on API 17 and newer.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(override);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 comes from the confirmation's back and history buttons. Result 0
        // (RESULT_CANCELED) comes from its home button or a system back. Either way this screen
        // closes and a fresh payment list opens.
        if (requestCode == 100 && (resultCode == 1 || resultCode == 0)) {
            finish();
            startActivity(new Intent(PaymentWebviewActivity.this, PaymentActivity.class));
        }

    }

    @Override
    public void onClick(View v) {
        // Back and home fall through to finish. Pay Now and unknown views return first, so the
        // screen stays open.
        switch (v.getId()){
            case R.id.back:
                setResult(RESULT_CANCELED);
                break;
            case R.id.home:
                DealershipApplication.trackEvent(getStringRes(R.string.button_click), getStringRes(R.string.home_clicked));
                startActivity(new Intent(PaymentWebviewActivity.this, Main.class));
                break;
            case R.id.paynow:
                // Both a connection and a loaded page are required, and the same no-internet toast
                // covers either failure.
                if (DealershipApplication.isNetworkAvailable(getBaseContext()) && pageLoaded) {
                    validateAndPay();
                    return;
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                    return;
                }
            default:return;
        }
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_view);
        activity = this;
        // The loading dialog is created first because submitPayment and paymentResult both use it.
        loadingDialog = new LoadingDialog(activity);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new CrashHandler(this));
        // cardPrefs must be set before initViews, since restoreSavedCard reads it without
        // initialising it.
        initCardPrefs();
        application = (DealershipApplication) getApplicationContext();
        // The launching intent must carry extras. amount is read before initViews because
        // initViews shows it in amountView.
        paymentId = getIntent().getExtras().getInt("payment_id");
        refNumber = getIntent().getExtras().getString("payment_ref_number");
        userId = (getIntent().getExtras().getInt("payment_user_id"));
        amount = getIntent().getExtras().getString("payment_amount");
        initViews();
    }
}
