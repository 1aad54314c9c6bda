/*
 * A popup for renaming the current room: it shows a text field filled in with the room's current
 * name, a live length counter, and close and save buttons. On save it first checks the network,
 * then rejects blank input, then asks the native room layer to change the name. Only when that
 * call reports success does it update the room object held by KRoomHandler, show a success toast
 * and close. The room object is read each time the popup is shown and written only after a
 * successful save.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LengthLimitWatcher;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.BasePopupWindow;

public class RoomNameDialog extends BasePopupWindow  implements View.OnClickListener {
    private ImageView closeView;
    private TextView limitView;
    private TextView commitView;
    private EditText nameEdit;

    public RoomNameDialog(Context context) {
        super(context);
        setContentView(LayoutInflater.from(context).inflate(R.layout.pop_kroom_radio_write_name, null));
        setWidth(ScreenUtils.dipToPx(307.67f));
        setHeight(ScreenUtils.dipToPx(250));
        setAnimationStyle(-1);
        setDimBackground(false);
        // The content view must be set before this call, because initViews looks up every child
        // through getContentView.
        initViews();
        initExtras();
    }

    private void initViews() {
        //注解3 设置文本
        ((TextView) getContentView().findViewById(R.id.pop_kroom_radio_notice_title_tv)).setText(ResourceManager.getInstance().getString(R.string.radio_room_name));
        closeView = (ImageView) getContentView().findViewById(R.id.pop_kroom_radio_notice_close_iv);
        //注解4 设置点击事件
        closeView.setOnClickListener(this);
        nameEdit = (EditText) getContentView().findViewById(R.id.pop_kroom_radio_notice_et);
        nameEdit.setHint(ResourceManager.getInstance().getString(R.string.kroom_name));
        limitView = (TextView) getContentView().findViewById(R.id.pop_kroom_radio_notice_limit_tv);
        commitView = (TextView) getContentView().findViewById(R.id.pop_kroom_radio_notice_commit_tv);
        //注解5 设置文本
        commitView.setText(ResourceManager.getInstance().getString(R.string.save));
        commitView.setOnClickListener(this);
        // The watcher only updates the counter when the text changes, so the counter starts at a
        // fixed zero value.
        limitView.setText("0/10");
        //注解6 输入长度限制
        nameEdit.addTextChangedListener(new LengthLimitWatcher(nameEdit, 20, false) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is taken from the trimmed text and divided with integer division, so
                // a length of 5 shows as "2/10" and spaces at either end are not counted.
                limitView.setText(StringUtils.getGbkLength(s.toString().trim()) / 2 + "/10");
            }
        });
    }


    private void initExtras() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_kroom_radio_notice_close_iv:
                dismiss();
                break;
            case R.id.pop_kroom_radio_notice_commit_tv:
                // With no network the popup stays open and only a toast is shown; the other checks
                // are not reached.
                if(NetworkMonitor.isNetworkConnected()) {
                    String text = nameEdit.getText().toString();
                    // The blank check trims the text, but the untrimmed text is what gets sent and
                    // stored.
                    if (text.trim().isEmpty()) {
                        //注解7 提示请输入房间名称
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.input_room_name));
                        return;
                    }
                    // When the native call returns false, a toast is shown and the switch exits.
                    // The popup stays open and the cached name is left unchanged.
                    if (!KRoomJNI.changeRoomName(text)) {
                        Toast.makeText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The local room name changes only after the native layer has accepted the new
                    // name.
                    KRoomHandler.getInstance().getRoom().setRname(text);
                    //注解8 和上面一句功能一样，都显示提示文本框
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.save_success);
                    dismiss();
                }else{
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.no_network);
                }
                break;
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The current name is loaded again on every show, so edits from an earlier opening that
        // were not saved are dropped. Setting the text also fires the watcher, which refreshes the
        // counter.
        nameEdit.setText(KRoomHandler.getInstance().getRoom().getRname());
        //注解9 光标移至文本末尾
        nameEdit.setSelection(nameEdit.getText().length());
    }
}
