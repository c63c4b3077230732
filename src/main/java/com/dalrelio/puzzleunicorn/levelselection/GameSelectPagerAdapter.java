/*
 * Supplies one level-selection page fragment per pager position, with the page count taken from
 * MainActivity.getPageCount; only the final position gets isLast true, so with five pages position
 * 4 shows the closing layout.
 */
package com.dalrelio.puzzleunicorn.levelselection;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalrelio.puzzleunicorn.MainActivity;

public class GameSelectPagerAdapter extends FragmentPagerAdapter {

    public GameSelectPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Log.i("pager", "pager position = " + position);
        return GameSelectPagerFragmentGV.newInstance(position, position == getCount() - 1);
    }

    @Override
    public int getCount() {
        return MainActivity.getPageCount();
    }
}
