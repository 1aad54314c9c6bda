/*
 * Runs a touch state machine over three consecutive gestures across the view's four quarters, kept
 * in begin, end and i, and on completion flips ApiConfig.isTest and calls ApiConfig.initUrls. Each
 * ACTION_DOWN decides whether a gesture is accepted; returning false there drops the rest of that
 * gesture, while accepted gestures are consumed. A wrong start to stage two or three discards
 * earlier progress, so the stages have to be entered in order.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavovo.hsing.utils.ApiConfig;

/*
 * 隐藏手势: 按顺序点击和滑动各个区域后切换测试环境
 */
public class SwitchTestView extends View {
    /**
     * Progress through the stage three corners, 0 to 4; only read once end is set.
     */
    private int i;
    /**
     * Set when stage one is complete; end is set when stage two is.
     */
    private boolean begin;
    private boolean end;

    public SwitchTestView(Context context) {
        super(context);
    }

    public SwitchTestView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * Three stages. Stage one: press the top-right quarter and release in the bottom-left (sets
     * begin). Stage two: press top-left and release bottom-right (sets end). Stage three: press in
     * the top half, drag through top-left, bottom-left, bottom-right and top-right, then release.
     * That flips ApiConfig.isTest and rebuilds the URLs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // During stage three a press in the bottom half abandons the whole sequence, and
                // any other press restarts the corner count.
                if (end) {
                    if (y > getHeight() / 2) {
                        begin = false;
                        end = false;
                        i = 0;
                        return false;
                    }
                    i = 0;
                } else if (begin) {
                    // Stage two must start in the top-left quarter; otherwise stage one is lost as
                    // well.
                    if (y > getHeight() / 2 || x > getWidth() / 2) {
                        begin = false;
                        return false;
                    }
                } else {
                    if (y > getHeight() / 2 || x < getWidth() / 2) {
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (end) {
                    // Corners advance only in order; entering a corner out of turn leaves i
                    // unchanged instead of resetting it. Points exactly on a midline match no
                    // branch.
                    if (y < getHeight() / 2 && x < getWidth() / 2) {
                        if (i == 0) {
                            i = 1;
                        }
                    } else if (y > getHeight() / 2 && x < getWidth() / 2) {
                        if (i == 1) {
                            i = 2;
                        }
                    } else if (y > getHeight() / 2 && x > getWidth() / 2) {
                        if (i == 2) {
                            i = 3;
                        }
                    } else if (y < getHeight() / 2 && x > getWidth() / 2) {
                        if (i == 3) {
                            i = 4;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // A release before all four corners keeps end set, so stage three can be retried
                // with another press in the top half.
                if (end) {
                    if (i == 4) {
                        begin = false;
                        end = false;
                        i = 0;
                        ApiConfig.isTest = !ApiConfig.isTest;
                        ApiConfig.initUrls();
                    }
                } else if (begin) {
                    // A stage two release elsewhere leaves begin set, and a stage one release
                    // elsewhere changes nothing, so either stage can simply be repeated.
                    if (y > getHeight() / 2 && x > getWidth() / 2) {
                        end = true;
                    }
                } else {
                    if (y > getHeight() / 2 && x < getWidth() / 2) {
                        begin = true;
                    }
                }
                break;
        }
        return true;
    }
}
