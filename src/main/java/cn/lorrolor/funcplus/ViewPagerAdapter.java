/*
 * Shows a fixed list of ready-made Views as ViewPager pages. Each view object serves as its own
 * page key, and every page is rebuilt on data changes.
 */
package cn.lorrolor.funcplus;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 View 为页的 ViewPager 适配器（表情页、加号功能页）
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final List<View> mPages;

    public ViewPagerAdapter(List<View> pages) {
        // A null list becomes empty, giving a pager with no pages.
        mPages = pages == null ? new ArrayList<View>() : pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the match test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mPages.get(position);
        // A View can have only one parent, and addView throws if the page is still attached
        // elsewhere, so it is detached first.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // 页面列表变化后重新建立所有页
        return POSITION_NONE;
    }
}
