/*
 * Lets the user edit their nickname and save it through UpdateBaseInfoTask. The edit box is filled
 * with the current user's nick. Each text change recomputes nickLength from the trimmed text and
 * enables the Save item only when that length is above zero. Save checks the 4 to 16 range, then
 * shows a blocking loading dialog and starts the update. The result arrives later as bus event
 * 401, which closes the dialog, shows a toast and, on success, finishes the screen.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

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

public class EditNickActivity extends BasicActivity implements EventSubscriber, TextWatcher {

    /**
     * Length of the trimmed nickname as measured by StringUtils.getGbkLength; it stays 0 until the
     * first text change, because the initial setText runs before the listener is attached.
     */
    private int nickLength;
    private EditText nickEdit;
    private View anchorView;
    private MenuItem saveMenuItem;

    /**
     * Syncs the Save item's enabled state with nickLength; the null check covers text changes that
     * happen before onCreateOptionsMenu has created the item.
     */
    private void registerLogoutReceiver() {
        if (saveMenuItem == null) {
            return;
        }
        if (nickLength > 0) {
            saveMenuItem.setEnabled(true);
        } else {
            saveMenuItem.setEnabled(false);
        }
    }

    //初始化
    private void initView() {
        anchorView = findViewById(R.id.activity_edit_nick_anchor_view);

        //昵称设置
        nickEdit = (EditText) findViewById(R.id.activity_edit_nick_et);
        String nicks = UserInfoManager.getInstance().getCurrentUser().nick;
        nickEdit.setText(nicks);//将昵称显示
        nickEdit.setHint(ResourceManager.getInstance().getString(R.string.edit_nick_tip));
        // Puts the cursor at the end of the loaded nickname.
        nickEdit.setSelection(nicks.length());
        // Attached after setText, so loading the existing nickname does not count as a change and
        // Save stays disabled until the user edits.
        nickEdit.addTextChangedListener(this);
        setFocusedEditText(nickEdit);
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
                // The loading dialog shown by Save is closed for every 401 event before the error
                // check, so it does not stay up when the update fails.
                LoadingDialog2.dismiss();
                if (event.handleError()) {
                    return;
                }
                int type = (Integer) event.extra;
                switch (type) {
                    // 1 is the value passed as the first UpdateBaseInfoTask argument in
                    // onOptionsItemSelected; other types, such as 4 from the signature screen, are
                    // ignored here.
                    case 1:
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
        setContentView(R.layout.activity_edit_nick);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.nick, backListener);

        initView();
        // Only 401 events are delivered to onEvent; this registration is undone in onDestroy.
        EventBus.getInstance().register(this, new int[]{401});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        saveMenuItem = menu.add(Menu.NONE, R.id.done_menu_id, Menu.NONE, ResourceManager.getInstance().getString(R.string.save));
        MenuItemCompat.setShowAsAction(saveMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        saveMenuItem.setEnabled(false);	//  进入后，默认是不可以点击状态的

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
            case android.R.id.home://返回键
                finish();
                break;

            case R.id.done_menu_id:  //done按键
                // Example: a trimmed length of 3 shows the too-short tip, 17 shows the too-long
                // tip, and 4 through 16 send the update.
                if (nickLength > 16) {
                    TipPopup.show(this, anchorView, R.string.nick_too_long);
                } else if (nickLength < 4) {
                    TipPopup.show(this, anchorView, R.string.nick_too_short);
                } else {
                    LoadingDialog2.show(this, R.string.saving, false);
                    // The text is sent as typed, while the length checks above used the trimmed
                    // text.
                    new UpdateBaseInfoTask(1, "nick", nickEdit.getText().toString(), null).updateBaseInfo();
                }
                // Returns true for Save in every branch, so the base class does not handle the
                // item again.
                return true;

            default:
                break;

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        nickLength = StringUtils.getGbkLength(s.toString().trim());
        registerLogoutReceiver();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
