/*
 * A bottom-sheet dialog for seat applications whose controls depend on the caller's role. Role 0
 * sees an apply button that toggles applyStatus between 0 (not applied) and 1 (applied); a cancel
 * is confirmed through a lazily built ConfirmDialog. Any other role sees refresh and cancel-all,
 * and can tap an entry to admit that user. The seatUsers list is shared with the adapter and the
 * caller, and updateEmptyState must follow every change so the empty placeholder stays in step. A
 * visible loading view blocks all clicks until refresh(true) hides it.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.SeatApplyAdapter;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class SeatApplyDialog extends BaseDialog implements View.OnClickListener {
    private ConfirmDialog cancelApplyDialog;
    private Context context;
    /**
     * Goes to 1 only after callMultiLive returns true, and back to 0 after closeMultiLive succeeds
     * or through setApplyStatus(0).
     */
    private int applyStatus = 0;
    private SeatApplyAdapter adapter;
    /**
     * The same list object is passed to SeatApplyAdapter, so removals and clears here change the
     * adapter's rows directly.
     */
    private ArrayList<KRoomUserInfo> seatUsers;
    private TextView hangupButton;
    private TextView refreshButton;
    private RecyclerView seatApplyList;
    private TextView applyButton;
    private LoadingDialogView loadingView;
    private RelativeLayout noDataLayout;
    private View dialogView;
    private TextView titleView;
    private TextView hangupTextView;
    private TextView refreshTextView;
    private TextView noDataTextView;
    private LinearLayout callListLayout;

    public SeatApplyDialog(Context context, ArrayList<KRoomUserInfo> seatUsers) {
        super(context, R.style.dialog);
        this.context = context;
        this.seatUsers = seatUsers;
        initViews();
    }

    private void initViews() {
        dialogView = View.inflate(context, R.layout.dialog_seat_apply, null);
        noDataLayout = (RelativeLayout) dialogView.findViewById(R.id.nodata_rl);
        applyButton = (TextView) dialogView.findViewById(R.id.bottom_tv);
        applyButton.setOnClickListener(this);

        callListLayout = (LinearLayout) dialogView.findViewById(R.id.call_list_bt);
        refreshButton = (TextView) dialogView.findViewById(R.id.call_list_refresh);
        hangupButton = (TextView) dialogView.findViewById(R.id.call_list_hangup);
        refreshButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);

        adapter = new SeatApplyAdapter(context, seatUsers);
        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Admission requires fewer than 8 entries in the member map. With 7 members the
                // user is admitted, while with 8 a toast is shown instead.
                if (KRoomHandler.getInstance().getMemberMap().size() < 8) {
                    // The clicked row view's tag must hold that row's KRoomUserInfo.
                    KRoomUserInfo info = (KRoomUserInfo) v.getTag();
                    // The user is removed locally only when the native call returns true, so a
                    // failed confirm leaves the row in place.
                    if (KRoomJNI.confirmMultiLive(1, info.getUid())) {
                        seatUsers.remove(info);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                } else {
                    ToastUtils.showText(getContext(), ResourceManager.getInstance().getString(R.string.no_more_seat));
                }
            }
        });
        seatApplyList = (RecyclerView) dialogView.findViewById(R.id.seat_apply_rv);
        seatApplyList.setLayoutManager(new LinearLayoutManager(context));
        seatApplyList.setHasFixedSize(true);
        seatApplyList.setAdapter(adapter);
        titleView = (TextView) dialogView.findViewById(com.facebook.R.id.title);
        titleView.setText(ResourceManager.getInstance().getString(R.string.seat_apply));
        // This finds the same view as refreshButton again, only to set its label; the same applies
        // to hangupTextView and hangupButton.
        refreshTextView = (TextView) dialogView.findViewById(R.id.call_list_refresh);
        refreshTextView.setText(ResourceManager.getInstance().getString(R.string.refresh));
        hangupTextView = (TextView) dialogView.findViewById(R.id.call_list_hangup);
        hangupTextView.setText(ResourceManager.getInstance().getString(R.string.cancel_all));
        noDataTextView = (TextView) dialogView.findViewById(R.id.nodata_tv);
        noDataTextView.setText(ResourceManager.getInstance().getString(R.string.no_people_apply_seat));
        // This runs before loadingView is assigned, which is fine because updateEmptyState touches
        // only noDataLayout.
        updateEmptyState();

        loadingView = (LoadingDialogView) dialogView.findViewById(R.id.loading);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while loading is visible, and without a network every action,
        // including cancel-all, only shows a toast.
        if (loadingView.getVisibility() != View.VISIBLE) {
            if (NetworkMonitor.isNetworkConnected()) {
                switch (v.getId()) {
                    case R.id.bottom_tv:
                        // Already applied: offer to cancel the application
                        if (applyStatus == 1) {
                            // The sheet is dismissed first, so only the confirmation dialog
                            // remains on screen.
                            dismiss();
                            showCancelDialog();
                        } else {
                            // The label and status change only if the native call returns true; on
                            // false the button stays as it was.
                            if (KRoomJNI.callMultiLive()) {
                                applyButton.setText(ResourceManager.getInstance().getString(R.string.applyed));
                                applyStatus = 1;
                            }
                        }
                        break;
                    case R.id.call_list_hangup:
                        // The native call with both arguments 0 is followed by clearing the local
                        // list and closing the sheet, whatever that call returns.
                        KRoomJNI.confirmMultiLive(0, 0);
                        seatUsers.clear();
                        adapter.notifyDataSetChanged();
                        dismiss();
                        break;
                    case R.id.call_list_refresh:
                        KRoomJNI.getMultiMicReqList();
                        // The loading view stays up, blocking clicks, until refresh(true) hides
                        // it.
                        loadingView.show();
                        break;
                    default:
                        break;
                }
            } else {
                ToastUtils.showTextRes(getContext(), R.string.no_network);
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
        // The window spans the full width and is a fixed 404.67dp tall, anchored to the bottom
        // with a 60% dim.
        lp.height = ScreenUtils.dipToPx(404.67f);
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.6f;
        lp.windowAnimations = R.style.popWindow_animation;
        window.setAttributes(lp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Shows the placeholder exactly when the shared list is empty; every path that changes the
     * list calls this afterwards.
     */
    private void updateEmptyState() {
        if (seatUsers.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only a true flag hides the loading view; in both cases the rows and the empty placeholder
     * are refreshed.
     */
    public void refresh(boolean empty) {
        if (empty) {
            loadingView.hide();
        }
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Only status 0 resets the label here; setting 1 leaves the text until showWithStatus or a
     * successful apply updates it.
     */
    public void setApplyStatus(int applyStatus) {
        this.applyStatus = applyStatus;
        if (applyStatus == 0) {
            applyButton.setText(ResourceManager.getInstance().getString(R.string.apply_up_seat));
        }
    }


    /**
     * Role 0 gets the apply button, labelled from applyStatus; any other role gets the refresh and
     * cancel-all row. super.show() runs first so the views are attached before their visibility
     * changes.
     */
    public void showWithStatus(int role) {
        super.show();
        if (role == 0) {
            callListLayout.setVisibility(View.GONE);
            applyButton.setVisibility(View.VISIBLE);
            if (applyStatus == 1) {
                applyButton.setText(ResourceManager.getInstance().getString(R.string.applyed));
            } else {
                applyButton.setText(ResourceManager.getInstance().getString(R.string.apply_up_seat));
            }
        } else {
            callListLayout.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.GONE);
        }

        if (NetworkMonitor.isNetworkConnected()) {
            // A true result keeps the loading view up until refresh(true); a false result hides it
            // at once.
            if (KRoomJNI.getMultiMicReqList()) {
                loadingView.show();
            } else {
                loadingView.hide();
            }
        } else {
            ToastUtils.showTextRes(getContext(), R.string.no_network);
        }
    }

    public int getApplyStatus() {
        return applyStatus;
    }

    /**
     * Redraws the rows and the placeholder without touching the loading view.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * The confirmation dialog is built on first use and then reused. Its positive button resets
     * status and label only when closeMultiLive returns true, and its negative button just closes
     * it.
     */
    public void showCancelDialog() {
        if (cancelApplyDialog == null) {
            cancelApplyDialog = new ConfirmDialog(context);
            cancelApplyDialog.setMessageGravity(Gravity.CENTER);
            cancelApplyDialog.setMessage(ResourceManager.getInstance().getString(R.string.cancel_apply));
            cancelApplyDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle m, int which) {
                    m.dismiss();
                }
            });
            cancelApplyDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle m, int which) {
                    m.dismiss();
                    if (KRoomJNI.closeMultiLive()) {
                        applyButton.setText(ResourceManager.getInstance().getString(R.string.apply_up_seat));
                        applyStatus = 0;
                    }
                }
            });
        }
        cancelApplyDialog.show();
    }
}
