/*
 * A bottom-anchored bill dialog that lists clothes with their coin and bean totals and offers a
 * confirm and a cancel button. The constructor inflates the layout, sets its labels and sets up
 * the list adapter. It also decides once whether the bill belongs to the logged-in user, which
 * sets both the confirm label and the listener callback that confirm fires. onCreate only attaches
 * the prepared view to the window. showBill fills in the data, sizes and rewinds the list, and
 * shows the dialog.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.AvatarBillAdapter;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.room.ConfirmDialog;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;

import java.util.ArrayList;
import java.util.Locale;

public class AvatarBillDialog extends BaseDialog implements View.OnClickListener {
    private View rootView;
    private RecyclerView goodsList;
    private TextView goodsNumText, coinText, beanText, confirmText, cancelText;
    private LinearLayoutManager layoutManager;
    private AvatarBillAdapter adapter;
    private ConfirmDialog.BillListener listener;
    /**
     * True when userId equals the application's current uid, fixed at construction: it picks the
     * confirm label and chooses onBuyConfirm or onSendConfirm.
     */
    private boolean isOwn;

    public AvatarBillDialog(Context context, int themeResId, int userId, ConfirmDialog.BillListener listener) {
        // The dialog always uses the fullscreen dialog style; themeResId is passed only to the
        // adapter.
        super(context, R.style.dialog_fullscreen);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // The view is built here, not in onCreate, so showBill can fill it before the first show;
        // onCreate only attaches it to the window.
        this.rootView = View.inflate(context, R.layout.dialog_avatar_bill, null);
        ((TextView) rootView.findViewById(R.id.tv_bill)).setText(
                ResourceManager.getInstance().getString(R.string.bill));
        this.goodsList = (RecyclerView) rootView.findViewById(R.id.dialog_avatar_bill_rv);
        this.goodsNumText = (TextView) rootView.findViewById(R.id.dialog_avatar_bill_goodsnum);
        this.coinText = (TextView) rootView.findViewById(R.id.dialog_avatar_bill_coin);
        this.beanText = (TextView) rootView.findViewById(R.id.dialog_avatar_bill_bean);
        this.confirmText = (TextView) rootView.findViewById(R.id.dialog_avatar_bill_confirm);
        confirmText.setText(ResourceManager.getInstance().getString(R.string.bill_make_sure));
        this.cancelText = (TextView) rootView.findViewById(R.id.dialog_avatar_bill_cancel);
        cancelText.setText(ResourceManager.getInstance().getString(R.string.cancel));
        confirmText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        this.layoutManager = new LinearLayoutManager(context);
        this.adapter = new AvatarBillAdapter(context, themeResId, userId);
        goodsList.setAdapter(adapter);
        goodsList.setLayoutManager(layoutManager);
        goodsList.setHasFixedSize(true);
        isOwn = HSingApplication.getInstance().getUid() == userId;
        if (!isOwn) {
            // For another user's bill the confirm button reads as giving rather than the
            // buy-confirm label set above.
            confirmText.setText(ResourceManager.getInstance().getString(R.string.give));
        }
        this.listener = listener;
    }

    /**
     * Can be called again on the same dialog; each call replaces the adapter's items. list must be
     * non-null because its size sets the count text and the list height.
     */
    public void showBill(ArrayList<Clothes> list, int coin, int bean) {
        beanText.setText(bean + "");
        coinText.setText(coin + "");
        goodsNumText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.goods_num_d),
                list.size()));
        adapter.setClothes(list);
        ViewGroup.LayoutParams layoutParams = goodsList.getLayoutParams();
        // Rows are taken as 81dp tall: fewer than five items get an exact fit, e.g. 3 items give
        // 243dp, while five or more are capped at 364.5dp, four and a half rows, and the rest
        // scroll.
        if (list.size() < 5)
            layoutParams.height = list.size() * ScreenUtils.dipToPx(81);
        else
            layoutParams.height = ScreenUtils.dipToPx(81 * 4.5f);
        goodsList.requestLayout();

        // If row 0 is the first visible one, its top is zero or negative when partly scrolled off,
        // and scrolling by that value brings it flush with the top; otherwise the list jumps to
        // position 0.
        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            int top = goodsList.getChildAt(0).getTop();
            goodsList.scrollBy(0, top);
        } else {
            goodsList.scrollToPosition(0);
        }
        // The first show runs onCreate, which puts rootView into the window.
        super.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_avatar_bill_cancel:
                dismiss();
                break;
            case R.id.dialog_avatar_bill_confirm:
                // The listener is called before dismiss, with the callback chosen by isOwn.
                if (isOwn) {
                    listener.onBuyConfirm();
                } else {
                    listener.onSendConfirm();
                }
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(rootView);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width, content height, pinned to the bottom with a 60% dim behind it and the popup
        // animation.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.6f;
        lp.windowAnimations = R.style.popWindow_animation;
        window.setAttributes(lp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}
