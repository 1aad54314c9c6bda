/*
 * Shows chat messages as bubbles that scroll right to left in two rows, the upper and lower halves
 * of this view. addMessage builds a horizontal layout holding the nickname and the text, measures
 * its width, and puts it on a queue. A worker thread, started when the view is created, polls the
 * queue every 500 ms. When a row is free it places the next item just past the right screen edge
 * and posts an ItemShower to the UI thread. That animation slides the item off to the left, and
 * EndListener then removes the view and frees its row. The queue, the two volatile slot flags and
 * halfHeight (set in onMeasure) are shared across threads.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ColorSpanUtils;
import com.quavovo.hsing.utils.EmojiUtils;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class BarrageView extends ViewGroup implements Runnable{

    private Context context;
    /**
     * LinkedBlockingQueue is thread-safe, so the UI thread can offer items while the worker thread
     * polls them.
     */
    Queue<Item> barrages;
    /**
     * Added to the measured text width in measureItem, together with gapWidth, to get the item's
     * width.
     */
    private final int basePadding = ScreenUtils.dipToPx(45f);
    private final int gapWidth = ScreenUtils.dipToPx(12.33f);
    private int height;
    /**
     * Volatile so the worker loop sees stop() promptly, at the latest after its current 500 ms
     * sleep.
     */
    private volatile boolean stopped;

    private int halfHeight;
    /**
     * Each flag is cleared by the worker when it starts an item in that row and set again by
     * EndListener when the item's animation ends, so each row animates at most one item at a time.
     */
    volatile boolean leftSlotFree;
    volatile boolean rightSlotFree;

    public BarrageView(Context context) {
        super(context);
        ScreenUtils.dipToPx(10F);
        stopped = false;
        leftSlotFree = true;
        rightSlotFree = true;
        initialize(context);
    }

    /**
     * One queued message: its layout view, its pixel position, its width from measureItem and its
     * height (one row, halfHeight).
     */
    class Item{
        LinearLayout view;
        int x;
        int y;
        int width;
        int height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached so that run() and addMessage can split the view into two rows of halfHeight each;
        // before the first measure both are 0.
        height = getMeasuredHeight();
        halfHeight = height / 2;
    }

    /**
     * Empty because children are positioned by hand: ItemShower calls layout on each item, and
     * MoveListener moves it with setX.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    // Redeclared so that the item runnable in this package can measure child views.
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    @Override
    public void run() {
        // The upper row is tried first, so the lower row is used only while the upper one is busy.
        // With halfHeight 100 and item.height 100, y is (100-100)/2 = 0 for the upper row and 0 +
        // 100 = 100 for the lower one.
        while (!stopped) {
            if (!barrages.isEmpty()) {
                // upper row
                if (leftSlotFree) {
                    leftSlotFree = false;
                    Item item = barrages.poll();
                    item.y = (halfHeight - item.height) / 2;
                    item.x = ScreenUtils.getScreenWidth();
                    show(item, true);
                }
                // lower row
                else if (rightSlotFree) {
                    rightSlotFree = false;
                    Item item = barrages.poll();
                    item.y = (halfHeight - item.height) / 2 + halfHeight;
                    item.x = ScreenUtils.getScreenWidth();
                    show(item, false);
                }
            }
            try {
                // Each pass starts at most one item, so new items begin at most every half second;
                // an interrupt is only logged and the loop goes on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs once stop() has ended the loop, dropping messages that were never shown.
        barrages.clear();
    }

    private void initialize(Context context) {
        this.context = context;
        barrages = new LinkedBlockingQueue<Item>();
        // The worker starts as soon as the view is built and keeps running until stop() is called.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * XML初始化构造函数， 不可删除！
     */
    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScreenUtils.dipToPx(10F);
        stopped = false;
        leftSlotFree = true;
        rightSlotFree = true;
        initialize(context);
    }

    public void addMessage(final KRoomUserInfo user, String message) {
        // Each run of line breaks becomes one space, then the text is trimmed; for example
        // "a\n\nb" becomes "a b", so the content fits on one line.
        message = message.replaceAll("\r\n{1,}"," ");
        message = message.replaceAll("\r{1,}"," ");
        message = message.replaceAll("\n{1,}"," ");
        message = message.trim();
        Item item = new Item();
        if(Integer.valueOf(user.getPropers().getNb_type()) == 100){
            user.isVip();
        }
        item.view = new LinearLayout(this.context);
        item.view.setGravity(Gravity.CENTER_VERTICAL);
        item.view.setOrientation(LinearLayout.HORIZONTAL);
        // The background drawable is looked up by the name "danmu_" plus the user's type in the
        // app package; if no such drawable exists, getIdentifier returns 0 and no background is
        // set.
        item.view.setBackgroundResource(this.getResources().getIdentifier("danmu_"+user.getPropers().getNb_type(), "drawable", HSingApplication.getInstance().getPackageName()));
        TextView nickName = new UserNickTextView(context);
        nickName.setText(user.getName());
        nickName.setSingleLine();
        nickName.setGravity(Gravity.CENTER_VERTICAL);
        nickName.setTextColor(0xfff7d14c);
        nickName.setTextSize(13.3F);
        TextView content = new TextView(context);
        content.setSingleLine();
        content.setTextColor(getResources().getColor(R.color.pure_white));
        content.setGravity(Gravity.CENTER_VERTICAL);
        // The content starts with a full-width colon, and its smile codes are replaced by emoji
        // images at size 15.
        content.setText(ColorSpanUtils.createColorSpan(1, EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(),"："+message,15), 0xfff7d14c));
        content.setTextSize(13.3F);
        item.view.addView(nickName);
        item.view.addView(content);
        // The item is sized to exactly one row, using the halfHeight from the latest measure.
        item.height = halfHeight;
        measureItem(item);
        // From here on only the worker thread takes the item off the queue.
        barrages.offer(item);
    }

    public void stop() {
        stopped = true;
        // The worker exits after its current sleep and clears the queue; views on screen are
        // removed right away.
        this.removeAllViews();
    }

    private void show(final Item item, boolean left) {
        // Views may only be touched on the UI thread, so the worker posts the work instead of
        // adding the view itself.
        this.post(new ItemShower(this, item, left));
    }

    /**
     * The width is the bounds of nickname plus content, drawn with the nickname's paint, plus
     * basePadding and gapWidth. When smile codes are present, the width of their tag text is
     * subtracted and 15 dp is added per smile. At density 1, with text bounds 200, the width is 45
     * + 200 + about 12 = 257; with two smiles whose tags measure 40 it becomes 257 - 40 + 30 =
     * 247.
     */
    private void measureItem(Item item) {
        EmojiUtils.SmileParseResult result = EmojiUtils.parseSmileCodes(HSingApplication
                .getInstance(), (((TextView)item.view.getChildAt(1)).getText().toString()),
                15, false);
        String str = ((TextView)item.view.getChildAt(0)).getText().toString()
                + ((TextView)item.view.getChildAt(1)).getText().toString();
        Rect bounds = new Rect();
        ((UserNickTextView)item.view.getChildAt(0)).getPaint().getTextBounds(str,
                0, str.length(), bounds);
        item.width = basePadding + bounds.width() + gapWidth;
        if (result.smileCount != 0) {
            str = result.smileTags;
            ((TextView)item.view.getChildAt(1)).getPaint().getTextBounds(str,
                    0, str.length(), bounds);
            item.width -= bounds.width() ;
            str = ((TextView)item.view.getChildAt(1)).
                    getText().toString();
            ((TextView)item.view.getChildAt(1)).getPaint().getTextBounds(str,
                    0, str.length(), bounds);
            int avg = ScreenUtils.dipToPx(15);
            item.width += result.smileCount * avg;
        }
    }
}
