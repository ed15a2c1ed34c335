/*
 * Launcher screen that only inflates activity_main, the layout holding the rows MyInfoTest taps.
 */
package com.nornezo;

import android.app.Activity;
import android.os.Bundle;

/*
 * 启动页：显示"我的"页面(MyInfoFragment)
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
}
