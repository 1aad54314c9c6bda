/*
 * TextView label with an icon beside it that switches to a highlighted version when the filter is
 * selected. The icon and its side come from styled attributes or from setIconWithPosition.
 * refreshIcon scales the bitmap to a fixed square. applyCompoundDrawable then wraps it, adding the
 * selected overlay if isSelected(), and places it on the side given by position. setFilterSelected
 * updates the selected state first so the redraw and text color reflect it.
 */
package com.quavovo.hsing.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

@SuppressLint("AppCompatCustomView")
public class FilterSelectTextView extends TextView {
    private Bitmap icon;
    /**
     * 0 is start/left, 1 top, 2 end/right, 3 bottom; any other value places no drawable. Stays 0
     * when the attribute is absent.
     */
    private int position;

    public FilterSelectTextView(Context context) {
        this(context, null);
    }

    public FilterSelectTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSelectTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads the MsgNoticeTextView attribute set; ta.getIndex yields each attribute's index
        // within that styleable, which the switch below matches.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MsgNoticeTextView,
                defStyleAttr, 0);
        if (ta == null) return;
        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = ta.getIndex(i);
            // attribute index 0: icon drawable, 1: drawable position
            switch (attr) {
                case 0:
                    int drawableId = ta.getResourceId(attr, 0);
                    icon = BitmapFactory.decodeResource(getResources(), drawableId);
                    break;

                case 1:
                    // The default of 1 (top) applies only when the entry holds no integer value;
                    // with no entry at all the field stays 0.
                    position = ta.getInt(attr, 1);
                    break;

                default:
                    break;
            }
        }
        ta.recycle();
        // Runs even when no icon was set, because scaleIcon and applyCompoundDrawable both do
        // nothing on a null icon.
        refreshIcon();
    }

    private void refreshIcon() {
        // Fixed square size; the icon is stretched in each direction to fit it, whatever its
        // aspect ratio.
        final int SIZE = ScreenUtils.dipToPx(50.67f);
        scaleIcon(SIZE, SIZE);
        applyCompoundDrawable();
    }

    public void setIconWithPosition(Bitmap icon, int position) {
        this.icon = icon;
        this.position = position;
        refreshIcon();
    }

    public void setFilterSelected(boolean isSelected) {
        // setSelected must come first because applySelectedOverlay reads isSelected() to decide
        // whether to draw the highlight.
        setSelected(isSelected);
        applyCompoundDrawable();
        if (isSelected) {
            setTextColor(this.getResources().getColor(R.color.orange));
        } else {
            setTextColor(this.getResources().getColor(R.color.gray));
        }
    }

    private void applyCompoundDrawable() {
        if (icon != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), applySelectedOverlay(icon));

            setCompoundDrawablePadding(ScreenUtils.dipToPx(4.67f));

            // Relative variants on API 17 and later make sides 0 and 2 follow layout direction as
            // start and end.
            switch (position) {
                case 1: {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    }
                    break;
                }

                case 2: {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    }
                    break;
                }

                case 3: {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, drawable);
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                    }
                    break;
                }

                case 0: {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void scaleIcon(int width, int height) {
        if (icon == null) {
            return;
        }
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();

        Matrix matrix = new Matrix();
        // Separate factors per axis, so e.g. a 76x38 source scaled to a 152 square gets scaleW 2.0
        // and scaleH 4.0.
        float scaleW = (float)width / (float)iconWidth;
        float scaleH = (float)height / (float)iconHeight;

        matrix.postScale(scaleW, scaleH);
        // Replaces the field with the scaled copy. refreshIcon is the only caller, and
        // setIconWithPosition stores the caller's bitmap first, so scaling starts from that image.
        icon = Bitmap.createBitmap(icon, 0, 0, iconWidth, iconHeight, matrix, true);
    }

    /**
     * When selected, returns a new bitmap at the icon's size holding the source, then a black99
     * rounded fill, then an orange 2 dp stroke inset 1 dp so it stays inside the edge, then the
     * beauty_yes mark centered. When unselected, it returns source unchanged.
     */
    private Bitmap applySelectedOverlay(Bitmap source) {
        if (isSelected()) {
            Bitmap selectedBmp = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(selectedBmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            canvas.drawBitmap(source, 0, 0, paint);

            RectF rectF = new RectF(0, 0, selectedBmp.getWidth(), selectedBmp.getHeight());
            paint.setColor(getResources().getColor(R.color.black99));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rectF, 180, 180, paint);

            rectF = new RectF(ScreenUtils.dipToPx(1), ScreenUtils.dipToPx(1), selectedBmp.getWidth() - ScreenUtils.dipToPx(1), selectedBmp.getHeight() - ScreenUtils.dipToPx(1));
            paint.setColor(getResources().getColor(R.color.orange));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ScreenUtils.dipToPx(2));
            canvas.drawRoundRect(rectF, 180, 180, paint);

            Bitmap selectMark = BitmapFactory.decodeResource(getResources(), R.drawable.beauty_yes);
            // Centering example: on a 152 px bitmap, a 48 px mark is drawn at (152 - 48) / 2 = 52
            // on each axis.
            canvas.drawBitmap(selectMark, (selectedBmp.getWidth() - selectMark.getWidth()) / 2, (selectedBmp.getHeight() - selectMark.getHeight()) / 2, paint);

            return selectedBmp;
        }
        return source;
    }
}
