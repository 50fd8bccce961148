/*
 * Runs a one-shot barcode scan and opens the decoded text as a web address in MyWebView.
 * decodeSingle registers this activity for a single result. onResume and onPause start and stop
 * the camera preview with the activity's lifecycle. On a result it starts the web view, sets
 * RESULT_OK and finishes.
 */
package com.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorverex.R;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.tools.MyWebView;

/**
 * The QR scanner Tools starts: scans one code with zxing-android-embedded, opens the scanned text
 * in MyWebView and returns RESULT_OK, so Tools closes too.
 */
public class CaptureActivity extends Activity implements BarcodeCallback {

	private DecoratedBarcodeView barcodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_capture);
		barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
		// decodeSingle delivers at most one result, so barcodeResult runs once per scan.
		barcodeView.decodeSingle(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		barcodeView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		barcodeView.pause();
	}

	@Override
	public void barcodeResult(BarcodeResult result) {
		Intent intent = new Intent(this, MyWebView.class);
		intent.putExtra("website", result.getText());
		intent.putExtra("from", "qrscanner");
		startActivity(intent);
		// The result is set before finish so the starting screen receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
