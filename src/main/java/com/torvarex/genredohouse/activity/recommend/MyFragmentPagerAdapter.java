/*
 * Backs a ViewPager with the fragment list given at construction. getCount is the list's size and
 * getItem returns the fragment at that index, so page order is list order.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * A FragmentPagerAdapter over a fixed list of fragments, one page each.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The list is held by reference, not copied, so callers share it with the adapter.
	 */
	private ArrayList<Fragment> fragmentsList;

	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragmentsList = fragments;
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentsList.get(position);
	}
}
