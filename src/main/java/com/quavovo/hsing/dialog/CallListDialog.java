/*
 * A bottom-sheet dialog that lists call requests from users and offers refresh and hang-up-all
 * actions. The caller's user list is handed to the adapter as the same object, so changes to it
 * appear after a redraw. show() asks the native layer for the request list and shows the loading
 * view while the request is pending. The owner then calls refresh(true) when data arrives, which
 * hides the loading view and redraws. While the loading view is visible, button clicks are
 * ignored.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.CallListAdapter;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class CallListDialog extends BaseDialog implements View.OnClickListener {
    private View dialogView;
    private RecyclerView callListRecycler;
    private TextView hangupTextView;
    private TextView refreshTextView;
    private CallListAdapter adapter;
    private LoadingDialogView loadingView;
    /**
     * This is the same list object given to CallListAdapter, so clearing it here empties the
     * adapter's data as well.
     */
    private ArrayList<KRoomUserInfo> users;

    public CallListDialog(Context context, ArrayList<KRoomUserInfo> users) {
        super(context, R.style.dialog);
        this.users = users;
        // The view is inflated in the constructor so its children can be wired before onCreate,
        // which installs it as the window content.
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_call_list, null);
        refreshTextView = (TextView) dialogView.findViewById(R.id.call_list_refresh);
        refreshTextView.setText(ResourceManager.getInstance().getString(R.string.refresh));
        refreshTextView.setOnClickListener(this);
        hangupTextView = (TextView) dialogView.findViewById(R.id.call_list_hangup);
        hangupTextView.setOnClickListener(this);
        hangupTextView.setText(ResourceManager.getInstance().getString(R.string.hangup_all));
        callListRecycler = (RecyclerView) dialogView.findViewById(R.id.call_list_rv);
        callListRecycler.setLayoutManager(new LinearLayoutManager(context));
        // With the item animator removed, notifyDataSetChanged redraws rows without change
        // animations.
        callListRecycler.setItemAnimator(null);
        adapter = new CallListAdapter(context, this.users);
        callListRecycler.setAdapter(adapter);
        loadingView = (LoadingDialogView) dialogView.findViewById(R.id.loading);
        TextView callListTv = (TextView) dialogView.findViewById(R.id.tv_call_list);
        callListTv.setText(ResourceManager.getInstance().getString(R.string.call_list));

    }

    /**
     * Only a true flag hides the loading view; with false the rows are redrawn but the loading
     * view stays up and clicks stay blocked.
     */
    public void refresh(boolean empty) {
        if (empty) {
            loadingView.hide();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Both actions are gated on this check, so a tap made while a list request is pending does
        // nothing.
        if (loadingView.getVisibility() != View.VISIBLE) {
            switch (v.getId()) {
                case R.id.call_list_hangup:
                    // The native call runs before the local list is cleared; the local list is
                    // cleared whether or not that call succeeds.
                    KRoomJNI.confirmLive(0, 0);
                    users.clear();
                    adapter.notifyDataSetChanged();
                    // This is a static counter on the adapter class, so resetting it affects every
                    // CallListAdapter instance.
                    CallListAdapter.connectedCount = 0;
                    dismiss();
                    break;
                case R.id.call_list_refresh:
                    if (NetworkMonitor.isNetworkConnected()) {
                        KRoomJNI.getMicReqList();
                        // The loading view stays visible until the owner calls refresh(true).
                        loadingView.show();
                    } else {
                        ToastUtils.showTextRes(getContext(), R.string.no_network);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(dialogView);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The window spans the full width and is a fixed 320dp tall, anchored to the bottom with a
        // 60% dim behind it.
        lp.height = ScreenUtils.dipToPx(320f);
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.6f;
        lp.windowAnimations = R.style.popWindow_animation;
        window.setAttributes(lp);
        // Clearing FLAG_ALT_FOCUSABLE_IM removes that flag's inversion of how the window interacts
        // with the input method.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void show() {
        // super.show() runs first so onCreate has attached the view before the loading view is
        // toggled.
        super.show();
        if (NetworkMonitor.isNetworkConnected()) {
            // A true result means the request went out, so loading shows until refresh(true); a
            // false result hides loading at once.
            if (KRoomJNI.getMicReqList()) {
                loadingView.show();
            } else {
                loadingView.hide();
            }
        } else {
            ToastUtils.showTextRes(getContext(), R.string.no_network);
        }

    }

    /**
     * This overload redraws the rows but leaves the loading view as it is.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }
}
