package com.avoscloud.leanchatlib.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/**
 * Stand-in for leanchatlib's list view: onRefresh asks the DataFactory for the first page on a
 * background thread and shows it through the BaseListAdapter; a tap on a row goes to the
 * ItemListener. It has no pull-to-refresh and loads no further pages.
 */
public class BaseListView<T> extends ListView {

    private static final int PAGE_SIZE = 20;

    public interface DataFactory<T> {
        List<T> getDatasInBackground(int skip, int limit, List<T> currentDatas) throws Exception;
    }

    public interface ItemListener<T> {
        void onItemSelected(T item);
    }

    private DataFactory<T> dataFactory;
    private BaseListAdapter<T> adapter;
    private boolean toastIfEmpty = true;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(DataFactory<T> dataFactory, BaseListAdapter<T> adapter) {
        this.dataFactory = dataFactory;
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void setItemListener(final ItemListener<T> listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(adapter.getItem(position - getHeaderViewsCount()));
            }
        });
    }

    public void setToastIfEmpty(boolean toastIfEmpty) {
        this.toastIfEmpty = toastIfEmpty;
    }

    /** Pages after the first are never loaded, so there is nothing to switch. */
    public void setPullLoadEnable(boolean enable) {
    }

    public void onRefresh() {
        final List<T> current = adapter.datas;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<T> datas = dataFactory.getDatasInBackground(0, PAGE_SIZE, current);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setDatas(datas);
                            if (toastIfEmpty && datas.isEmpty()) {
                                Toast.makeText(getContext(), "Nothing here yet", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("BaseListView", "Loading the list failed", e);
                }
            }
        }, "BaseListView").start();
    }
}
