/*
 * Lists the users under one restriction, fetched from KRoomJNI on every show, and lifts it one row
 * at a time. A row click asks KRoomJNI.setRole for the plain role. When that call returns true,
 * toggle() turns on waiting, which shows the progress view and blocks further row clicks; the next
 * toggle() turns it off and fetches the list again. show, toggle, reload and the click handler
 * share the waiting flag, the users list and the adapter, and updateState sets both indicator
 * views from them.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.ResourceManager;

import JNI.pack.KRoomJNI;

import java.util.ArrayList;
import java.util.List;

/**
 * Room admin list of the users under a restriction: mode 0 the locked users, mode 1 the users
 * banned from posting. Each row lifts the restriction (role back to 10, a plain user); while the
 * room answers, the dialog waits, and toggle() ends or starts that waiting state.
 */
public class MicSettingsDialog extends BaseDialog implements View.OnClickListener {

    /** The role a lifted restriction returns the user to. */
    private static final int ROLE_NORMAL = 10;

    /**
     * Fixed at construction: 0 picks the lock list, title and row label, and any other value picks
     * the ban list.
     */
    private final int mode;
    private final List<KRoomUserInfo> users = new ArrayList<KRoomUserInfo>();
    private final UserAdapter adapter = new UserAdapter();
    private View progressView;
    private View emptyView;
    /**
     * True from a successful setRole until the next toggle(); cleared on every show.
     */
    private boolean waiting;

    public MicSettingsDialog(Activity activity, int mode, KRoomDialogManager manager) {
        // manager: the room's dialog manager, which opens and closes this dialog.
        super(activity, R.style.dialog);
        this.mode = mode;
        View contentView = View.inflate(activity, R.layout.dialog_mic_settings, null);
        ((TextView) contentView.findViewById(R.id.mic_settings_title_tv)).setText(
                ResourceManager.getInstance().getString(mode == 0 ? R.string.lock : R.string.ban_to_post));
        // Only updateState switches these two views.
        progressView = contentView.findViewById(R.id.mic_settings_progress);
        emptyView = contentView.findViewById(R.id.mic_settings_empty_tv);
        ((ListView) contentView.findViewById(R.id.mic_settings_lv)).setAdapter(adapter);
        Button closeButton = (Button) contentView.findViewById(R.id.mic_settings_close_btn);
        closeButton.setOnClickListener(this);
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // Clearing waiting before reload means a dialog closed while waiting opens again with a
        // fresh list and no spinner.
        waiting = false;
        reload();
        super.show();
    }

    /** Starts waiting for the room to answer, or, when waiting, ends it and reloads the list. */
    public void toggle() {
        // Example: after a setRole, waiting goes from false to true, the list is kept and the
        // spinner shows. The next call sets it back to false, fetches the list again and hides the
        // spinner.
        waiting = !waiting;
        if (!waiting) {
            reload();
        }
        updateState();
    }

    private void reload() {
        users.clear();
        // If KRoomJNI returns null, users stays empty and the empty view shows.
        List<KRoomUserInfo> list = mode == 0 ? KRoomJNI.fetchLockList() : KRoomJNI.fetchBlackList();
        if (list != null) {
            users.addAll(list);
        }
        adapter.notifyDataSetChanged();
        updateState();
    }

    private void updateState() {
        progressView.setVisibility(waiting ? View.VISIBLE : View.GONE);
        // The empty view shows only when not waiting and the list is empty, so the spinner and the
        // empty text never show together.
        emptyView.setVisibility(!waiting && users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mic_settings_close_btn) {
            dismiss();
            return;
        }
        // Any other click comes from a list row, whose tag is set to that row's user in getView.
        KRoomUserInfo user = (KRoomUserInfo) v.getTag();
        // A row click does nothing while waiting, and toggle runs only when setRole returns true,
        // so a refused change leaves the list as it is.
        if (user != null && !waiting && KRoomJNI.setRole(user.getUid(), ROLE_NORMAL)) {
            toggle();
        }
    }

    private class UserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public KRoomUserInfo getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, and every reload rebuilds the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled and only a new row is inflated. Text, tag and listener are set
            // again on every call, so a reused row never keeps an earlier user.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.action_menu_item, null);
            }
            KRoomUserInfo user = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.action_menu_item_text);
            textView.setText(user.getNick() + "  \u00b7  " + ResourceManager.getInstance().getString(
                    mode == 0 ? R.string.cancel_lock : R.string.cancel_ban_to_post));
            convertView.setTag(user);
            convertView.setOnClickListener(MicSettingsDialog.this);
            return convertView;
        }
    }
}
