/*
 * Computes a periodic loan payment from a form of amount, term, down payment, trade-in, interest
 * and tax. onCreate wires focus listeners on the money and percent fields. On blur, money text is
 * rewritten as "$" plus formatNumber output, and percent text gets a trailing "%", so every later
 * read strips those symbols before parsing. The calculate click checks the fields in a fixed
 * order, rewrites and re-parses them into the numeric fields, then derives a monthly amount and a
 * biweekly amount for the two result fields. A failed check or parse shows a toast and leaves the
 * results unchanged.
 */
package com.tools;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.BaseActivity;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.NumberFormatter;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * ToolsCalculator is to perform loan payment calculation operation.
 */
public class ToolsCalculator extends BaseActivity implements OnClickListener {

	/**
	 * monthlyField and weeklyField receive the results; weeklyField shows the biweekly amount
	 * derived from the monthly one.
	 */
	private EditText amountField, periodField, downPaymentField, interestField,
	hstField, tradeInField, monthlyField, weeklyField;
	private Button calculateButton;
	private RelativeLayout headerLayout;
	private TextView titleView;
	private Button backButton, homeButton;
	private ScrollView scrollView;

	/**
	 * Filled on each calculate click. interestRate holds a fraction (0.05 for 5%), while hstRate
	 * keeps the typed percentage (13 for 13%) and is divided by 100 only when tax is added.
	 */
	private double 
	loanAmount, 
	interestRate, 
	hstRate, 
	downPayment, 
	tradeIn, 
	paymentAmount = 0, 
	biweeklyPayment = 0, 
	principal, 
	downPaymentShare = 0;

	/**
	 * Boxed, so it is null until a calculate click parses text from the interest field; it keeps
	 * its last value across clicks.
	 */
	private Double interestPercent;

	private Double hstPercent;

