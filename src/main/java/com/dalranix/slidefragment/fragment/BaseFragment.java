package com.dalranix.slidefragment.fragment;

import android.app.Fragment;

/*
 * 所有页面碎片的基类
 */
public class BaseFragment extends Fragment {
}
