/*
 * Shows one inventory photo full screen. onCreate reads the intent extras and hands the image to
 * ImageLoader, and the home button finishes with RESULT_OK.
 */
package com.inventory;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.BaseActivity;
import com.dorverex.R;
import com.support.ImageLoader;

/**
 * Shows one inventory photo, the "image" extra (URL or android.resource URI), under the "title" extra.
 */
public class ImageViewer extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		Button homeButton = (Button) findViewById(R.id.home);
		homeButton.setOnClickListener(this);
		String image = getIntent().getStringExtra("image");
		// Without an image extra no load starts, and the view keeps whatever the layout gives it.
		if (image != null) {
			new ImageLoader(getApplicationContext()).displayImage(image, R.drawable.inventory_detail,
					(ImageView) findViewById(R.id.image), 800);
		}
	}

	@Override
	public void onClick(View v) {
		// Home reports OK, so InventoryCarDetails and the screens under it close in turn.
		setResult(RESULT_OK);
		finish();
	}
}
