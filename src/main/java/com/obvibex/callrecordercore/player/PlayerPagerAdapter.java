/*
 * Supplies the player's two pages: position 0 is the photo or ad page, and any other position,
 * here only 1, is the comments page.
 */
package com.obvibex.callrecordercore.player;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class PlayerPagerAdapter extends FragmentPagerAdapter {

	public PlayerPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0)
			return new PlayerPhotoFragment();
		else
			return new CommentsFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}

}
