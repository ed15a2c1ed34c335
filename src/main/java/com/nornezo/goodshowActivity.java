/*
 * Shows one product and lets the user add it to the cart or buy it at once. onCreate reads the
 * "title" and "itemid" extras, shows the cart's unit total from CarDB, wires the buttons, and
 * starts an AsyncTask whose getGoods call fetches and parses the product JSON. onPostExecute adds
 * those rows to the list that MyAdapter binds to the grid. Adding to the cart goes through CarDB's
 * parallel id and count lists, and onResume and onPause report page start and end to the analytics
 * agent.
 */
package com.nornezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nornezo.base.GetNetData;
import com.nornezo.base.RemoteImageHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 产品详情
 */
public class goodshowActivity extends Activity {
	GridView lv;
	private TextView carAmount;
	private TextView user_buy;
	CarDB carDB;
	private TextView tvcate;
	private TextView back;
	/**
	 * Screen width in pixels, read once in onCreate; MyAdapter sizes each product image to sw by
	 * sw.
	 */
	int sw;
	int sh;
	WindowManager windowManager;
	private TextView good_intro;
	private int[] textgowp=null;
	/**
	 * One image loader shared by all grid rows.
	 */
	RemoteImageHelper lazyImageHelper = new RemoteImageHelper();
	private TextView add_car = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_result_goodshow);
		carDB=new CarDB();
		// Lets the thread policy permit network use on the main thread; getGoods itself runs on a
		// worker thread.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	         StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	         StrictMode.setThreadPolicy(policy);
	       }
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);  
		sw = windowManager.getDefaultDisplay().getWidth();  
		sh = windowManager.getDefaultDisplay().getHeight(); 
		tvcate=findViewById(R.id.catname);
		// The badge shows the sum of cart quantities, not the "amount" counter, and is refreshed
		// the same way after each add.
		String carAmounts=carDB.getAmounts(this);
		carAmount=findViewById(R.id.caramount);
		carAmount.setText(carAmounts);
		carAmount.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent it=new Intent(goodshowActivity.this,CarActivity.class);
				startActivity(it);
			}
		});
		back=findViewById(R.id.back);
		user_buy=findViewById(R.id.user_buy);
		good_intro=findViewById(R.id.good_intro);
		textgowp=new int[]{
				R.id.good_intro
		};
		add_car=findViewById(R.id.add_car);
		Intent intent = getIntent();
		final String title=intent.getStringExtra("title");
		final String cid=intent.getStringExtra("itemid");
		add_car.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String id_list=carDB.getGoodsIdList(goodshowActivity.this);
				boolean found=false;
				//产品存在则产品数加一
				for(int i=0;i<id_list.split("\\|").length;i++){
					String goods_id=id_list.split("\\|")[i];
					if(goods_id.equals(cid)){
						System.out.println(goods_id);
						found=true;
						carDB.change_goods_count(i, goodshowActivity.this);
					}
				}
				//不存在则在产品ID和产品数中添加
				if(!found){
					carDB.add_goods_count("1",goodshowActivity.this);
					carDB.add_goods(cid,goodshowActivity.this);
					carDB.add_amount(goodshowActivity.this);
				}
				String carAmounts=carDB.getAmounts(goodshowActivity.this);
				carAmount.setText(carAmounts);
				// Both buttons finish this page: the positive one returns RESULT_OK, and the
				// negative one opens the cart first.
				new AlertDialog.Builder(goodshowActivity.this)  
	            .setTitle("提示")  
	            .setMessage("已成功添加到购物车!")  
	            .setPositiveButton("再逛逛", new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int whichButton) {  
	                	goodshowActivity.this.setResult(Activity.RESULT_OK);
	                	goodshowActivity.this.finish();
	                }  
	            })  
	             .setNegativeButton("去结算", new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int whichButton) {  
		                	Intent it=new Intent(goodshowActivity.this,CarActivity.class);
		        			startActivity(it);
		        			goodshowActivity.this.finish();
		                }  
		            })  
	    		.show();
			}
			});
		//立即购买
		user_buy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The purchase page address carries the item id as its query value and goes to
				// buyActivity as the "url" extra, after which this page closes.
				String url="http://www.shop.example/mall/buy_wap.php?itemid="+cid;
				Intent it = new Intent(goodshowActivity.this,buyActivity.class);
        		it.putExtra("url", url);
        		startActivity(it);
        		goodshowActivity.this.finish();
			}
		});
		tvcate.setText(title);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				goodshowActivity.this.finish();
			}
		});
		lv=findViewById(R.id.lve);
		// Keys pair by position with the view ids below, so "gongxiao1" fills R.id.info and
		// "company", "telephone" and "address" fill the company fields. Both arrays must keep the
		// same order and length.
		String[] from = new String[] { "title","price","brand","guige","thumb","gongxiao1" ,"shuomingshu","company","telephone","address"};
		// Final so the AsyncTask can fill it after onCreate returns; the adapter reads this same
		// list, which starts empty.
		final List<Map<String, String>> goodslist = new ArrayList<Map<String, String>>();
	    final SimpleAdapter adapter = new MyAdapter( 
	    		this,goodslist, R.layout.record_row_goods_show,from,
				new int[] { R.id.title,R.id.price,R.id.brand,R.id.guige,R.id.img,R.id.info,R.id.shuomingshu,R.id.company_name,R.id.company_tel,R.id.company_address});
		lv.setAdapter(adapter);
		// The product is fetched off the UI thread and shown when it arrives.
		new AsyncTask<Void, Void, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				return getGoods(cid);
			}

			@Override
			protected void onPostExecute(List<Map<String, String>> goods) {
				// Runs on the UI thread and is the only place the adapter's list changes. An empty
				// result from a failed fetch leaves the grid empty.
				goodslist.addAll(goods);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}
	
	public class MyAdapter extends SimpleAdapter {
		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// getGoods always puts "thumb", so each row it built has an image address to load.
			Map<String,Object> record = (Map<String,Object>)getItem(position);
			ImageView img = view.findViewById(R.id.img);
			lazyImageHelper.loadImage(img, record.get("thumb").toString());
			ViewGroup.LayoutParams params = img.getLayoutParams();
			// Both sides take the screen width, so the image fills the row as a square.
			params.width = sw;
			params.height = sw;
			img.setLayoutParams(params);
			return view;
		}
	}
	
	/**
	 * A blank cid is sent as "0". ClientProtocolException, IOException and JSONException are
	 * printed and swallowed, so the caller gets the rows parsed before any failure, possibly none.
	 * A missing key ends parsing at that object.
	 */
	private List<Map<String, String>> getGoods(String cid) {
		String url="http://www.shop.example/soap/goodshow/index.php?";
		List<Map<String, String>> goodslist=new ArrayList<Map<String, String>>();
        Map<String, String> map;
        url+="cid="+(cid.trim().equals("") || cid.trim()==null?"0":cid);
        Log.v("url",url);
		try {
			String jsonstring = GetNetData.getResultForHttpGet(url);
			JSONObject jo=new JSONObject(jsonstring);
			JSONArray jsonObjs = jo.getJSONArray("goodslist");
			JSONObject oj;
			int iLen = jsonObjs.length();   
	         for(int i=0; i<iLen; i++)
	{   
		 map=new HashMap<String, String>();
		 oj = jsonObjs.getJSONObject(i);
		 map.put("title", ToDBC(oj.getString("title")));
		 // Price gets a currency sign prefix, and the title passes through ToDBC first.
		 map.put("price", "￥"+oj.getString("price"));
		 map.put("thumb",oj.getString("thumb"));
		 map.put("brand", oj.getString("brand"));
		 map.put("itemid", oj.getString("itemid"));
		 map.put("guige", oj.getString("guige"));
		 map.put("linkurl", oj.getString("linkurl"));
		 map.put("gongxiao1", oj.getString("gongxiao1"));
		 map.put("shuomingshu", oj.getString("shuomingshu"));
		 map.put("company", oj.getString("company"));
		 map.put("telephone", oj.getString("telephone"));
		 map.put("address", oj.getString("address"));
		 goodslist.add(map);
	}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return goodslist;
	}
	/**
     * 全角转半角
     * @param input  String.
     * @return       半角字符串
     */
    public static String ToDBC(String input) {
             char[] c = input.toCharArray();          
             for (int i = 0; i < c.length; i++) {              
                     // Code point 12288 becomes 32, and any char strictly between 65280 and 65375
                     // is lowered by 65248, so 65281 becomes 33. All others are kept.
                     if (c[i] ==  12288) {                               
                             c[i] = (char) 32;                                
                             continue;                          
                     }                
                  if (c[i]> 65280&& c[i]< 65375)                        
                         c[i] = (char) (c[i] - 65248);           
                 }           
             return new String(c);  
     } 
	
	@Override
public void onResume() {
    super.onResume();
    // Page start here pairs with page end in onPause under the same "GoodshowScreen" name.
    MobclickAgent.onPageStart("GoodshowScreen"); // 统计页面
    MobclickAgent.onResume(this);
}
@Override
public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("GoodshowScreen"); 
    MobclickAgent.onPause(this);
}
	
	/**
	 * Draws the given bitmap scaled into a square of the system app icon size, then writes "1" in
	 * bold red 20-pixel text at x of iconSize minus 18 and y of 25, near the top right, and
	 * returns the new bitmap. The count is fixed at 1.
	 */
	private Bitmap generatorContactCountIcon(Bitmap icon) {
		/**
         * 初始化画布
         * */
		Bitmap contactIcon;
		
		int iconSize = (int) getResources().getDimension(
				android.R.dimen.app_icon_size);
		contactIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(contactIcon);
		/**
		 * 初始化画笔
		 * */
		Paint iconPaint = new Paint();
		iconPaint.setDither(true);
		iconPaint.setFilterBitmap(true);
		/**
		 * 将Icon图片画到画布上
		 * */
		Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		Rect dst = new Rect(0, 0, iconSize, iconSize);
		canvas.drawBitmap(icon, src, dst, iconPaint);

		/**
		 * 初始化数字画笔
		 * */
		Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		countPaint.setColor(Color.RED);
		countPaint.setTextSize(20);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		/**
		 * 计算出未读联系人的位置
		 * */
		int Count=1;
		canvas.drawText(String.valueOf(Count), iconSize - 18,
				25, countPaint);
		return contactIcon;
	}
}
