/*
 * Holds its own copy of the fragment list for a ViewPager, and clear or setData swaps the pages
 * and refreshes. getItemId and getItemPosition are overridden so that replaced fragments are
 * really torn down and added again, not reused from the fragment cache.
 */
package cn.lorrolor.chatoperator.voiceold;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 语音面板（语音消息 / 语音识别）两页的适配器
 */
public class VoicePagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public VoicePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        if (fragments != null) {
            this.fragments.addAll(fragments);
        }
    }

    public void clear() {
        fragments.clear();
        notifyDataSetChanged();
    }

    public void setData(ArrayList<Fragment> data) {
        fragments.clear();
        if (data != null) {
            fragments.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the fragment's identity. FragmentPagerAdapter looks up cached
        // fragments by this id, so a new instance at the same position gets a fresh id and is
        // added, not swapped for the old cached one.
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments no longer in the list report POSITION_NONE, so notifyDataSetChanged removes
        // them. Fragments still present report their current index.
        int index = fragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }
}
