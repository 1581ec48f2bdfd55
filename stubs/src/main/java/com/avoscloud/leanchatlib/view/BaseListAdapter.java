/*
 * Holds a copy of the rows passed to setDatas; an item's id is its position.
 */
package com.avoscloud.leanchatlib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for leanchatlib's list adapter: holds the items that BaseListView loads; subclasses
 * make the rows.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> datas = new ArrayList<>();
    protected LayoutInflater inflater;

    public BaseListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    void setDatas(List<T> datas) {
        this.datas = new ArrayList<>(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
