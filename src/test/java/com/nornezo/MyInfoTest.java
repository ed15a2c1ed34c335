/*
 * Robolectric tests for the launcher screen. They check the row labels, that each row starts the
 * matching screen, and the call flow. Tapping the call row first asks for CALL_PHONE and dials
 * only once the permission is granted. tap() clicks a row and returns the intent it started, or
 * null if it started none.
 */
package com.nornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {

	/**
	 * setup() runs create through resume, so the rows are ready; the first test keeps the
	 * controller to pause, stop and destroy the screen.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final Activity activity = controller.get();

	private Intent tap(int row) {
		activity.findViewById(row).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherShowsTheMyInfoRows() {
		assertEquals("登录", ((TextView) activity.findViewById(R.id.login_user)).getText().toString());
		assertEquals("联系我们", ((TextView) activity.findViewById(R.id.about_call)).getText().toString());
		// the page analytics pair runs through the Umeng SDK without harm
		controller.pause().stop().destroy();
	}

	@Test
	public void eachRowOpensItsScreen() {
		assertEquals(loginActivity.class.getName(), tap(R.id.login_user).getComponent().getClassName());
		assertEquals(orderActivity.class.getName(), tap(R.id.order_list).getComponent().getClassName());
		assertEquals(areaActivity.class.getName(), tap(R.id.area_list).getComponent().getClassName());
		Intent about = tap(R.id.about_list);
		assertEquals(helpActivity.class.getName(), about.getComponent().getClassName());
		// The about intent is fed back in to build the help screen, and the test reads its first
		// content child.
		Activity help = Robolectric.buildActivity(helpActivity.class, about).setup().get();
		assertEquals("关于我们", ((TextView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}

	/** Taps "call us", then answers the permission request that it makes. */
	private Intent callUs(int answer) {
		Intent ask = tap(R.id.about_call);
		// Robolectric records requestPermissions as an ACTION_REQUEST_PERMISSIONS intent, which
		// the test answers through receiveResult.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
		String[] names = { Manifest.permission.CALL_PHONE };
		if (answer == PackageManager.PERMISSION_GRANTED) {
			// Only a grant is recorded on the application, so the app's permission state matches
			// the answer it receives.
			shadowOf(activity.getApplication()).grantPermissions(names);
		}
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { answer }));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void callUsAsksForThePermissionThenDialsTheShop() {
		// Denied: nothing is started, so getNextStartedActivity gives null.
		assertNull(callUs(PackageManager.PERMISSION_DENIED));
		Intent call = callUs(PackageManager.PERMISSION_GRANTED);
		// Granted: an ACTION_CALL intent with the shop's tel: URI is started.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:010-55501234"), call.getData());
	}
}
