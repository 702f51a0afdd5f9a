/*
 * Supplies the main screen's three tabs and their titles to a ViewPager. Position 0 returns the
 * single UsersFragment the adapter keeps a handle to, while positions 1 and 2 get new fragments.
 * instantiateItem updates that handle so it points at the fragment actually shown.
 */
package com.selvinia.karthik.iris;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Tabs of the main screen: chats, groups and social
 */
public class SectionPagerAdapter extends FragmentPagerAdapter {

    /**
     * Package-visible handle to the Chats tab. It is replaced in instantiateItem by whichever
     * fragment the manager really attaches.
     */
    UsersFragment usersFragment=new UsersFragment();

    public SectionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return usersFragment;
            case 1:
                // FragmentPagerAdapter calls getItem only when the manager holds no fragment for
                // that position, so each position is created once per manager.
                return new GroupFragment();
            default:
                return new SocialFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (position == 0) {
            // after a restart the manager hands back the tab it kept, not a new usersFragment
            usersFragment = (UsersFragment) item;
        }
        return item;
    }

    @Override
    public int getCount() {
        // Must match the cases above. Any position from 2 up falls to default and becomes Social.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Chats";
            case 1:
                return "Groups";
            default:
                return "Social";
        }
    }
}