	/**
	 * Counted in months, since the yearly rate is divided by 12 per period.
	 */
	private int loanPeriod;
	private NumberFormatter numberFormatter;
	private CrashHandler customExceptionHandler;
	private DealershipApplication application;


	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tools_calculator);

		application = (DealershipApplication) getApplicationContext();
		DealershipApplication.onScreenTracked("Calculator Screen");

		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);

		titleView.setText(getResources().getString(R.string.calculator));
		headerLayout.setBackgroundResource(R.drawable.top_bg_calc);

		// Set font to text view
		application.applyFontToTextViews(new TextView[] { titleView });

		// Initialize exceptionHandler
		customExceptionHandler = new CrashHandler(this);
		// The default handler is process-wide, so this replaces it for every thread in the app,
		// not only this screen's.
		Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);

		amountField = (EditText) findViewById(R.id.amount);
		periodField = (EditText) findViewById(R.id.period);
		downPaymentField = (EditText) findViewById(R.id.downpay);
		interestField = (EditText) findViewById(R.id.interest);
		hstField = (EditText) findViewById(R.id.hst);
		tradeInField = (EditText) findViewById(R.id.tradein);
		monthlyField = (EditText) findViewById(R.id.monthly);
		weeklyField = (EditText) findViewById(R.id.weekly);
		calculateButton = (Button) findViewById(R.id.calculate);
		scrollView = (ScrollView) findViewById(R.id.toolsCalcFormL);
		
		// Used for each money value shown; every read strips "," and "$" from its output before
		// parsing.
		numberFormatter = new NumberFormatter();
		
		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);

		//Listener for amount edit text
		amountField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Each focus change first caps typing at 14 characters. Input filters also apply
				// to text set in code, so the cap is widened to 20 before the formatted "$" text
				// is written back.
				amountField.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(14) {}
				});

				// Acts only on losing focus, and only if something besides ",", "$" remains and
				// the text is not a lone ".". For example, "12000" is rewritten as "$" plus
				// formatNumber("12000").
				if ((hasFocus == false) && !TextUtils.isEmpty(amountField.getText().toString().replace(",", "").replace("$", "")) && !amountField.getText().toString().equals(".")) {

					amountField.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(20) {}
					});

					amountField.setText("$" + numberFormatter.formatNumber(amountField.getText().toString().replace(",", "").replace("$", "")));

				}

				// A field left as just "$" or "." on blur is cleared, so the calculate checks
				// treat it as empty.
				if ((hasFocus == false) && ((amountField.getText().toString().equals("$")) || (amountField.getText().toString().equals("."))))
					amountField.setText("");

			}
		});

		//Listener for down payment edit text
		downPaymentField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Same limits as the amount field: 14 while typing, 20 once the formatted text is
				// written.
				downPaymentField.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(14) {}
				});

				if ((hasFocus == false) && !TextUtils.isEmpty(downPaymentField.getText().toString().replace(",", "").replace("$", "")) && !downPaymentField.getText().toString().equals(".")) {

					downPaymentField.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(20) {}
					});

					downPaymentField.setText("$" + numberFormatter.formatNumber(downPaymentField.getText().toString().replace(",", "").replace("$", "")));

				}

				// Clearing a bare "$" or "." here keeps the calculate check from passing on a
				// field with no digits.
				if ((hasFocus == false) && ((downPaymentField.getText().toString().equals("$")) || (downPaymentField.getText().toString().equals(".")))) {
					downPaymentField.setText("");
				}

			}
		});

		// Showing Trade in.	
		tradeInField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Trade-in follows the same 14-then-20 length rule as the other money fields.
				tradeInField.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(14) {}
				});

				if ((hasFocus == false) && !TextUtils.isEmpty(tradeInField.getText().toString().replace(",", "").replace("$", "")) && !tradeInField.getText().toString().equals(".")) {

					tradeInField.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(20) {}
					});

					tradeInField.setText("$" + numberFormatter.formatNumber(tradeInField.getText().toString().replace(",", "").replace("$", "")));

				}

				if ((hasFocus == false) && ((tradeInField.getText().toString().equals("$")) || (tradeInField.getText().toString().equals("."))))
					tradeInField.setText("");

			}
		});

		//Showing Interest
		interestField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Percent fields allow 10 characters while typing and 11 after blur, one more for
				// the appended "%".
				interestField.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(10) {}
				});

				if ((hasFocus == false) && !TextUtils.isEmpty(interestField.getText().toString().replace("%", "")) && !interestField.getText().toString().equals(".")) {

					interestField.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(11) {}
					});

					// Any existing "%" is stripped first, so repeated blurs give "5%" rather than
					// "5%%".
					interestField.setText(interestField.getText().toString().replace("%", "") + "%");

				}

				if ((hasFocus == false) && ((interestField.getText().toString().equals("%")) || (interestField.getText().toString().equals("."))))
					interestField.setText("");

			}
		});

		//Showing HST
		hstField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Tax uses the same 10-then-11 limits as the interest field.
				hstField.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(10) {}
				});

				if ((hasFocus == false) && !TextUtils.isEmpty(hstField.getText().toString().replace("%", "")) && !hstField.getText().toString().equals(".")) {

					hstField.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(11) {}
					});

					// The same strip-then-append keeps exactly one "%" at the end.
					hstField.setText(hstField.getText().toString().replace("%", "") + "%");

				}

				if ((hasFocus == false) && ((hstField.getText().toString().equals("%")) || (hstField.getText().toString().equals("."))))
					hstField.setText("");

			}
		});

		//Listener for Calculate Button
		calculateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				DealershipApplication.trackEvent("button_click", getResources().getString(R.string.calci_btn_clicked));
				
				// The percentages are parsed before the checks so the range tests have values. A
				// lone "." is skipped, because removing "." leaves nothing.
				if(!interestField.getText().toString().replace(".", "").isEmpty())
					interestPercent = Double.valueOf(interestField.getText().toString().replace("%", "")).doubleValue();

				if(!hstField.getText().toString().replace(".", "").isEmpty())
					hstPercent = Double.valueOf(hstField.getText().toString().replace("%", "")).doubleValue();

				// Stays empty only if every check below passes.
				String errors = "";

				// The checks run in order and only the first failure is reported. The
				// empty-interest check must precede the range check, because interestPercent is
				// assigned only when the field is non-empty. Only the exact text "$0" counts as a
				// zero amount. A lone "." counts as empty, as the fields' focus listeners clear it.
				if (TextUtils.isEmpty(amountField.getText().toString().replace(",", "").replace("$", "").replace(".", "")) || amountField.getText().toString().equals("$0"))
					errors = getResources().getString(R.string.please_check) + " " + getResources().getString(R.string.loan_amount);
				else if (TextUtils.isEmpty(periodField.getText().toString()))
					errors = getResources().getString(R.string.please_check) + " " + getResources().getString(R.string.loan_period);
				else if (TextUtils.isEmpty(downPaymentField.getText().toString().replace(",", "").replace("$", "").replace(".", "")))
					errors = getResources().getString(R.string.please_check) + " " + getResources().getString(R.string.loan_downpay);
				else if (TextUtils.isEmpty(tradeInField.getText().toString().replace(",", "").replace("$", "").replace(".", "")))
					errors = getResources().getString(R.string.please_check) + " " + getResources().getString(R.string.loan_tradein);
				else if (TextUtils.isEmpty(interestField.getText().toString().replace("%", "").replace(".", "")))
					errors = getResources().getString(R.string.please_check) + " " + getResources().getString(R.string.interest);
				else if(interestPercent < 0 || interestPercent > 100)
					errors = getResources().getString(R.string.int_less_than_hundred);
				else if (TextUtils.isEmpty(hstField.getText().toString().replace("%", "").replace(".", "")))
					errors = getResources().getString(R.string.please_check) + " " + getResources().getString(R.string.hst);
				else if(hstPercent < 0 || hstPercent > 100)
					errors = getResources().getString(R.string.tax_less_than_hundred);
				else if(periodField.getText().toString().equals("0"))
					errors = getResources().getString(R.string.loan_period) + " " + getResources().getString(R.string.no_zero);
				
				if (TextUtils.isEmpty(errors)) {

					try {

						// Money fields are rewritten in one form before being read back, so the
						// parse below sees the same shape whatever was typed.
						amountField.setText("$"+numberFormatter.formatNumber(amountField.getText().toString().replace(",", "").replace("$", "")));
						downPaymentField.setText("$"+numberFormatter.formatNumber(downPaymentField.getText().toString().replace(",", "").replace("$", "")));
						tradeInField.setText("$"+numberFormatter.formatNumber(tradeInField.getText().toString().replace(",", "").replace("$", "")));

						interestField.setText(interestField.getText().toString().replace("%", "") + "%");

						// interestRate becomes a fraction here (5 gives 0.05), while hstRate is
						// left as a percentage.
						loanAmount = Double.parseDouble(amountField.getText().toString().replace(",", "").replace("$", ""));
						interestRate = Double.parseDouble(interestField.getText().toString().replace("%", "")) / 100;
						// Integer.parseInt rejects text such as "12.5"; the catch below turns that
						// into a toast.
						loanPeriod = Integer.parseInt(periodField.getText().toString());
						hstRate = Double.parseDouble(hstField.getText().toString().replace("%", ""));
						downPayment = Double.parseDouble(downPaymentField.getText().toString().replace(",", "").replace("$", ""));
						tradeIn = Double.parseDouble(tradeInField.getText().toString().replace(",", "").replace("$", ""));
						// Only the trade-in is taken off the principal; the down payment is
						// handled separately as a per-period share.
						principal = loanAmount;

						boolean errorFlag = false;

						if (!TextUtils.isEmpty("" + downPayment)) {
							// The down payment must be below the loan amount, or the click stops
							// with a toast.
							if(downPayment < loanAmount){
								// With zero interest the share is a plain split: 1200 down over 12
								// months gives 100 per month.
								if (interestRate != 0)
									downPaymentShare = ((downPayment - hstRate) * (interestRate / 12) / (1 - power((interestRate / 12)+1, -loanPeriod)));
								else
									downPaymentShare = (downPayment / loanPeriod);
							}else{								
								new CustomToast(getBaseContext(), "" + getResources().getString(R.string.loan_downpay_error));
								errorFlag = true;		
							}

						}

						// errorFlag keeps a later check from running once one has failed, so at
						// most one of these toasts appears.
						if (!TextUtils.isEmpty("" + tradeIn) && !errorFlag ) {

							if( tradeIn < loanAmount){
								principal = principal - tradeIn;
							}else{															
								new CustomToast(getBaseContext(), "" + getResources().getString(R.string.loan_tradein_error));
								errorFlag = true;								
							}							
						}

						// Each value can pass alone yet fail together: amount 12000, down 7000 and
						// trade-in 6000 sum to 13000, which is at least 12000.
						if(!TextUtils.isEmpty("" + downPayment) && !TextUtils.isEmpty("" + tradeIn) && !errorFlag && ((downPayment + tradeIn) >= loanAmount)){
							new CustomToast(getBaseContext(), "" + getResources().getString(R.string.downpay_tradein_error));
							errorFlag = true;						
						}

						// Return if there is error 
						if(errorFlag)
							return;

						// A nonzero rate uses the annuity form with monthly rate interestRate/12.
						// At a zero rate, 1 - 1^-n is 0 and would divide by zero, hence the plain
						// division.
						if (interestRate != 0) {
							paymentAmount = ((principal - hstRate) * (interestRate / 12) / (1 - power((interestRate / 12)+1, -loanPeriod)));
						} else

							paymentAmount = (principal / loanPeriod);

						// Worked zero-interest case: principal 12000 over 12 months gives 1000.
						// Subtracting the 100 share gives 900, and 13% tax gives 900 + 117 = 1017.
						paymentAmount = (paymentAmount - downPaymentShare);
						paymentAmount = paymentAmount + paymentAmount * (hstRate / 100);
						// The monthly total spread over 26 two-week periods a year: 1017 × 12 / 26
						// ≈ 469.38.
						biweeklyPayment = (paymentAmount * 12 / 26);

						// Parse Value once for replace decimal values with ":" and split to get digits before need after decimal values 
						String[] homeLoanCalculatedMonthly = String.valueOf(roundToTwoPlaces(paymentAmount)).replace(".", ":").split(":");
						String[] homeLoanCalculatedWeekly = String.valueOf(roundToTwoPlaces(biweeklyPayment)).replace(".", ":").split(":");

						InputMethodManager imm = (InputMethodManager)getSystemService(
								INPUT_METHOD_SERVICE);
						// Closes the soft keyboard before the results are shown.
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

						// post defers the scroll until after queued layout work, so it reaches the
						// bottom where the results are.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});

						// Double.toString drops trailing zeros, so 1017.0 splits to "0" and
						// becomes "00", and 469.4 gives "40".
						if(homeLoanCalculatedMonthly[1].length() == 1) {
							homeLoanCalculatedMonthly[1] = homeLoanCalculatedMonthly[1] + "0";
						}

						if(homeLoanCalculatedWeekly[1].length() == 1) {
							homeLoanCalculatedWeekly[1] = homeLoanCalculatedWeekly[1] + "0";
						}

						// A zero integer part, including "-0", is written as is: 0.45 shows as
						// "$0.45". Other integer parts pass through formatNumber.
						if(homeLoanCalculatedMonthly[0].replace("-", "").equals("0")) {
							monthlyField.setText("$"+homeLoanCalculatedMonthly[0]+"."+homeLoanCalculatedMonthly[1]);
						} else {
							monthlyField.setText("$"+numberFormatter.formatNumber(homeLoanCalculatedMonthly[0])+"."+homeLoanCalculatedMonthly[1]);
						}
						
						if(homeLoanCalculatedWeekly[0].replace("-", "").equals("0")) {
							weeklyField.setText("$"+homeLoanCalculatedWeekly[0]+"."+homeLoanCalculatedWeekly[1]);
						} else {
							weeklyField.setText("$"+numberFormatter.formatNumber(homeLoanCalculatedWeekly[0])+"."+homeLoanCalculatedWeekly[1]);
						}

					} catch (NumberFormatException ex) {
						// Parse failures, such as "12.5" in the period field, show the exception
						// message and leave the results untouched.
						new CustomToast(getBaseContext(), "" + ex.getMessage());
						
					}

				} else {
					new CustomToast(getBaseContext(), "" + errors);
				}

			}

		});

	}

	@Override
	public void onBackPressed() {

		// cleanup runs before the superclass handles the back press.
		DealershipApplication.cleanup();
		super.onBackPressed();

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		// RESULT_CANCELED is set before onBackPressed, so it is in place when the activity
		// finishes.
		case R.id.back:
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.back_clicked));
			setResult(RESULT_CANCELED);
			onBackPressed();
			hideKeyboard();
			break;

		// Home sets RESULT_OK and hides the keyboard before finishing.
		case R.id.home:
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
			setResult(RESULT_OK);
			hideKeyboard();
			finish();
			break;

		}

	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Hide keyboard from screen 
	 */
	private void hideKeyboard() {

		//Dismiss Keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		// Only hide when a focused view with a window token exists
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {

			// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}

	}

	/**
	 * Used to round off to two decimal places.
	 * @param res the value to round off
	 * @return the rounded value
	 */
	double roundToTwoPlaces(double res) {

		// The "#.##" pattern drops trailing zeros, so 123.456 gives "123.46" and 2.5 gives "2.5".
		// US symbols keep the "." that Double.valueOf reads, whatever the device's locale.
		String answer = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(res);
		// The rounded text is parsed back to a double; the caller then splits String.valueOf of
		// it, so trailing zeros are gone again.
		Double roundedValue = Double.valueOf(answer);

		return roundedValue.doubleValue();

	}

	/**
	 * Used to calculate pow values. 
	 * @param x a double value
	 * @param n an integer exponent, may be negative
	 * @return x raised to the power n
	 */
	public static double power(double x, int n) {	

		// Computes x^n by halving the exponent, so the recursion depth is about log2 of |n|.
		double y;
		if(n == 0)
		{
			return 1;
		}	

		// Java's n / 2 truncates toward zero, so -3 recurses on -1, and -1 on 0.
		y = power(x, n / 2);

		// An even exponent is the square of the half power.
		if(n % 2 == 0)
		{
			return y * y;	
		}	

		// For a negative odd n, n % 2 is -1. For example, power(x, -3) squares 1/x and divides
		// once more by x to give 1/x³.
		if(n % 2 < 0)
		{
			return y * y / x;	
		}	

		// For a positive odd n, the dropped factor of x is multiplied back in.
		return y * y * x;	

	}

	@Override
	protected void onStart() {
		super.onStart();

		DealershipApplication.onAppStart();

	}

	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}

}
