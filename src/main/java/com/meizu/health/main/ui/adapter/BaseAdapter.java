/*
 * Generic list adapter that holds the item list and one row layout. getView gets a recycled or new
 * row through ViewHolder.get, then passes it with its item to convert, which subclasses implement
 * with or without the position.
 */
package com.meizu.health.main.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items, one layout a row; rows are filled through convert.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    protected int mLayoutId;

    public BaseAdapter(Context context, List<T> datas, int layoutId) {
        mContext = context;
        // A null list becomes an empty one, so getCount and getView never see null; updateData
        // keeps the same rule.
        mDatas = datas == null ? new ArrayList<T>() : datas;
        mLayoutId = layoutId;
    }

    public abstract void convert(ViewHolder holder, T t);

    /**
     * Subclasses that need the row index override this form; by default it drops the position and
     * calls the two-argument convert.
     */
    public void convert(int position, ViewHolder holder, T t) {
        convert(holder, t);
    }

    public void updateData(List<T> datas) {
        mDatas = datas == null ? new ArrayList<T>() : datas;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mDatas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId);
        convert(position, holder, mDatas.get(position));
        return holder.getConvertView();
    }
}
