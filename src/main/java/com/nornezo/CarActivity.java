/*
 * Shows the shopping cart stored by CarDB as a grid of rows, lets the user change counts or delete
 * rows, and opens checkout. onCreate reads the stored id and count lists, fetches each item's
 * details over HTTP with getGoods on a worker thread, and hands the rows to list, which MyAdapter
 * binds. Row buttons and the MyListener watcher post messages to handler, which shows the delete
 * dialog or applies a new count; both paths write CarDB and recompute the total with getPriceAll.
 * The worker thread touches none of the shared fields (list, hashMapET, countChanged,
 * price_all_double); its rows reach list in onPostExecute.
 */
package com.nornezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nornezo.base.GetNetData;
import com.nornezo.base.RemoteImageHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarActivity extends Activity {

	private TextView back;

	WindowManager windowManager;
	/**
	 * Screen width in pixels, read once in onCreate; getView sizes each thumbnail from it.
	 */
	int sw;
	private TextView out;

	private TextView bottom_back;

	/**
	 * Assigned in onCreate after the fetch starts; onPostExecute can still use it because it runs
	 * on the UI thread only after onCreate returns.
	 */
	SimpleAdapter adapter;

	private TextView price_all;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.car);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		sw = windowManager.getDefaultDisplay().getWidth();
		price_all = findViewById(R.id.price_all);
		bottom_back = findViewById(R.id.bottom_back);
		carDB = new CarDB();
		// Item count text as CarDB stores it; the empty-cart check further down compares it with
		// "0".
		String carAmounts = carDB.getAmounts(this);
		carAmount = findViewById(R.id.caramount);
		buy2 = findViewById(R.id.buy2);
		carAmount.setText(carAmounts);
		idList = carDB.getGoodsIdList(this);
		System.out.println("idList ==" + idList);
		Log.i("idList ==", price_all_double + "");
		idCountList = carDB.getGoodsIdCountList(this);
		System.out.println("idCountList ==" + idCountList);
		Log.i("idCountList ==", price_all_double + "");
		// The two stored lists are read in parallel by index, so count i belongs to id i. The "|"
		// is escaped because split takes a regex, and "12|0|15" gives ["12","0","15"].
		final String[] idLists = idList.split("\\|");
		final String[] idCountLists = idCountList.split("\\|");
		// The goods are fetched off the UI thread; their rows and the total show when they arrive.
		new AsyncTask<Void, Void, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				List<Map<String, String>> goods = new ArrayList<Map<String, String>>();
				// Summed here for the log only: the field is the UI thread's, and getPriceAll sets it.
				double price_all_double = 0;
				int i = 0;
				for (String string : idLists) {
					// A "0" id is skipped, but i still advances, so the next id keeps reading its
					// own count.
					if (string.equals("0")) {
						i++;
						continue;
					}
					System.out.println(string);
					Map<String, String> map = getGoods(string);
					// A failed lookup ends the list here, so that each row stays at its stored slot.
					if (!map.containsKey("price")) {
						break;
					}
					map.put("count", idCountLists[i]);
					Log.i("hoten", "idCountLists[" + i + "]==" + idCountLists[i]);
					i++;
					// getGoods prefixes prices with "￥", so element [1] is the numeric part, e.g.
					// "￥12.50" gives 12.5.
					double price = Double
							.parseDouble(map.get("price").split("￥")[1]);
					int idCount = Integer.parseInt(idCountLists[i - 1]);
					price_all_double += idCount * price;
					Log.i("hoten", price_all_double + "");
					goods.add(map);
				}
				return goods;
			}

			@Override
			protected void onPostExecute(List<Map<String, String>> goods) {
				// Rows are appended to the same list the adapter holds, and then the total is
				// recomputed from them.
				list.addAll(goods);
				adapter.notifyDataSetChanged();
				price_all.setText(getPriceAll() + "元");
			}
		}.execute();

		lv = findViewById(R.id.lve);

		// Each row map's keys bind to these views in order: title, price text, thumbnail (which
		// getView also loads itself) and the count field.
		String[] from = new String[] { "title", "price", "thumb", "count" };
		int[] to = new int[] { R.id.title, R.id.price, R.id.img, R.id.edit };

		adapter = new MyAdapter(this, list, R.layout.car_list, from, to);
		lv.setAdapter(adapter);
		lv.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				lv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);// 为了使listview焦点可获得和可控制
				EditText editText = view.findViewById(R.id.edit);
				editText.requestFocus();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);// 为了使listview焦点可获得和可控制
			}

		});
		// list is still empty here, since onPostExecute cannot run before onCreate returns, so
		// this first shows a total of 0.0 until the goods arrive.
		price_all.setText(getPriceAll() + "元");
		back = findViewById(R.id.back);
		out = findViewById(R.id.out);
		// The out, back and bottom_back views each just close the screen.
		out.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bottom_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// With no stored items, the grid gets a one-row placeholder adapter instead of MyAdapter.
		if (carAmount.getText().equals("0")) {
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			map.put("defaultText", "购物车是空的，暂时无商品");
			data.add(map);
			lv.setAdapter(new SimpleAdapter(this, data,
					R.layout.store_row_default, new String[] { "defaultText" },
					new int[] { R.id.defaultText }));
			RelativeLayout bottom_ser = findViewById(R.id.bottom_ser);
			// Swaps the checkout bar for the empty-cart bar.
			bottom_ser.setVisibility(View.GONE);
			RelativeLayout bottom_ser2 = findViewById(R.id.bottom_ser2);
			bottom_ser2.setVisibility(View.VISIBLE);

		}

		// The checkout URL is built from the rows currently in list, so counts and deletions made
		// on this screen are included.
		buy2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String cid = getCid();
				Log.i("hoten", cid);
				String url = "http://www.shop.example/mall/buy_wap.php?" + cid;

				Intent intent = new Intent(CarActivity.this, buyActivity.class);
				intent.putExtra("url", url);
				CarActivity.this.startActivity(intent);
			}
		});

	}

	/**
	 * Builds the checkout query from list. For a row with cid "15" and count "2", it appends
	 * "&itemid[]=15-0-0-0&keyid[]=15-0-0-0&amounts[15-0-0-0]=2" to "from=cart"; an empty list
	 * yields "from=cart" alone.
	 */
	private String getCid() {
		String cid = "from=cart";
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> map = list.get(i);
			String itemid = map.get("cid");
			itemid = itemid + "-0-0-0";
			cid = cid + "&itemid[]=" + itemid + "&keyid[]=" + itemid
					+ "&amounts[" + itemid + "]=" + map.get("count");
		}
		return cid;
	}

	/**
	 * Makes a blocking HTTP GET, and onCreate's worker thread calls it once per cart item. Any
	 * network or JSON error is only printed, and an empty map is returned.
	 */
	private Map<String, String> getGoods(String cid) {
		Map<String, String> map = new HashMap<String, String>();
		String url = "http://www.shop.example/soap/cart_goods/index.php?";
		// A blank id is sent as 0.
		if (cid.trim().equals("") || cid.trim() == null)
			cid = "0";
		url += "cid=" + cid;
		Log.v("url", url);
		try {
			String jsonstring = GetNetData.getResultForHttpGet(url);
			// Each goodslist entry overwrites the same four keys, so the map ends up holding the
			// last entry. An empty array leaves the map empty, which the caller treats as a failed
			// lookup.
			JSONArray ja = new JSONObject(jsonstring).getJSONArray("goodslist");
			int len = ja.length();
			for (int i = 0; i < len; i++) {
				JSONObject oj = ja.getJSONObject(i);
				map.put("cid", ToDBC(oj.getString("itemid")));
				map.put("title", ToDBC(oj.getString("title")));
				// The price is stored with a ￥ prefix; getPriceAll and the worker loop split it
				// off again.
				map.put("price", "￥" + oj.getString("price"));
				map.put("thumb", oj.getString("thumb"));
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;

	}

	/**
	 * 全角转换为半角
	 */
	public static String ToDBC(String input) {
		// U+3000, the ideographic space, becomes an ASCII space. Full-width forms U+FF01 to U+FF5E
		// move down by 65248 (0xFEE0) to ASCII 33 to 126, so full-width "Ａ" (65313) becomes "A"
		// (65). All other characters are kept.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * 加载远程图片
	 */
	RemoteImageHelper lazyImageHelper = new RemoteImageHelper();

	private String idList;

	private String idCountList;

	CarDB carDB;

	/**
	 * Rows shown in the grid, one map per cart item with keys cid, title, price, thumb and count.
	 * The adapter, getCid, getPriceAll and the handler all index it by row position.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * MyAdapter继承自SimpleAdapter适配器 getView()重写
	 */
	public class MyAdapter extends SimpleAdapter {

		public MyAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

		/**
		 * 重写adapter的getView方法
		 */
		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row first drops its earlier position's watcher, which super.getView's
			// setText would otherwise fire.
			if (convertView != null) {
				EditText recycled = convertView.findViewById(R.id.edit);
				recycled.removeTextChangedListener((TextWatcher) recycled.getTag());
			}
			convertView = super.getView(position, convertView, parent);
			final Map<String, Object> record = (Map<String, Object>) this
					.getItem(position);
			final ImageView imageView = convertView
					.findViewById(R.id.img);
			// The thumbnail loads remotely from the row's thumb URL through lazyImageHelper.
			lazyImageHelper.loadImage(imageView, record.get("thumb")
					.toString());
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

			// Thumbnails are square at 45% of screen width, rounded up: sw 720 gives 324 by 324.
			int imgWidth = (int) Math.ceil(sw * 0.45);
			int imgHeight = imgWidth;
			layoutParams.width = imgWidth;
			layoutParams.height = imgHeight;

			imageView.setLayoutParams(layoutParams);

			LinearLayout layout = convertView
					.findViewById(R.id.ll);
			layout.setBackgroundColor(Color.WHITE);
			final EditText editText = convertView
					.findViewById(R.id.edit);
			editText.setSelectAllOnFocus(true);
			// The row's only watcher, kept in the tag so that a later bind can remove it.
			MyListener listener = new MyListener(position);
			editText.setTag(listener);
			editText.addTextChangedListener(listener);
			// Text typed earlier for this position is put back. The watcher is already attached,
			// so this setText posts a count message, which the handler's unchanged-count check
			// absorbs.
			if (hashMapET.get(position) != null) {
				editText.setText(hashMapET.get(position));
				if (hashMapET.get(position).length() > 1) {
					Log.i("hoten", "hashMapET.get(position).length() > 1)");
					InputMethodManager imm = (InputMethodManager) CarActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							editText.getWindowToken(), 0);
				}
			}

			Button button = convertView
					.findViewById(R.id.delete);
			// The tag carries the row position to the click, which posts a what=1 message so that
			// the handler asks for confirmation before deleting.
			button.setTag(position);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					System.out.println("删除=====" + v.getTag());
					Message message = new Message();
					message.arg1 = (Integer) v.getTag();
					message.what = 1;
					handler.sendMessage(message);

				}
			});

			TextView shopping_cart_less_count = convertView
					.findViewById(R.id.shopping_cart_less_count);
			TextView shopping_cart_add_count = convertView
					.findViewById(R.id.shopping_cart_add_count);
			shopping_cart_less_count.setTag(position);
			shopping_cart_less_count
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							Message message = new Message();
							message.arg1 = (Integer) v.getTag();
							// Steps from the row's count, which an emptied field leaves at 1. The count
							// is never lowered below 1.
							message.arg2 = Integer.parseInt(record.get("count")
									.toString()) - 1;
							if (message.arg2 > 0) {
								// The rebound row shows the new count, not the text typed before.
								hashMapET.remove(position);
								message.what = 2;
								countChanged = true;
								Log.i("hoten", "shopping_cart_less_count"
										+ message.arg2);
								handler.sendMessage(message);
							}
						}
					});
			shopping_cart_add_count.setTag(position);
			shopping_cart_add_count
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							Message message = new Message();
							message.arg1 = (Integer) v.getTag();
							// There is no upper limit on the count.
							message.arg2 = Integer.parseInt(record.get("count")
									.toString()) + 1;
							hashMapET.remove(position);
							message.what = 2;
							countChanged = true;
							Log.i("hoten", "shopping_cart_add_count"
									+ message.arg2);
							handler.sendMessage(message);
						}
					});

			return convertView;
		}
	}

	/**
	 * The grid that shows either MyAdapter's rows or the one-row empty-cart placeholder.
	 */
	GridView lv;

	/**
	 * Text last typed into each row's count field, keyed by row position, so that a rebound row
	 * shows it again. The count buttons clear an entry, and deletion shifts the keys.
	 */
	HashMap<Integer, String> hashMapET = new HashMap<Integer, String>();

	private TextView carAmount;

	private TextView buy2;

	/**
	 * Message kinds: what=1 carries a row position in arg1 and asks to delete that row; what=2
	 * carries a position in arg1 and a new count in arg2.
	 */
	Handler handler = new Handler() {
		// 本方法运行在主线程中，接收到信息后，可以做与UI操作相关的任务
		public void handleMessage(Message msg) {
			// 更新主线程UI
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				final int arg = msg.arg1;
				new AlertDialog.Builder(CarActivity.this)
						.setTitle("提示")
						.setMessage("确定删除该商品吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Marks the result RESULT_OK for an activity that started
										// this one for a result.
										setResult(RESULT_OK);
										list.remove(arg);
										// Typed counts move down with the rows after the deleted one.
										HashMap<Integer, String> shifted = new HashMap<Integer, String>();
										for (Map.Entry<Integer, String> typed : hashMapET.entrySet()) {
											// Deleting row 1 with typed entries
											// {0:"2",1:"3",2:"4"} leaves {0:"2",1:"4"}.
											if (typed.getKey() != arg) {
												shifted.put(typed.getKey() > arg ? typed.getKey() - 1 : typed.getKey(), typed.getValue());
											}
										}
										hashMapET = shifted;
										adapter.notifyDataSetChanged();
										System.out.println(arg);
										// The stored id and count entries are removed by the same
										// row index as the list, and then the stored item count is
										// decremented.
										carDB.delete_id(arg, CarActivity.this);
										carDB.delete_count(arg, CarActivity.this);
										carDB.sub_amount(CarActivity.this);

										// The return value is not used: getPriceAll also stores
										// the total in price_all_double, which the next line
										// reads.
										getPriceAll();

										price_all.setText(price_all_double + "元");
										String carAmounts = carDB
												.getAmounts(CarActivity.this);
										carAmount.setText(carAmounts);
										// Deleting the last row switches to the same placeholder
										// and bottom bar that onCreate uses for an empty cart.
										if (carAmounts.equals("0")) {
											List<Map<String, String>> data = new ArrayList<Map<String, String>>();
											Map<String, String> map = new HashMap<String, String>();
											map.put("defaultText", "购物车是空的，暂时无商品");
											data.add(map);
											lv.setAdapter(new SimpleAdapter(
													CarActivity.this, data,
													R.layout.store_row_default,
													new String[] { "defaultText" },
													new int[] { R.id.defaultText }));
											RelativeLayout bottom_ser = findViewById(R.id.bottom_ser);
											bottom_ser.setVisibility(View.GONE);
											RelativeLayout bottom_ser2 = findViewById(R.id.bottom_ser2);
											bottom_ser2.setVisibility(View.VISIBLE);

										}
									}
								})
						.setNegativeButton("返回",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).show();

				break;
			case 2:
				// 更新主线程UI
				int position = msg.arg1;
				int count = msg.arg2;
				// A message for a row deleted after the message was posted is dropped.
				if (position < list.size()) {
					Map<String, String> map = list.get(position);
					// If the count did not change, countChanged is cleared so that the adapter
					// refresh below, and the listener loop it would cause, is skipped.
					if (map.get("count").equals("" + count)) {
						countChanged = false;
					}
					map.remove("count");
					map.put("count", count + "");
					// countChanged is a shared flag set by the clicks and the watcher. It gates the
					// database write and the price recalculation.
					if (countChanged) {
						System.out.println("countChanged");
						adapter.notifyDataSetChanged();
						countChanged = false;
						// The new count is stored at the row's index, and the total is recomputed.
						carDB.set_goods_count(position, count,
								CarActivity.this);
						getPriceAll();
						price_all.setText(price_all_double + "元");
					}
				}
				break;
			}
		}
	};
	/**
	 * The total last computed by getPriceAll, read by the handler for display.
	 */
	double price_all_double = 0;

	/**
	 * Recomputes the total from the list and rounds it to 2 places, half up, after each item.
	 */
	public double getPriceAll() {
		// Reset first because the field accumulates; an empty list yields 0.
		price_all_double = 0;
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> map = list.get(i);
			int idCount = Integer.parseInt(map.get("count"));
			double price = Double
					.parseDouble(map.get("price").split("￥")[1]);
			price_all_double += idCount * price;
			// Rounding happens inside the loop. Rows of 2 × ￥12.5 and 3 × ￥0.333 give 25.0 and
			// then 25.999, which rounds to 26.0.
			BigDecimal bd = new BigDecimal(price_all_double);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			price_all_double = bd.doubleValue();
		}
		return price_all_double;

	}
 /**
  * Set true alongside each count message by the buttons and the watcher. The handler's what=2 case
  * runs later on the UI thread, where it reads and clears the flag.
  */
 boolean countChanged = false;

	/**
	 * 监听数量输入框的变化，通过Handler更新对应商品的数量
	 */
	class MyListener implements TextWatcher {

		/**
		 * The row this watcher reports for, fixed when getView binds it; getView removes the
		 * watcher before the view is rebound.
		 */
		private int position;

		public MyListener(int position) {
			this.position = position;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			System.out.println("afterTextChanged" + s + "-----" + position);
			Message msg = new Message();
			msg.arg1 = position;
			// An empty field or a 0 sends a count of 1 to the handler, but the typed text is still
			// stored in hashMapET.
			if (!s.toString().equals("")) {
				// A negative entry also becomes 1 through Math.max, so "-3" gives 1.
				msg.arg2 = Math.max(1, Integer.parseInt(s.toString()));
			} else {
				msg.arg2 = 1;
			}
			msg.what = 2;
			handler.sendMessage(msg);
			// The raw text and the flag are set after posting. The handler runs later on this same
			// thread, so it still sees both.
			hashMapET.put(position, s.toString());
			countChanged = true;
		}
	}

}
