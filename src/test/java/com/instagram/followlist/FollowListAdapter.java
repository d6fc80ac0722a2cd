package com.instagram.followlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test stand-in for the host's follow list adapter, holding the loaded users. */
public class FollowListAdapter extends BaseAdapter {
    public final List<Object> users = new ArrayList<>();

    @Override public int getCount() { return users.size(); }
    @Override public Object getItem(int position) { return users.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return new TextView(parent.getContext());
    }
}
