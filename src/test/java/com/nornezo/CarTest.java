/*
 * Robolectric tests for the cart screen and its CarDB store. Each test fills the store as the
 * product page does, opens CarActivity, and waits for its shop lookup through settle(). It then
 * drives rows of the lve grid and checks both the screen text and the stored pipe-joined lists.
 * Those lists start with a 0 slot, so "0|2|1" means products 2 and 1, and ids and counts line up
 * by position.
 */
package com.nornezo;

import static com.nornezo.ProductPageTest.clickDialogButton;
import static com.nornezo.ProductPageTest.opensWhileTheShopWaits;
import static com.nornezo.ProductPageTest.settle;
import static com.nornezo.ProductPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class CarTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final CarDB carDB = new CarDB();

	/** Puts a product in the cart as the product page does. */
	private void add(String id) {
		// Follows the product page's order: a count slot of 1, then the id, then one more on the
		// running amount.
		carDB.add_goods_count("1", context);
		carDB.add_goods(id, context);
		carDB.add_amount(context);
	}

	private CarActivity start() {
		// a phone is touched, so its grid selects no row
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(CarActivity.class).setup().get();
	}

	/**
	 * start() returns before the shop lookup is applied; settle() waits for it so the rows and
	 * totals are filled in.
	 */
	private CarActivity open() {
		CarActivity cart = start();
		settle();
		return cart;
	}

	private static void type(CarActivity cart, int position, String count) {
		((EditText) row(cart, position).findViewById(R.id.edit)).setText(count);
		// Idling the main looper runs whatever the edit posts, so the store and the total show the
		// typed count.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(CarActivity cart, int position) {
		// Counts only the child views of the visible rows, not adapter positions.
		return ((GridView) cart.findViewById(R.id.lve)).getChildAt(position);
	}

	private static String screen(CarActivity cart, int id) {
		return text(cart.getWindow().getDecorView(), id);
	}

	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delete raises a confirm dialog: BUTTON_POSITIVE removes the row and BUTTON_NEGATIVE keeps
	 * it.
	 */
	private static void delete(CarActivity cart, int position, int button) {
		click(row(cart, position).findViewById(R.id.delete));
		clickDialogButton(button);
	}

	/**
	 * An empty cart still shows one row holding the placeholder text, and it swaps bottom_ser for
	 * bottom_ser2.
	 */
	private static void assertEmpty(CarActivity cart) {
		assertEquals("购物车是空的，暂时无商品", text(row(cart, 0), R.id.defaultText));
		assertEquals(View.GONE, cart.findViewById(R.id.bottom_ser).getVisibility());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.bottom_ser2).getVisibility());
	}

	@Test
	public void listsEachStoredProductWithItsCountAndTheTotal() {
		add("3");
		add("2");
		carDB.change_goods_count(1, context);
		CarActivity cart = open();
		assertEquals("五谷杂粮礼盒 AB款", text(row(cart, 0), R.id.title));
		// The row shows the unit price, 119.98, not the price times the count of 2.
		assertEquals("￥119.98", text(row(cart, 0), R.id.price));
		assertEquals("2", text(row(cart, 0), R.id.edit));
		assertEquals("野生蜂蜜 500g", text(row(cart, 1), R.id.title));
		assertEquals("1", text(row(cart, 1), R.id.edit));
		// 2 x 119.98 + 56.50 sums to 296.46000000000004 in doubles
		assertEquals("296.46元", screen(cart, R.id.price_all));
		// caramount is the item count across rows: 2 + 1 = 3.
		assertEquals("3", screen(cart, R.id.caramount));
	}

	@Test
	public void scrollingALongCartKeepsItsCounts() {
		add("1");
		add("2");
		add("3");
		carDB.set_goods_count(1, 5, context);
		carDB.set_goods_count(2, 3, context);
		CarActivity cart = open();
		GridView grid = cart.findViewById(R.id.lve);
		// only two rows fit, so scrolling binds row 2 into row 0's recycled view
		assertTrue(grid.getLastVisiblePosition() < 2);
		int rowHeight = row(cart, 0).getHeight();
		grid.scrollListBy(rowHeight);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, grid.getLastVisiblePosition());
		grid.scrollListBy(-rowHeight);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, grid.getFirstVisiblePosition());
		// Counts survive the recycled rebinding: products 1, 2 and 3 at 1, 5 and 3 give 38 + 5 x
		// 56.5 + 3 x 119.98 = 680.44.
		assertEquals("0|1|5|3", carDB.getGoodsIdCountList(context));
		assertEquals("680.44元", screen(cart, R.id.price_all));
	}

	@Test
	public void aProductTheShopLacksEndsTheListAndTheStoreKeepsIt() {
		add("1");
		add("99");
		add("2");
		CarActivity cart = open();
		// Product 99 is unknown to the shop, so the list stops there, and product 2 after it is
		// not shown either; the total covers only product 1.
		assertEquals(1, ((GridView) cart.findViewById(R.id.lve)).getChildCount());
		assertEquals("有机绿茶(特级)250g", text(row(cart, 0), R.id.title));
		assertEquals("38.0元", screen(cart, R.id.price_all));
		// The unknown id is not pruned from the store.
		assertEquals("0|1|99|2", carDB.getGoodsIdList(context));
	}

	@Test
	public void cartOpensWhileTheShopIsSlow() throws Exception {
		add("1");
		// The cart must finish opening while the loopback server still holds its request, so the
		// lookup must not block onCreate.
		assertTrue(opensWhileTheShopWaits(() -> start()));
	}

	@Test
	public void emptyCartSaysSo() {
		assertEmpty(open());
	}

	@Test
	public void plusMinusAndTypingChangeTheStoredCount() {
		add("1");
		CarActivity cart = open();
		// Plus raises the count from 1 to 2, so the total becomes 2 x 38 = 76.0.
		click(row(cart, 0).findViewById(R.id.shopping_cart_add_count));
		assertEquals("0|2", carDB.getGoodsIdCountList(context));
		assertEquals("76.0元", screen(cart, R.id.price_all));
		// Two minuses from 2 stop at 1, so the count never drops below one.
		click(row(cart, 0).findViewById(R.id.shopping_cart_less_count));
		click(row(cart, 0).findViewById(R.id.shopping_cart_less_count));
		assertEquals("0|1", carDB.getGoodsIdCountList(context));
		assertEquals("38.0元", screen(cart, R.id.price_all));
		// A typed 4 is stored and priced: 4 x 38 = 152.0.
		type(cart, 0, "4");
		assertEquals("0|4", carDB.getGoodsIdCountList(context));
		assertEquals("152.0元", screen(cart, R.id.price_all));
		// Plus works from the typed value, so the field and the store agree on 5.
		click(row(cart, 0).findViewById(R.id.shopping_cart_add_count));
		assertEquals("0|5", carDB.getGoodsIdCountList(context));
		assertEquals("5", text(row(cart, 0), R.id.edit));
	}

	@Test
	public void anEmptiedOrZeroCountFieldCountsAsOne() {
		add("1");
		add("2");
		CarActivity cart = open();
		type(cart, 0, "3");
		// Clearing the field stores 1, not 0 or nothing.
		type(cart, 0, "");
		assertEquals("0|1|1", carDB.getGoodsIdCountList(context));
		click(row(cart, 0).findViewById(R.id.shopping_cart_add_count));
		assertEquals("0|2|1", carDB.getGoodsIdCountList(context));
		// Typing 0 also stores 1 and leaves the ids alone, giving 38 + 56.5 = 94.5.
		type(cart, 0, "0");
		assertEquals("0|1|2", carDB.getGoodsIdList(context));
		assertEquals("0|1|1", carDB.getGoodsIdCountList(context));
		assertEquals("94.5元", screen(cart, R.id.price_all));
	}

	@Test
	public void deleteAsksThenRemovesTheRowUntilTheCartIsEmpty() {
		add("1");
		add("2");
		CarActivity cart = open();
		// Cancelling keeps both rows and the total of 38 + 56.5 = 94.5.
		delete(cart, 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0|1|2", carDB.getGoodsIdList(context));
		assertEquals("94.5元", screen(cart, R.id.price_all));

		// a count typed in the deleted row stays with it
		type(cart, 0, "4");
		// Confirming removes the first product from both lists together, leaving product 2 with
		// its own count of 1 and a total of 56.5.
		delete(cart, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("0|2", carDB.getGoodsIdList(context));
		assertEquals("0|1", carDB.getGoodsIdCountList(context));
		assertEquals("野生蜂蜜 500g", text(row(cart, 0), R.id.title));
		assertEquals("1", text(row(cart, 0), R.id.edit));
		assertEquals("56.5元", screen(cart, R.id.price_all));
		assertEquals("1", screen(cart, R.id.caramount));

		// Removing the last row leaves only the 0 slot and the empty-cart placeholder.
		delete(cart, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", carDB.getGoodsIdList(context));
		assertEquals("0", screen(cart, R.id.caramount));
		assertEmpty(cart);
	}

	@Test
	public void checkoutSendsEveryRowToTheOrderPage() {
		add("1");
		add("2");
		carDB.change_goods_count(1, context);
		CarActivity cart = open();
		// Checkout builds one query with itemid, keyid and amounts entries for each row in list
		// order, taking product 1's stored count of 2.
		cart.findViewById(R.id.buy2).performClick();
		assertEquals("http://www.shop.example/mall/buy_wap.php?from=cart"
				+ "&itemid[]=1-0-0-0&keyid[]=1-0-0-0&amounts[1-0-0-0]=2"
				+ "&itemid[]=2-0-0-0&keyid[]=2-0-0-0&amounts[2-0-0-0]=1",
				shadowOf(cart).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void backOutAndBottomBackCloseTheCart() {
		// A fresh cart for each button, since the first click finishes it.
		for (int id : new int[] { R.id.back, R.id.out, R.id.bottom_back }) {
			CarActivity cart = open();
			cart.findViewById(id).performClick();
			assertTrue(cart.isFinishing());
		}
	}

	@Test
	public void storeKeepsIdsAndCountsAligned() {
		add("5");
		add("6");
		add("7");
		assertEquals("3", carDB.getAmount(context));
		// change_goods_count counts list slots, where 1 is the first product, so slot 2 is product
		// 6.
		carDB.change_goods_count(2, context);
		assertEquals("0|1|2|1", carDB.getGoodsIdCountList(context));
		// set_goods_count, like delete_id and delete_count below, counts products from 0, so index
		// 2 is product 7.
		carDB.set_goods_count(2, 9, context);
		assertEquals("0|1|2|9", carDB.getGoodsIdCountList(context));
		// getAmounts sums the counts, 1 + 2 + 9 = 12, and after product 6 is deleted, 1 + 9 = 10.
		assertEquals("12", carDB.getAmounts(context));
		carDB.delete_id(1, context);
		carDB.delete_count(1, context);
		assertEquals("0|5|7", carDB.getGoodsIdList(context));
		assertEquals("0|1|9", carDB.getGoodsIdCountList(context));
		assertEquals("10", carDB.getAmounts(context));
	}
}
