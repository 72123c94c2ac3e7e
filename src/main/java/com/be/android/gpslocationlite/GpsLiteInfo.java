/*
 * Shows the info screen by loading the info layout when the activity is created.
 */
package com.be.android.gpslocationlite;

import android.app.Activity;
import android.os.Bundle;

public class GpsLiteInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
