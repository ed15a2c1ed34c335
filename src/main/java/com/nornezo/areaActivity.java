/*
 * Delivery area screen: it shows activity_area with the title bar removed and runs no further
 * logic.
 */
package com.nornezo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/*
 * 配送区域
 */
public class areaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_area);
	}
}
