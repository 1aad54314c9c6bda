/*
 * Stand-in for the kymjs TheMVP view delegate (com.kymjs.frame.view.AppDelegate): holds a screen's
 * layout for an ActivityPresenter. Subclasses name the layout in getRootLayoutId(), their toolbar in
 * getToolbar() and look up their widgets in initWidget().
 */
package com.kymjs.frame.view;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public abstract class AppDelegate implements IDelegate {

    private final SparseArray<View> views = new SparseArray<>();
    protected View rootView;

    /** Layout resource of the screen. */
    public abstract int getRootLayoutId();

    @Override
    public void create(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getRootLayoutId(), container, false);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /** No toolbar unless the subclass names one. */
    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public void initWidget() {
    }

    /** Finds a view of the layout by id; each id is looked up once and then kept. */
    @SuppressWarnings("unchecked")
    public <T extends View> T bindView(int id) {
        View view = views.get(id);
        if (view == null && rootView != null) {
            view = rootView.findViewById(id);
            if (view != null) {
                views.put(id, view);
            }
        }
        return (T) view;
    }

    /** Sets one click listener on each of the given views. */
    public void setOnClickListener(View.OnClickListener listener, int... ids) {
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            View view = bindView(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }
}
