/*
 * Serves a pager's fragments and tab titles from a list of title–fragment pairs set through
 * setAdapter. Until that list is set, it reports zero pages.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;

import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
	
	private List<Pair<String, Fragment>> pages;

	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setAdapter(List<Pair<String, Fragment>> pages){
		this.pages = pages;
	}


	@Override
	public Fragment getItem(int position) {
		// A position at or past the end of the list gives null.
		return pages != null && pages.size() > position ? pages.get(position).second : null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).first;
	}

	@Override
	public int getCount() {
		return pages != null ? pages.size() : 0;
	}

}
