/*
 * Stand-in for the kymjs TheMVP view-delegate contract (com.kymjs.frame.view.IDelegate): what
 * ActivityPresenter needs from the view delegate it creates. com.kymjs.frame.view.AppDelegate is the
 * implementation the app's views extend.
 */
package com.kymjs.frame.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public interface IDelegate {

    /** Inflates the delegate's layout. */
    void create(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** The inflated layout, null before create. */
    View getRootView();

    /** The delegate's toolbar, or null when the layout has none. */
    Toolbar getToolbar();

    /** Looks up the delegate's widgets; runs once the layout is set on the screen. */
    void initWidget();
}
