/*
 * Adds page-in, page-out and stay-duration hooks on top of LazyFragment's visibility callbacks,
 * and subclasses supply the reporting. mOut marks a leave caused by the app going to the
 * background, so returning to the page reports a page-in again.
 */
package com.quavovo.hsing.fragment;

import com.quavovo.hsing.HSingApplication;

public abstract class ReportingFragment extends LazyFragment {
    private long mPageInTime;
    private boolean mOut;

    protected void markPageIn() {
        mPageInTime = System.currentTimeMillis();
    }

    protected abstract void reportPageIn();
    protected abstract void reportPageOut();

    /**
     * 页面离开时上报停留时长
     */
    protected void reportPageDuration(long duration) {

    }

    @Override
    protected void onStartVisible() {
        super.onStartVisible();
        if (!getUserVisibleHint() || mOut) {
            reportPageIn();
        }
        mOut = false;
    }

    @Override
    protected void onStopVisible() {
        super.onStopVisible();
        if (!HSingApplication.getInstance().isAppForeground()) {
            mOut = true;
            reportPageOut();
        }
        requestReportPageDuration();
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            reportPageIn();
        }
    }

    protected void requestReportPageDuration() {
        if (mPageInTime == 0) {
            return;
        }
        long pageDuration = System.currentTimeMillis() - mPageInTime;
        reportPageDuration(pageDuration);
        // Resetting to 0 means a second stop without a new markPageIn reports nothing.
        mPageInTime = 0;
    }
}
