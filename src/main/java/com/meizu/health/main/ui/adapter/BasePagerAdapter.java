package com.meizu.health.main.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a fixed list of views; displayItem is called as a page is put in the pager.
 */
public class BasePagerAdapter extends PagerAdapter {
    protected List<View> mViews;

    public BasePagerAdapter(List<View> views) {
        mViews = views == null ? new ArrayList<View>() : views;
    }

    /** Fills the page when it is shown (e.g. loads its image). */
    public void displayItem(View childView, int position) {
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
        View child = mViews.get(position);
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        container.addView(child);
        displayItem(child, position);
        return child;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
