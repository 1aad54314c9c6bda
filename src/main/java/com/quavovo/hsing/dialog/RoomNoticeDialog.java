/*
 * A popup for editing the room bulletin, built the same way as the name popup. It has a text
 * field, a length counter, and close and publish buttons. Publishing sends the text to the native
 * layer through changeRoomInfo. Only when that call succeeds does it store the text as the
 * bulletin of the room held by KRoomHandler and close. Each show reloads the current bulletin into
 * the field.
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
import com.quavovo.hsing.views.LengthLimitWatcher;
import com.quavovo.hsing.views.card.BasePopupWindow;

public class RoomNoticeDialog extends BasePopupWindow  implements View.OnClickListener {
    private ImageView closeView;
    private EditText editView;
    private TextView limitView;
    private TextView commitView;

    public RoomNoticeDialog(Context context) {
        super(context);
        setContentView(LayoutInflater.from(context).inflate(R.layout.pop_kroom_radio_write_notice, null));
        setWidth(ScreenUtils.dipToPx(307.67f));
        setHeight(ScreenUtils.dipToPx(250));
        setAnimationStyle(-1);
        setDimBackground(false);
        initViews();
        initExtras();
    }

    private void initViews() {
        ((TextView) getContentView().findViewById(R.id.pop_kroom_radio_notice_title_tv)).setText(ResourceManager.getInstance().getString(R.string.live_notice));
        ((TextView) getContentView().findViewById(R.id.pop_kroom_radio_notice_et)).setText(ResourceManager.getInstance().getString(R.string.say_something));
        ((TextView) getContentView().findViewById(R.id.pop_kroom_radio_notice_commit_tv)).setText(ResourceManager.getInstance().getString(R.string.publish_now));
        closeView = (ImageView) getContentView().findViewById(R.id.pop_kroom_radio_notice_close_iv);
        closeView.setOnClickListener(this);
        editView = (EditText) getContentView().findViewById(R.id.pop_kroom_radio_notice_et);
        limitView = (TextView) getContentView().findViewById(R.id.pop_kroom_radio_notice_limit_tv);
        commitView = (TextView) getContentView().findViewById(R.id.pop_kroom_radio_notice_commit_tv);
        commitView.setOnClickListener(this);
        // The counter starts at zero because the watcher updates it only on text changes.
        limitView.setText("0/140");
        //注解3 输入长度限制
        editView.addTextChangedListener(new LengthLimitWatcher(editView, 280, false) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is taken from the trimmed text and divided with integer division, so
                // a length of 7 shows as "3/140".
                limitView.setText(StringUtils.getGbkLength(s.toString().trim()) / 2 + "/140");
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
                String text = editView.getText().toString();
                //注解4 如果公告为空
                if (text.isEmpty()) {
                    return;
                }
                //注解5 改变房间信息，成功则改变房间公告
                if (!KRoomJNI.changeRoomInfo(null, text, 2)) {
                    Toast.makeText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
                    break;
                }
                // The cached bulletin is written only after the native layer has accepted it.
                KRoomHandler.getInstance().getRoom().setBulletin(text);
                dismiss();
                break;
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // This replaces whatever text the field held before, including the placeholder set in
        // initViews. The cursor is then moved to the end.
        editView.setText(KRoomHandler.getInstance().getRoom().getBulletin());
        editView.setSelection(editView.getText().length());
    }
}
