/*
 * Builds a personal-info screen that inflates a layout, wires four rows to open other activities,
 * and makes a fifth row place a phone call once the call permission is held. When the permission
 * has to be asked for, the answer returns through onRequestPermissionsResult, which replays the
 * call row's click. Analytics page timing starts in onResume and ends in onPause under the same
 * page name.
 */
package com.dalranix.slidefragment.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornezo.R;
import com.nornezo.areaActivity;
import com.nornezo.helpActivity;
import com.nornezo.loginActivity;
import com.nornezo.orderActivity;
import com.umeng.analytics.MobclickAgent;

public class MyInfoFragment extends BaseFragment {
	/**
	 * Only about_call is read after onCreateView, when it is clicked again from
	 * onRequestPermissionsResult; the other fields are used just to attach their listeners.
	 */
	private TextView area_list = null;
	private TextView about_list = null;
	private TextView about_call = null;
	private TextView login_user = null;
	private TextView order_list = null;
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_myinfo, container, false);


		login_user = view.findViewById(R.id.login_user);
		login_user.setOnClickListener(new toActivityloginClickListener());

		order_list = view.findViewById(R.id.order_list);
		order_list.setOnClickListener(new toActivityorderClickListener());

		area_list = view.findViewById(R.id.area_list);
		area_list.setOnClickListener(new toActivityareaClickListener());

		about_list = view.findViewById(R.id.about_list);
		about_list.setOnClickListener(new toActivityaboutClickListener());

		about_call = view.findViewById(R.id.about_call);
		about_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL dials at once with no confirmation screen, so the CALL_PHONE
				// permission must be granted or startActivity throws a SecurityException. Where it is
				// granted at run time it is asked for first, and the call follows its grant.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(
						Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					// Calling the fragment's own requestPermissions sends the answer to this
					// fragment's onRequestPermissionsResult, not only to the host activity.
					requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 1);
					return;
				}
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:010-55501234"));
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, since one permission was requested.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Replays the same listener, which now passes the permission check and starts the
			// call.
			about_call.performClick();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}
	@Override
	public void onPause(){
		super.onPause();
		// onPageEnd has to pair with the onPageStart in onResume under the same name, or the
		// page's time is not closed.
		MobclickAgent.onPageEnd("MainScreen"); // 统计页面("MainScreen"为页面名称，可自定义)
	}
	/**
	 * Each of these inner listeners builds an explicit intent with no extras for one activity
	 * class, using the outer fragment's activity as context.
	 */
	private class toActivityaboutClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MyInfoFragment.this.getActivity(), helpActivity.class);
			MyInfoFragment.this.startActivity(intent);
		}
	}
	private class toActivityareaClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MyInfoFragment.this.getActivity(), areaActivity.class);
			MyInfoFragment.this.startActivity(intent);
		}
	}
	private class toActivityloginClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MyInfoFragment.this.getActivity(), loginActivity.class);
			MyInfoFragment.this.startActivity(intent);
		}
	}
	private class toActivityorderClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MyInfoFragment.this.getActivity(), orderActivity.class);
			MyInfoFragment.this.startActivity(intent);
		}
	}
}
