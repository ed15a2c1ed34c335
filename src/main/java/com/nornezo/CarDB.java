/*
 * Keeps a shopping cart in the private SharedPreferences file "test" under three string keys. "id"
 * and "count" are parallel pipe-joined lists that both begin with a placeholder "0", so after
 * split("\\|") index 0 is the placeholder and item n sits at n+1. "amount" is a separate integer
 * counter. Each method does its own read-modify-write and commits synchronously, so callers must
 * append to "id" and "count" together to keep positions aligned.
 */
package com.nornezo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * 全局变量的处理
 */
public class CarDB {

	/**
	 * Appends after the stored list, and on an empty file the default "0" becomes the placeholder:
	 * adding "7" then "9" gives "0|7" then "0|7|9". Duplicates are not checked here.
	 */
	public void  add_goods(String id ,Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		String ids = mySharedPreferences.getString("id", "0"); 
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		editor.putString("id", ids+"|"+id); 
		editor.commit(); 
	}
	public String getGoodsIdList(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		String id = mySharedPreferences.getString("id", "0"); 
		Log.i("hoten", "id=="+id);
		return id;
	}
	/**
	 * Appends a quantity the same way, so it needs one call per add_goods to keep the lists
	 * parallel.
	 */
	public void  add_goods_count(String goods_count ,Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		String count = mySharedPreferences.getString("count", "0"); 
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		editor.putString("count", count+"|"+goods_count); 
		editor.commit(); 
	}
	/**
	 * i indexes the split list including the placeholder, so 1 is the first item: "0|1|2" with i
	 * of 1 becomes "0|2|2". An i past the end throws ArrayIndexOutOfBoundsException.
	 */
	public void change_goods_count(int i,Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		String count = mySharedPreferences.getString("count", "0"); 
		String[] count_list=count.split("\\|");
		count_list[i]=Integer.toString(Integer.parseInt(count_list[i])+1);
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		// The rebuild starts from a fresh placeholder and drops every "0" entry, the old
		// placeholder included, so it is not doubled.
		String count_re="0";
		for(String goods_count: count_list){
			if(! goods_count.equals("0")){
				count_re=count_re+"|"+goods_count;
			}
		}
		editor.putString("count", count_re); 
		editor.commit(); 
	}
	/**
	 * Here i is the zero-based item position, shifted past the placeholder. j replaces the
	 * quantity, and a j of 0 drops that entry through the rebuild filter.
	 */
	public void set_goods_count(int i,int j,Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		String count = mySharedPreferences.getString("count", "0"); 
		String[] count_list=count.split("\\|");
		count_list[i+1]=Integer.toString(j);
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		String count_re="0";
		for(String goods_count: count_list){
			if(! goods_count.equals("0")){
				count_re=count_re+"|"+goods_count;
			}
		}
		editor.putString("count", count_re); 
		editor.commit(); 
	}
	
	public String getGoodsIdCountList(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		String count = mySharedPreferences.getString("count", "0"); 
		Log.i("hoten", "count=="+count);
		return count;
	}
	
	/**
	 * Neither this nor sub_amount bounds the counter, so decrementing "0" stores "-1". A
	 * non-numeric value throws NumberFormatException.
	 */
	public  void add_amount(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		String amount= mySharedPreferences.getString("amount", "0"); 
		int amountint=Integer.parseInt(amount)+1;
		editor.putString("amount", amountint+""); 
		editor.commit(); 
		
	}
	
	/**
	 * Reads the "amount" counter that add_amount and sub_amount keep.
	 */
	public String getAmount(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		String amount = mySharedPreferences.getString("amount", "0");
		Log.i("hoten", amount);
		return  amount;
	}
	/**
	 * Sums every quantity in "count", the placeholder adding nothing: "0|2|3" gives "5". This unit
	 * total differs from "amount".
	 */
	public String getAmounts(Context context){
		int i=0;
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		String amounts = mySharedPreferences.getString("count", "0");
		String[] amount_list=amounts.split("\\|");
		List<String> count_list=Arrays.asList(amount_list);
		for( Object count_item:count_list ){
			Log.i("hoten", count_item+"");
			i=i+Integer.parseInt(count_item+"");
		}
		String amount= Integer.toString(i);
		Log.i("hoten",  amount);
		return  amount;
	}
	
	
	/**
	 * After this every getter returns its "0" default.
	 */
	public void Clear(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		editor.clear(); 
		editor.commit();
		Log.i("hoten", "Clear");
	}
	
	/**
	 * i is the zero-based item position. The id at i+1 is removed and the rest is rebuilt with the
	 * same "0" filter, and an i outside the items throws IndexOutOfBoundsException.
	 */
	public void delete_id(int i,Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		String id = mySharedPreferences.getString("id", "0");
		String[] id_list=id.split("\\|");
		List<String> result = new ArrayList<String>(Arrays.asList(id_list));
		result.remove(i+1);//跳过开头占位的"0"
		id_list=result.toArray(new String[result.size()]);
		String reid="0";
		for(String re_id: id_list){
			System.out.println("del re"+re_id);
			if(! re_id.equals("0")){
				reid=reid+"|"+re_id;
			}
		}
		editor.putString("id", reid); 
		editor.commit(); 
	}
	

	/**
	 * Call with the same i as delete_id to keep the lists aligned.
	 */
	public void delete_count(int i,Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE); 
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		String count = mySharedPreferences.getString("count", "0");
		String[] count_list=count.split("\\|");
		List<String> result = new ArrayList<String>(Arrays.asList(count_list));
		result.remove(i+1);//跳过开头占位的"0"
		count_list=result.toArray(new String[result.size()]);
		String count_re="0";
		for(String goods_count: count_list){
			if(! goods_count.equals("0")){
				count_re=count_re+"|"+goods_count;
			}
		}
		editor.putString("count", count_re); 
		editor.commit(); 
	}
	
	public void  sub_amount(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences("test", 
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		String amount= mySharedPreferences.getString("amount", "0"); 
		int amountint=Integer.parseInt(amount)-1;
		editor.putString("amount", amountint+""); 
		editor.commit(); 
		
	}
	
}
