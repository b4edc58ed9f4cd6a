/*
 * Declares only two fields: an Activity and a PullToRefreshListView.
 */
package com.nv95.ficbook.fragments;

import android.app.Activity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class NewsFragment {
    Activity activity;
    PullToRefreshListView listView;
}
