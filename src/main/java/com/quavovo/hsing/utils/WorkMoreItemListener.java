/*
 * Reacts to a choice in the work action menu that WorkMoreMenu builds. It first closes the menu,
 * then opens a confirm dialog for making the work public or deleting it, or opens the description
 * editor. The public action and the editor read WorkMoreMenu.currentItem, which showMenu set. The
 * delete check uses the item given to this listener, and the delete task takes
 * WorkMoreMenu.currentPosition.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.request.ModifySongTask;
import com.quavovo.hsing.utils.http.DialogHelper;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;

final class WorkMoreItemListener implements AdapterView.OnItemClickListener {
    /**
     * Kept for the dialogs and for DeleteConfirmListener, which reads both fields through its
     * owner.
     */
    final Activity activity;
    final SongFriendsCircleItem item;

    WorkMoreItemListener(Activity activity, SongFriendsCircleItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The menu is closed before any follow-up dialog, so the two are never shown together.
        if (WorkMoreMenu.currentDialog != null && WorkMoreMenu.currentDialog.isShowing()) {
            WorkMoreMenu.currentDialog.dismiss();
        }
        // Any id without a case here ends after the dismissal above.
        switch ((int) id) {
            case R.id.dialog_set_public_work: {
                ConfirmDialog dialog = DialogHelper.createDialog(activity, R.string.work_more_set_public_dialog_title,
                        R.string.work_more_set_public_dialog_tip);
                dialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialog, int position) {
                        dialog.cancel();
                    }
                });
                dialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialog, int position) {
                        // ModifySongTask is given 2 and no text here, whereas the description save
                        // passes 1 and the new text.
                        new ModifySongTask(2, null, WorkMoreMenu.currentItem).modifySong();
                    }
                });
                dialog.show();
            }
            break;
            case R.id.dialog_modify_desc: {
                WorkMoreMenu.openEditDescription(activity, WorkMoreMenu.currentItem.mDesc, WorkMoreMenu.currentItem);
            }
            break;
            case R.id.dialog_delete: {
                ConfirmDialog dialog = DialogHelper.createDialog(activity, R.string.confirm_delete, R.string.you_will_lost_praise_and_comment);
                dialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialog, int position) {
                        dialog.cancel();
                    }
                });
                // The positive action is a separate listener that reaches this listener's activity
                // and item through its owner field.
                dialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new DeleteConfirmListener(this));
                dialog.show();
            }
            break;
        }
    }
}
