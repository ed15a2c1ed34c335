/*
 * My-orders screen that only inflates user_order with the title bar removed.
 */
package com.nornezo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/*
 * 我的订单
 */
public class orderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_order);
	}
}
