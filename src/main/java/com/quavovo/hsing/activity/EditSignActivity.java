/*
 * Lets the user edit their signature and save it through UpdateBaseInfoTask. The edit box is
 * filled from the current user's sign, and an empty value or the literal text "null" is shown as
 * blank. A counter below the box shows signLength against the limit of 60 and is refreshed on
 * every change. Save rejects lengths over 60 with a tip; otherwise it shows a blocking loading
 * dialog and starts the update. The result comes back as bus event 401 with type 4, which closes
 * the dialog and, on success, shows a toast and finishes the screen.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.event.EventBus.EventSubscriber;
import com.quavovo.hsing.request.UpdateBaseInfoTask;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.TipPopup;

public class EditSignActivity extends BasicActivity implements EventSubscriber, TextWatcher {

    private LinearLayout contentContainer2;
    private EditText contentEdit;
    private TextView limitText;
    private MenuItem saveMenuItem;

    /**
     * Length of the trimmed signature from StringUtils.getGbkLength; it is shown in limitText and
     * checked against 60 on Save.
     */
    private int signLength;
    private View anchorView;

    //初始化
    private void initView() {
        anchorView = findViewById(R.id.activity_edit_sign_anchor_view);

        // The edit box and the counter sit inside this container, so they are looked up through it
        // rather than through the activity.
        contentContainer2 = (LinearLayout) findViewById(R.id.activity_edit_sign_view_1);
        contentEdit = (EditText) contentContainer2.findViewById(R.id.layout_edit_content_et);
        String signs = UserInfoManager.getInstance().getCurrentUser().sign;
        if (TextUtils.isEmpty(signs)) {
            contentEdit.setText("");
        } else {
            // The stored sign can be the text "null", which is treated the same as having no
            // signature.
            if (signs.equals("null")) {
                contentEdit.setText("");
            } else {
                contentEdit.setText(signs);
                // Cursor goes to the end of the loaded signature.
                contentEdit.setSelection(signs.length());
            }
        }
        // 设置限制字数
        limitText = (TextView) contentContainer2.findViewById(R.id.layout_edit_limit_tv);
        // The counter starts from the loaded text and is then updated by onTextChanged.
        onTextChanged(contentEdit.getText(), 0, 0, 0);
        //设置动态输入
        contentEdit.addTextChangedListener(this);
        //设置输入框位点
        setFocusedEditText(contentEdit);
    }

    /**
     * 处理事件总线的消息
     */
    @Override
    public void onEvent(EventMessage event) {
        // Results that arrive after the screen has started closing are ignored, so no toast or
        // finish runs on a finishing activity.
        if (isFinishing()) {
            return;
        }
        switch (event.code) {
            case 401:
                // Closed for every 401 event before the error check, so the saving dialog does not
                // stay up when the update fails.
                LoadingDialog2.dismiss();
                if (event.handleError()) {
                    return;
                }
                int type = (Integer) event.extra;
                switch (type) {
                    // 4 matches the first argument passed to UpdateBaseInfoTask in
                    // onOptionsItemSelected; other types, such as 1 from the nickname screen, are
                    // ignored here.
                    case 4:
                        if (event.success) {
                            ToastUtils.showTextRes(this, R.string.modify_success);
                            finish();
                        } else {
                            ToastUtils.showTextRes(this, R.string.net_is_invalid_tip);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sign);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.sign, backListener);
        //初始化界面
        initView();
        // Only 401 events are delivered to onEvent; this registration is undone in onDestroy.
        EventBus.getInstance().register(this, new int[]{401});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        saveMenuItem = menu.add(Menu.NONE, R.id.done_menu_id, Menu.NONE, ResourceManager.getInstance().getString(R.string.save));
        // Save is left enabled here, so any length up to 60, including an empty signature, reaches
        // the check in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(saveMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        LoadingDialog2.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.done_menu_id:
                // There is no lower bound: a length of 0 or 60 is saved, while 61 shows the
                // too-long tip.
                if (signLength > 60) {
                    TipPopup.show(this, anchorView, R.string.sign_too_long);
                } else {
                    LoadingDialog2.show(this, R.string.saving, false);
                    new UpdateBaseInfoTask(4, "sign", contentEdit.getText().toString(), null).updateBaseInfo();
                }
                // Returns true for Save in both branches, so the base class does not handle the
                // item again.
                return true;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        signLength = StringUtils.getGbkLength(s.toString().trim());
        // Example: a trimmed signature measuring 12 shows "12/60".
        limitText.setText(signLength + "/" + 60);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
