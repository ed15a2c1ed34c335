/*
 * A runnable walkthrough, not a check: it asserts nothing and prints the visible text of each
 * screen. show() settles pending loads before printing. print() walks the view tree depth first,
 * skips any view that is not VISIBLE along with its children, and prints non-empty TextView text.
 * The flow follows each started intent into the next screen.
 */
package com.nornezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The README's start, not a test: Robolectric plays Android's part. It opens the launcher, then the
 * product page of -Ditemid (1 by default) as the rest of the app would, adds the product to the
 * cart, goes to the cart and checks out, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowApp {

	private static void show(String screen, Activity activity) {
		ProductPageTest.settle();
		System.out.println("== " + screen);
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their labels and counts print.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		// For plain views, which are not ViewGroups, the loop condition ends at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void start() {
		// Touch mode, as in CarTest, so the grid selects no row.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		show("My info", Robolectric.buildActivity(MainActivity.class).setup().get());

		// Another id can be passed with -Ditemid; one the shop lacks leaves the grid empty.
		String itemid = System.getProperty("itemid", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), goodshowActivity.class)
				.putExtra("itemid", itemid).putExtra("title", "商品 " + itemid);
		goodshowActivity page = Robolectric.buildActivity(goodshowActivity.class, intent).setup().get();
		show("product page", page);

		page.findViewById(R.id.add_car).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== dialog: " + shadowOf(dialog).getMessage());
		// Negative is the go-to-cart choice, which starts CarActivity and finishes the page.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// next(page) is the intent the dialog started, and it is fed to the cart.
		CarActivity cart = Robolectric.buildActivity(CarActivity.class, next(page)).setup().get();
		show("cart", cart);

		cart.findViewById(R.id.buy2).performClick();
		buyActivity order = Robolectric.buildActivity(buyActivity.class, next(cart)).setup().get();
		// Prints the checkout address the WebView loaded, built from the cart rows.
		System.out.println("== checkout page: " + shadowOf((WebView) order.findViewById(R.id.tb_webview)).getLastLoadedUrl());
	}
}
