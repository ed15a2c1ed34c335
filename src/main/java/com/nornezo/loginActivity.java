/*
 * Login screen that only inflates index_user without a title bar; no sign-in logic runs here.
 */
package com.nornezo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/*
 * 登录
 */
public class loginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_user);
	}
}
