/*
 * A TextView that shows an icon as a compound drawable on one side of its text, and overlays a red
 * count badge on the icon's top-right when noticeNumber is positive. The constructor reads the
 * icon resource and the side from styled attributes, then builds the drawable. setNoticeNumber
 * rebuilds it: drawBadge composites a new bitmap, or returns the plain icon, and
 * updateCompoundDrawable places it in the slot chosen by drawablePosition.
 */
package com.quavovo.hsing.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

@SuppressLint("AppCompatCustomView")
public class MsgNoticeTextView extends TextView {
    private Bitmap iconBitmap;
    private int noticeNumber = 0;
    /**
     * Selects the slot: 0 start, 1 top, 2 end, 3 bottom. Any other value leaves the compound
     * drawables unchanged. The field starts at 0 if the attribute is absent.
     */
    private int drawablePosition;

    public MsgNoticeTextView(Context context) {
        this(context, null);
    }

    public MsgNoticeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgNoticeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MsgNoticeTextView, defStyle, 0);
        int index = 0;
        for (int i = 0; i < ta.getIndexCount(); i++) {
            index = ta.getIndex(i);
            // getIndex returns the attribute's position in the MsgNoticeTextView styleable array,
            // so the order of the attributes in that declaration decides which case reads the icon
            // and which reads the position.
            switch (index) {
                case 0:
                    iconBitmap = BitmapFactory.decodeResource(getResources(), ta.getResourceId(index, 0));
                    break;
                case 1:
                    drawablePosition = ta.getInt(index, 1);
                    break;
            }
        }
        // Both values have been copied out before the TypedArray is recycled.
        ta.recycle();
        updateCompoundDrawable();
    }

    public void setNoticeNumber(int num) {
        noticeNumber = num;
        updateCompoundDrawable();
    }

    private void updateCompoundDrawable() {
        // Without an icon attribute, no compound drawable is ever set, even if a count is set
        // later.
        if (iconBitmap == null) {
            return;
        }
        Bitmap badgeBitmap = drawBadge(iconBitmap);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), badgeBitmap);
        switch (drawablePosition) {
            case 0:
                // On API 17 and above the relative setter is used, so the first and third slots
                // follow the layout direction (start/end). Older versions place them left and
                // right.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }else{
                    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
                }else{
                    setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                }else{
                    setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, drawable);
                }else{
                    setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                }
                break;
        }
    }

    private Bitmap drawBadge(Bitmap orgBitmap) {
        // A count of zero or less returns the original icon unchanged, which removes any badge
        // drawn earlier.
        if (noticeNumber > 0) {
            // The canvas is 4 dp wider and 2.67 dp taller than the icon, and the icon is drawn 2
            // dp down at x 0, so the badge can sit above and to the right of it.
            Bitmap bitmap = Bitmap.createBitmap(orgBitmap.getWidth() + ScreenUtils.dipToPx(4), orgBitmap.getHeight() + ScreenUtils.dipToPx(2.67f), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            String content = noticeNumber + "";
            if (noticeNumber > 99) {
                content = "99+";
            }

            // These text bounds are measured at 12 dp and later used to centre the digits
            // vertically.
            Rect rect = new Rect();
            paint.setTextSize(ScreenUtils.dipToPx(12));
            paint.getTextBounds(content.toString(), 0, content.length(), rect);

            canvas.drawBitmap(orgBitmap, 0, ScreenUtils.dipToPx(2), paint);

            // The badge is right-aligned at the top, its width the text width plus 7 dp and its
            // height 13.34 dp. A single digit gets an oval; longer text gets a rounded rectangle
            // whose 50 px corner radii give it pill-shaped ends.
            RectF rectF = new RectF(bitmap.getWidth() - (paint.measureText(content) + ScreenUtils.dipToPx(7)), 0,
                    bitmap.getWidth(), ScreenUtils.dipToPx(13.34f));
            paint.setColor(Color.parseColor("#fb4c5c"));
            paint.setStyle(Paint.Style.FILL);
            if (content.length() < 2) {
                canvas.drawOval(rectF, paint);
            } else {
                canvas.drawRoundRect(rectF, 50, 50, paint);
            }

            // The same rectangle is stroked in white at 0.67 dp over the red fill to form a
            // border.
            RectF borderRectF = new RectF(bitmap.getWidth() - (paint.measureText(content) + ScreenUtils.dipToPx(7)), 0,
                    bitmap.getWidth(), ScreenUtils.dipToPx(13.34f));
            paint.setColor(getResources().getColor(R.color.white));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ScreenUtils.dipToPx(0.67f));
            if (content.length() < 2) {
                canvas.drawOval(borderRectF, paint);
            } else {
                canvas.drawRoundRect(borderRectF, 50, 50, paint);
            }

            paint.setColor(getResources().getColor(R.color.white));
            paint.setFakeBoldText(true);
            paint.setStyle(Paint.Style.FILL);
            // With 3.5 dp taken from the right, half of the 7 dp padding sits on each side. The
            // baseline is lifted from the bottom by half the spare height, which centres the
            // measured text bounds vertically.
            canvas.drawText(content, borderRectF.right - (paint.measureText(content) + ScreenUtils.dipToPx(3.5f)),
                    borderRectF.bottom - ((borderRectF.height() - rect.height()) / 2), paint);
            return bitmap;
        } else {
            return orgBitmap;
        }
    }
}
