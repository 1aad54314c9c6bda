/*
 * Abstract presenter activity that asks its subclass for a DataBinder during onCreate and leaves
 * the widget and listener hooks empty.
 */
package com.kymjs.frame.databind;

import android.os.Bundle;

import com.kymjs.frame.presenter.ActivityPresenter;
import com.kymjs.frame.view.IDelegate;

public abstract class DataBindActivity<T extends IDelegate> extends ActivityPresenter<T> {

    @Override
    protected void initWidgets() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called only after the parent's onCreate has finished.
        createDataBinder();
    }

    abstract public DataBinder createDataBinder();

    @Override
    protected void initListeners() {

    }
}
