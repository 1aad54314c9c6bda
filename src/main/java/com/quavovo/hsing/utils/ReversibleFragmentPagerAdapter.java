/*
 * Serves a list of fragments and optional titles to a pager, reversing both when
 * ApiConfig.isGosingChannel() is true. getItem and getPageTitle index the reversed lists, while
 * getFragmentAt maps a caller's unreversed position to the stored index. saveState removes the
 * per-fragment states entry and logs the parcel size of the bundle.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class ReversibleFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<Fragment> fragments;
	private ArrayList<String> titles;
	
	public ReversibleFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		this(fm, fragments, null);
	}

	public ReversibleFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments,
			ArrayList<String> titles) {
		super(fm);
		
		this.fragments = fragments;
		if (titles != null) {
			this.titles = titles;
		}
		
		if (ApiConfig.isGosingChannel()) {
			// Reverses the caller's list objects in place, because the fields hold the same
			// references.
			Collections.reverse(this.fragments);
			if (titles != null)	Collections.reverse(this.titles);
		}
	}
	
	public Fragment getFragmentAt(int position) {
		int index = position;
		if (ApiConfig.isGosingChannel()) {
			// Example: with A, B, C stored as C, B, A, position 0 maps to index 2, which gives A.
			index = getCount() - 1 - position;
		}
		return fragments.get(index);
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		if (titles == null) {
			return "";
		}
		return titles.get(position);
	}
	
	@Override
	public void notifyDataSetChanged() {
		if (ApiConfig.isGosingChannel()) {
			// Each call reverses the stored fragment order again before the pager refreshes.
			Collections.reverse(fragments);
		}
		
		super.notifyDataSetChanged();
	}

	@Override
	public void restoreState(Parcelable savedState, ClassLoader classLoader) {
	}

	@Override
	public Parcelable saveState() {
		Parcelable parcelable = super.saveState();
		if(null==parcelable){
			return parcelable;
		}
		Bundle bundle = (Bundle) parcelable;
		// Sets the "states" entry to null so the saved bundle carries no fragment states. The
		// parcel is written only to measure and log the size, and is then recycled.
		bundle.putParcelableArray("states", null);
		Parcel p = Parcel.obtain();
		p.writeBundle(bundle);
		int size = p.dataSize();
		p.recycle();
		AppLogger.info("TEST", "onSaveInstanceState fragment " + size);
		return bundle;
	}
}
