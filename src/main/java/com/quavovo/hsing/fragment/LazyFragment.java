/*
 * Gives ViewPager pages a visibility state of their own. Becoming visible is reported to
 * onVisibleChanged only when the page and every LazyFragment parent are shown; hiding is always
 * reported. setUserVisibleHint, called by the pager, updates that state once the view exists, then
 * pushes the same value down to the current page of mViewPager when a subclass sets it. onStart
 * covers the page that is already current when first created, since its hint came before it had a
 * view. The first time a page becomes visible, onFirstVisible runs before onVisibleChanged(true).
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.RTLSupportViewPager;

public abstract class LazyFragment extends BaseFragment {
    /**
     * Subclasses set this to a nested pager so that visibility changes reach its current page.
     */
    protected RTLSupportViewPager mViewPager;
    private boolean mIsVisible = false;
    /**
     * Set by onFirstVisible. A subclass overriding that method must call super, or every show
     * counts as the first.
     */
    private boolean mIsFirstVisible = false;
    /**
     * Set in onActivityCreated; checkChildFragments skips child pages that have not reached that
     * point.
     */
    private boolean mIsCreated = false;
    protected abstract void onVisibleChanged(boolean isVisibleToUser);

    /**
     * 第一次可视
     */
    protected void onFirstVisible() {
        mIsFirstVisible = true;
    }

    private void callFirstVisible() {
        onFirstVisible();
        changedVisible(true);
    }

    private void changedVisible(boolean isVisible) {
        Log.i("TEST",this.toString() + "  onVisible " + isVisible);
        mIsVisible = isVisible;
        onVisibleChanged(isVisible);
    }

    private void checkChildFragments(ViewPager pager, boolean isVisibleToUser) {
        if (null == pager) {
            return;
        }
        // Assumes a FragmentStatePagerAdapter whose current page is a LazyFragment.
        final FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
        LazyFragment lazyFragment;
        if (pagerAdapter instanceof ReversibleFragmentPagerAdapter) {
            lazyFragment = (LazyFragment) ((ReversibleFragmentPagerAdapter) pagerAdapter)
                    .getFragmentAt(pager.getCurrentItem());
        } else {
            lazyFragment = (LazyFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        }

        if (!lazyFragment.mIsCreated) {
            return;
        }

        if (!lazyFragment.mIsFirstVisible && isVisibleToUser) {
            lazyFragment.callFirstVisible();
            lazyFragment.checkChildFragments(lazyFragment.mViewPager,
                    isVisibleToUser);
        } else {
            lazyFragment.changedVisible(isVisibleToUser);
            lazyFragment.checkChildFragments(lazyFragment.mViewPager,
                    isVisibleToUser);
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() == null) {
            return;
        }
        // A page becoming visible inside a hidden parent stays silent, while hiding always goes
        // through.
        if (isVisibleToUser && !getParentVisible()) {
           return;
        }

        if (!mIsFirstVisible && isVisibleToUser) {
            callFirstVisible();
            checkChildFragments(mViewPager,
                    isVisibleToUser);
        } else {
            changedVisible(isVisibleToUser);
            checkChildFragments(mViewPager,
                    isVisibleToUser);
        }
    }

    @Override
    public final boolean getUserVisibleHint() {
        // Returns the tracked state, not the pager's hint; getUserVisibleHintByAdapter reads the
        // pager's hint.
        return mIsVisible;
    }

    private final boolean getUserVisibleHintByAdapter() {
        return super.getUserVisibleHint();
    }

    private boolean getParentVisible() {
        // Walks up through LazyFragment parents; every level must have its own adapter hint
        // set.
        Fragment fragment = getParentFragment();
        // A top-level fragment relies on its own adapter hint, and a parent that is not a
        // LazyFragment ends the walk the same way.
        if (fragment == null) {
            return getUserVisibleHintByAdapter();
        } else {
            if (fragment instanceof LazyFragment) {
                return getUserVisibleHintByAdapter() && ((LazyFragment) fragment).getParentVisible();
            } else {
                return getUserVisibleHintByAdapter();
            }
        }
    }

    protected void onStartVisible() {}

    protected void onStopVisible() {}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsCreated = true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: the first page of a pager already has hint true when onStart runs, so this is
        // where its first visibility is reported.
        if (!mIsFirstVisible && getUserVisibleHintByAdapter() && getParentVisible()) {
            callFirstVisible();
        }

        if (getUserVisibleHint()) {
            onStartVisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart, so onStopVisible runs only for a page counted as visible.
        if (getUserVisibleHint()) {
            onStopVisible();
        }
    }
}
