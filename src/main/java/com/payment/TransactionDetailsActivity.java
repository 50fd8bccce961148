/*
 * Shows one payment and lets the user go on to pay it. onCreate reads the id and amount from the
 * starting intent and looks the payment up in the list TransactionRepository last stored. Only
 * then does it build the views, so initViews sees both. The amount shown always comes from the
 * intent, while the other fields are filled only when the lookup finds a record. Pay now passes
 * the id, reference number, user id and amount on to PaymentWebviewActivity.
 */
package com.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.BaseActivity;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

/**
 * One payment of the list (extras payment_id and payment_amount); Pay now leads on to the card
 * page with the extras PaymentWebviewActivity reads.
 */
public class TransactionDetailsActivity extends BaseActivity implements View.OnClickListener{
    Button backButton;
    Button payButton;
    TextView titleView;
    int paymentId;
    String amount;
    Transaction transaction;

    private void initViews(){
        titleView = (TextView) findViewById(R.id.title);
        backButton = (Button) findViewById(R.id.back);
        payButton = (Button) findViewById(R.id.pay);
        // The amount is set from the extra even when no stored record matches.
        titleView.setText(getResources().getString(R.string.payment_details));
        ((TextView) findViewById(R.id.payment_amount)).setText(amount);
        // No matching record leaves these four fields as the layout has them. A missing payment_id
        // extra gives id 0, and the stored list may not hold that id.
        if (transaction != null) {
            ((TextView) findViewById(R.id.payment_ref_number)).setText(transaction.getRefNumber());
            ((TextView) findViewById(R.id.payment_description)).setText(transaction.getDescription());
            ((TextView) findViewById(R.id.payment_date)).setText(transaction.getDate());
            ((TextView) findViewById(R.id.payment_status)).setText(transaction.getStatus());
        }
        backButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.pay:
                Intent intent = new Intent(this, PaymentWebviewActivity.class);
                intent.putExtra("payment_id", paymentId);
                // Without a stored record the reference goes out as null and the user id as 0. The
                // id and amount still come from this screen's own extras.
                intent.putExtra("payment_ref_number", transaction != null ? transaction.getRefNumber() : null);
                intent.putExtra("payment_user_id", transaction != null ? transaction.getUserId() : 0);
                intent.putExtra("payment_amount", amount);
                startActivity(intent);
                break;
            default : break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_details);
        DealershipApplication.onScreenTracked(getResources().getString(R.string.payment_details));
        paymentId = getIntent().getIntExtra("payment_id", 0);
        amount = getIntent().getStringExtra("payment_amount");
        // Must run before initViews, which reads transaction; each lookup parses the whole stored
        // list again.
        transaction = new TransactionRepository(this).findTransaction(paymentId);
        initViews();
    }
}
