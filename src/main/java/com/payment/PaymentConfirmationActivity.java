/*
 * Displays the confirmation number of a completed payment, passed in the payment_confirmation
 * extra, and offers three ways out. Back and the history button both finish with result code 1.
 * Home logs a click event, opens Main and finishes without setting a result, so the caller
 * receives RESULT_CANCELED.
 */
package com.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.BaseActivity;
import com.home.Main;
import com.support.CrashHandler;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

public class PaymentConfirmationActivity extends BaseActivity implements View.OnClickListener{
    Button homeButton;
    Button backButton;
    Button historyButton;
    String confirmationNo;
    TextView confirmationNoView;
    TextView titleView;
    CrashHandler crashHandler;

    DealershipApplication application;

    private void initViews(){
        confirmationNoView = (TextView) findViewById(R.id.payment_confirmation_no);
        // Requires the launching intent to carry extras. A missing payment_confirmation key yields
        // null, which leaves the label empty.
        confirmationNo = getIntent().getExtras().getString("payment_confirmation");
        homeButton = (Button) findViewById(R.id.home);
        backButton = (Button) findViewById(R.id.back);
        historyButton = (Button) findViewById(R.id.return_history);
        titleView = (TextView) findViewById(R.id.title);
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        // application must be assigned before this runs, which onCreate does just before calling
        // initViews.
        application.applyFontToTextViews(titleView, backButton);
        titleView.setText(getResources().getString(R.string.payment_confirmation_title));
        confirmationNoView.setText(confirmationNo);
        setListeners();
    }

    private void setListeners(){
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
            case R.id.return_history:
                // PaymentWebviewActivity treats result code 1, and also 0, as the signal to close
                // itself and reopen the payment list.
                setResult(1, new Intent());
                finish();
                break;
            case R.id.home:
                DealershipApplication.trackEvent(getResources().getString(R.string.button_click), getResources().getString(R.string.home_clicked));
                startActivity(new Intent(PaymentConfirmationActivity.this, Main.class));
                finish();
                break;
            default : break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_confirmation);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new CrashHandler(this));
        application = (DealershipApplication) getApplicationContext();
        initViews();
    }
}
