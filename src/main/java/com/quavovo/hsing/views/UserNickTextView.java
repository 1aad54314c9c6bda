/*
 * Shows a nickname either as plain text, red when the user is in a room, or for a noble level as
 * bold text with a narrow horizontal gradient that an endless ValueAnimator sweeps across it.
 * setNickText sets the text and clears any gradient, so it must be called before setNobleLevel.
 * setNobleLevel builds the shader and starts a sweep measured on the current text. The sweep is
 * cancelled on detach and restarted on attach while a gradient is set.
 */
package com.quavovo.hsing.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ScreenUtils;

public class UserNickTextView extends TextView {
    private Context context;
    private LinearGradient gradientShader;
    /**
     * Captured on the first setNickText or setNobleLevel call, where 0 means not yet captured; it
     * is restored when the user is not in a room.
     */
    private int originalTextColor;
    private ValueAnimator animator;

    public UserNickTextView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (gradientShader != null)
            startScrollAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    public void setNickText(CharSequence nick, boolean isInRoom) {
        if (originalTextColor == 0) {
            originalTextColor = getCurrentTextColor();
        }

        // The gradient, shader and animator are cleared so that a noble gradient set earlier stops
        // painting over the plain color.
        gradientShader = null;
        super.setText(nick);
        if (isInRoom) {
            setTextColor(context.getResources().getColor(R.color.red));
        } else {
            setTextColor(originalTextColor);
        }
        setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        getPaint().setShader(null);
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
    }


    public UserNickTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public UserNickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    /**
     * 执行文字渐变滚动动画
     */
    private void startScrollAnimation() {
        // Only one sweep runs: a running animator is cancelled before the new one replaces it.
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
        Rect rect = new Rect();
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), rect);
        // The shader offset runs from one band width (32.67 dp) left of the text to one band width
        // past its right edge, so the highlight enters and leaves completely.
        animator = ValueAnimator.ofFloat(-ScreenUtils.dipToPx(32.67f), rect.width() + ScreenUtils.dipToPx(32.67f));
        // Duration is the travel distance at 0.2 px per ms, where travel is text width plus two
        // band widths: 200 px of text and a 196 px double band give 396 px and 1980 ms.
        animator.setDuration((long) ((rect.width() + ScreenUtils.dipToPx(65.34f)) / 0.2f));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (Float) valueAnimator.getAnimatedValue();
                if (gradientShader != null) {
                    // Each frame moves the shader by the animated value and redraws; frames after
                    // the gradient is cleared do nothing.
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(value, 0);
                    gradientShader.setLocalMatrix(matrix);
                    invalidate();
                }
            }
        });
        animator.start();
    }

    public void setNobleLevel(boolean isNoble, int level) {
        // Forces left-to-right direction on the view.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        if (!isNoble) {
            // Non-nobles become -1, so they always take the default branch.
            level = -1;
        }
        if (originalTextColor == 0) {
            originalTextColor = getCurrentTextColor();
        }

        // All five listed levels build the same gradient over a 32.67 dp band, going from
        // noble_name to noble_text_light in the middle and back to noble_name; CLAMP repeats the
        // edge color outside the band.
        switch (level) {
            case UserInfo.NOBLE_TYPE_VISCOUNT:
                gradientShader = new LinearGradient(0, 0, ScreenUtils.dipToPx(32.67f), 0,
                        new int[]{context.getResources().getColor(R.color.noble_name),
                                context.getResources().getColor(R.color.noble_text_light),
                                context.getResources().getColor(R.color.noble_name)}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
                break;
            case UserInfo.NOBLE_TYPE_COUNT:
                gradientShader = new LinearGradient(0, 0, ScreenUtils.dipToPx(32.67f), 0,
                        new int[]{context.getResources().getColor(R.color.noble_name),
                                context.getResources().getColor(R.color.noble_text_light),
                                context.getResources().getColor(R.color.noble_name)}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);

                break;
            case UserInfo.NOBLE_TYPE_MARQUIS:
                gradientShader = new LinearGradient(0, 0, ScreenUtils.dipToPx(32.67f), 0,
                        new int[]{context.getResources().getColor(R.color.noble_name),
                                context.getResources().getColor(R.color.noble_text_light),
                                context.getResources().getColor(R.color.noble_name)}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
                break;
            case UserInfo.NOBLE_TYPE_DUKE:
                gradientShader = new LinearGradient(0, 0, ScreenUtils.dipToPx(32.67f), 0,
                        new int[]{context.getResources().getColor(R.color.noble_name),
                                context.getResources().getColor(R.color.noble_text_light),
                                context.getResources().getColor(R.color.noble_name)}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
                break;
            case UserInfo.NOBLE_TYPE_EMPEROR:
                gradientShader = new LinearGradient(0, 0, ScreenUtils.dipToPx(32.67f), 0,
                        new int[]{context.getResources().getColor(R.color.noble_name),
                                context.getResources().getColor(R.color.noble_text_light),
                                context.getResources().getColor(R.color.noble_name)}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
                break;
            default:
                // Other levels remove the shader and bold only when an animator exists, and return
                // without starting a sweep.
                if (animator != null) {
                    getPaint().setShader(null);
                    setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    animator.cancel();
                }
                return;
        }
        setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        getPaint().setShader(gradientShader);
        startScrollAnimation();
    }
}
