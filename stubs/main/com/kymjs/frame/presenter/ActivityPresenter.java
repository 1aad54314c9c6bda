/*
 * Stand-in for the kymjs TheMVP activity presenter: an activity that creates the view delegate
 * named by I(), shows its layout, sets its toolbar as the action bar and lets the delegate look up
 * its widgets before the subclass sets up the screen in H(). E() and F() are the screen's enter and
 * leave hooks.
 */
package com.kymjs.frame.presenter;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mvp.frame.view.base.DataBindModel;

public abstract class ActivityPresenter<T extends DataBindModel> extends AppCompatActivity {

    /** The view delegate, created in onCreate. */
    protected T l;

    /** Back click listener for toolbar navigation icons. */
    protected View.OnClickListener n = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /** The delegate class this screen shows. */
    protected abstract Class<T> I();

    /** Screen entered: after creation and on each restart. */
    protected abstract void E();

    /** Screen left: on stop. */
    protected abstract void F();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            l = I().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("cannot create view delegate " + I(), e);
        }
        l.create(getLayoutInflater(), null, savedInstanceState);
        setContentView(l.getRootView());
        Toolbar toolbar = l.getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        l.initWidget();
        H();
        initWidgets();
        initListeners();
        E();
    }

    /** Sets up the screen once the delegate's widgets are looked up. */
    protected void H() {
    }

    protected void initWidgets() {
    }

    protected void initListeners() {
    }

    /** The delegate's toolbar. */
    protected Toolbar J() {
        return l.getToolbar();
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
