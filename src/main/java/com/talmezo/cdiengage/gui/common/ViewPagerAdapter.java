/*
 * Supplies a two-page pager: page 0 shows query details and page 1 shows evidence. Each fragment
 * is cached in a sparse array keyed by position. setQueryDetails stores the bundle, passes it to
 * the page 0 fragment and asks the pager to refresh.
 */
package com.talmezo.cdiengage.gui.common;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talmezo.cdiengage.gui.EvidenceFragment;
import com.talmezo.cdiengage.gui.PhysQueryDetailFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Fragments by position; getItem reuses entries only once both keys are filled.
	 */
	SparseArray<Fragment> fragments = new SparseArray<>();
	private Bundle queryDetails = null;

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}
	
	@Override
	public Fragment getItem(int pos) {
		Fragment frag = null;
		switch (pos) {
		case 0:
			// Until both pages exist, each call builds a new fragment and stores it under this
			// key.
			if(fragments!=null && fragments.size()==2) {
				frag = fragments.get(0);
			} else {
				frag = new PhysQueryDetailFragment();
				frag.setArguments(queryDetails);
				fragments.append(0, frag);
			}
			break;
		case 1:
			if(fragments!=null && fragments.size()==2) {
				frag = fragments.get(1);
			} else {
				frag = new EvidenceFragment();
				fragments.append(1, frag);
			}
			break;

		default:
			break;
		}
		return frag;
	}

	public void setQueryDetails(Bundle queryDetails) {
		this.queryDetails = queryDetails;
		((PhysQueryDetailFragment)this.getItem(0)).setArguments(queryDetails);
		notifyDataSetChanged();
	}

	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return "Query";

		default:
			return "Evidence";
		}
	}
	
	@Override
    public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes every notifyDataSetChanged treat current pages as gone, so
		// the pager asks for them again.
		return POSITION_NONE;
    }
}
