/*
 * Stand-in for the kymjs TheMVP activity presenter: an activity that creates the view delegate
 * named by getDelegateClass(), shows its layout, sets its toolbar as the action bar and lets the
 * delegate look up its widgets before the subclass sets up the screen in bindEvenListener(). E()
 * and F() are the screen's enter and leave hooks.
 */
package com.kymjs.frame.presenter;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.kymjs.frame.view.IDelegate;

public abstract class ActivityPresenter<T extends IDelegate> extends AppCompatActivity {

    /** The view delegate, created in onCreate. */
    protected T viewDelegate;

    /** Back click listener for toolbar navigation icons. */
    protected View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /** The delegate class this screen shows. */
    protected abstract Class<T> getDelegateClass();

    /** Screen entered: after creation and on each restart. */
    protected abstract void E();

    /** Screen left: on stop. */
    protected abstract void F();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            viewDelegate = getDelegateClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("cannot create view delegate " + getDelegateClass(), e);
        }
        viewDelegate.create(getLayoutInflater(), null, savedInstanceState);
        setContentView(viewDelegate.getRootView());
        Toolbar toolbar = viewDelegate.getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        viewDelegate.initWidget();
        bindEvenListener();
        initWidgets();
        initListeners();
        E();
    }

    /** Sets up the screen once the delegate's widgets are looked up. */
    protected void bindEvenListener() {
    }

    protected void initWidgets() {
    }

    protected void initListeners() {
    }

    /** The delegate's toolbar. */
    protected Toolbar getToolbar() {
        return viewDelegate.getToolbar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        E();
    }

    @Override
    protected void onStop() {
        super.onStop();
        F();
    }
}
