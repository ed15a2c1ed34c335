/*
 * Robolectric tests for the product page, plus helpers that CarTest reuses. start() builds
 * goodshowActivity with an itemid and a title extra. open() also runs settle(), which waits for
 * the page's background load and then idles the main looper so the grid is bound. The tests cover
 * the bound row, adding to the cart through CarDB, the two choices in the add dialog, buy-now and
 * badge navigation, the thumbnail, a slow shop, an unknown id, and full-width to half-width
 * conversion.
 */
package com.nornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final CarDB carDB = new CarDB();

	/**
	 * Kept so tests can reach the activity after start() and drive its lifecycle.
	 */
	private ActivityController<goodshowActivity> controller;

	private goodshowActivity start(String itemid) {
		Intent intent = new Intent(context, goodshowActivity.class).putExtra("itemid", itemid).putExtra("title", "绿茶");
		controller = Robolectric.buildActivity(goodshowActivity.class, intent).setup();
		return controller.get();
	}

	private goodshowActivity open(String itemid) {
		start(itemid);
		settle();
		return controller.get();
	}

	/** Waits for the screens' loads on AsyncTask's serial executor, then runs what they hand back. */
	static void settle() {
		// A no-op task queued on the serial executor runs only after every task queued before it
		// has finished, so its completion marks the loads as done.
		FutureTask<Object> done = new FutureTask<Object>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		try {
			// Ten seconds bounds a hung load; a timeout fails the test as an AssertionError.
			done.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The loads post their results to the main looper, and idling it applies them to the
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens a screen while the shop holds back its answer: a server on loopback takes the request
	 * and keeps it until the screen is open, or for 5 s. Tells whether the screen opened first.
	 */
	static boolean opensWhileTheShopWaits(Runnable openScreen) throws Exception {
		// Port 0 picks a free port, and the loopback address keeps the server local.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		CountDownLatch opened = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		// Accepts one connection and holds it without a reply until opened is counted down or 5 s
		// pass, then marks the request as answered.
		Thread shop = new Thread(() -> {
			try (ServerSocket listening = server; Socket request = listening.accept()) {
				opened.await(5, TimeUnit.SECONDS);
			} catch (Exception e) {
				// the request ends either way
			}
			answered.set(true);
		});
		shop.start();
		String port = System.getProperty("http.proxyPort");
		// Points http.proxyPort at the server so the screen's request lands there; the earlier
		// value is put back in finally.
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		try {
			openScreen.run();
			// True only if openScreen returned before the server let the request go.
			return !answered.get();
		} finally {
			// Releasing the held request first means join() need not wait out the 5 s; settle()
			// then lets the screen's load end before the next test.
			opened.countDown();
			shop.join();
			System.setProperty("http.proxyPort", port);
			settle();
		}
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String startedClass(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Presses a button of the latest dialog, then idles the main looper so the work of its click
	 * handler is applied.
	 */
	static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheProductOfItsItemid() {
		goodshowActivity page = open("1");
		assertEquals("绿茶", text(page.getWindow().getDecorView(), R.id.catname));
		// The cart badge starts at 0 with an empty store.
		assertEquals("0", text(page.getWindow().getDecorView(), R.id.caramount));
		View row = ((GridView) page.findViewById(R.id.lve)).getChildAt(0);
		assertEquals("有机绿茶(特级)250g", text(row, R.id.title));
		// The price shows two decimals: 38 becomes ￥38.00.
		assertEquals("￥38.00", text(row, R.id.price));
		assertEquals("山野", text(row, R.id.brand));
		assertEquals("250g/罐", text(row, R.id.guige));
		assertEquals("清香回甘，提神醒脑", text(row, R.id.info));
		assertEquals("85度水冲泡，每次3克", text(row, R.id.shuomingshu));
		assertEquals("山野茶业有限公司", text(row, R.id.company_name));
		assertEquals("010-55500001", text(row, R.id.company_tel));
		assertEquals("北京市朝阳区示例路1号", text(row, R.id.company_address));
		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());
		// the page analytics pair runs through the Umeng SDK without harm
		controller.pause().stop().destroy();
	}

	@Test
	public void addToCartAppendsANewProductThenCountsItAgain() {
		carDB.add_goods_count("1", context);
		carDB.add_goods("2", context);
		goodshowActivity page = open("1");
		page.findViewById(R.id.add_car).performClick();
		// A new product is appended with a count of 1, and the badge rises to 2.
		assertEquals("0|2|1", carDB.getGoodsIdList(context));
		assertEquals("0|1|1", carDB.getGoodsIdCountList(context));
		assertEquals("2", text(page.getWindow().getDecorView(), R.id.caramount));
		page.findViewById(R.id.add_car).performClick();
		// Adding again raises the existing count to 2 instead of appending a duplicate id; the
		// badge shows 3.
		assertEquals("0|2|1", carDB.getGoodsIdList(context));
		assertEquals("0|1|2", carDB.getGoodsIdCountList(context));
		assertEquals("3", text(page.getWindow().getDecorView(), R.id.caramount));
	}

	@Test
	public void addToCartDialogGoesOnShoppingOrToTheCart() {
		goodshowActivity page = open("1");
		page.findViewById(R.id.add_car).performClick();
		// Positive keeps shopping by closing the page with RESULT_OK; negative opens the cart and
		// also finishes the page.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

		page = open("1");
		page.findViewById(R.id.add_car).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(CarActivity.class.getName(), startedClass(page));
		assertTrue(page.isFinishing());
	}

	@Test
	public void buyNowShowsTheOrderPageOfTheProduct() {
		goodshowActivity page = open("1");
		page.findViewById(R.id.user_buy).performClick();
		Intent buy = shadowOf(page).getNextStartedActivity();
		buyActivity order = Robolectric.buildActivity(buyActivity.class, buy).setup().get();
		WebView webView = order.findViewById(R.id.tb_webview);
		// Buy-now hands buyActivity the order address for this itemid, which its WebView loads.
		assertEquals("http://www.shop.example/mall/buy_wap.php?itemid=1", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void badgeOpensTheCart() {
		goodshowActivity page = open("1");
		page.findViewById(R.id.caramount).performClick();
		assertEquals(CarActivity.class.getName(), startedClass(page));
	}

	@Test
	public void thumbnailArrivesInTheRowsImage() throws InterruptedException {
		goodshowActivity page = open("1");
		ImageView img = ((GridView) page.findViewById(R.id.lve)).getChildAt(0).findViewById(R.id.img);
		// The thumbnail is set from a background thread, so the test polls up to 100 times, 50 ms
		// apart, idling the looper each time to run the posted setImageBitmap.
		for (int i = 0; i < 100 && !(img.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A bitmap 64 pixels wide shows that the fetched image replaced what the view showed
		// before.
		assertEquals(64, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void pageOpensWhileTheShopIsSlow() throws Exception {
		assertTrue(opensWhileTheShopWaits(() -> start("1")));
		// The title extra is bound even while the shop lookup is still held.
		assertEquals("绿茶", text(controller.get().getWindow().getDecorView(), R.id.catname));
	}

	@Test
	public void unknownProductGivesAnEmptyGrid() {
		goodshowActivity page = open("99");
		// An itemid the shop lacks yields an adapter with no items, not an error.
		assertEquals(0, ((GridView) page.findViewById(R.id.lve)).getAdapter().getCount());
	}

	@Test
	public void fullWidthTextTurnsHalfWidth() {
		// Both screens' ToDBC turn full-width brackets, digits, letters and the ideographic space
		// into their ASCII forms.
		assertEquals("有机绿茶(特级)250g AB", goodshowActivity.ToDBC("有机绿茶（特级）２５０ｇ　ＡＢ"));
		assertEquals("有机绿茶(特级)250g AB", CarActivity.ToDBC("有机绿茶（特级）２５０ｇ　ＡＢ"));
	}
}
