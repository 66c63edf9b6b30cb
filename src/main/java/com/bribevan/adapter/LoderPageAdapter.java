/*
 * Serves a fixed list of caller-built views as pager pages, each page keyed by its own view.
 */
package com.bribevan.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of the transfer list: the caller's views, one page each, in list order.
 */
public class LoderPageAdapter extends PagerAdapter {
	private ArrayList<View> mViews;

	public LoderPageAdapter(ArrayList<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		// A view that is still attached is not added a second time. destroyItem detaches it, so a
		// later instantiate adds it back.
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
