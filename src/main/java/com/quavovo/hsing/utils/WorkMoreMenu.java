/*
 * Shows the action menu for one work and keeps the shown dialog, its work and its list position in
 * static fields. showMenu fills those fields before building the dialog, because
 * WorkMoreItemListener, DeleteConfirmListener and DescriptionSaveListener read them later, when
 * the user acts. dismissMenu closes the dialog and clears the dialog and the work, but keeps the
 * position.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.content.Intent;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.EditActivity;
import com.quavovo.hsing.model.EditParam;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.request.ModifySongTask;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;

import java.util.ArrayList;
import java.util.List;

public class WorkMoreMenu {
    /**
     * Only one menu is tracked; a second showMenu overwrites these fields without dismissing the
     * first dialog.
     */
    static BaseDialog2 currentDialog;
    static SongFriendsCircleItem currentItem;
    static int currentPosition;

    /**
     * Does nothing when no dialog is tracked, so repeated calls do nothing after the first.
     */
    public static void dismissMenu() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
            currentItem = null;
        }
    }

    public static void showMenu(Activity activity,
                                SongFriendsCircleItem item,
                                boolean allowPublic,
                                boolean allowDelete,
                                int requestCode,
                                int position) {
        // The work and position are stored before the dialog exists, so every listener created
        // below already sees them.
        currentItem = item;
        currentPosition = position;
        List<ActionMenu.ActionMenuItem> menuItems = buildMenuItems(allowPublic, allowDelete);
        WorkMoreItemListener listener = new WorkMoreItemListener(activity, item);
        BaseDialog2 dialog = ActionMenu.create(activity, menuItems, listener);
        currentDialog = dialog;
        dialog.show();
    }

    /**
     * Builds the entries in display order: the optional public entry, description, the optional
     * delete entry, then cancel. For example, with both flags false only description and cancel
     * appear.
     */
    private static List<ActionMenu.ActionMenuItem> buildMenuItems(boolean allowPublic, boolean allowDelete) {
        List<ActionMenu.ActionMenuItem> menuItems = new ArrayList<>();
        if (allowPublic) {
            menuItems.add(new ActionMenu.ActionMenuItem(R.string.work_more_set_public, false,
                    0, R.id.dialog_set_public_work));
        }
        menuItems.add(new ActionMenu.ActionMenuItem(R.string.work_more_modify_description, false,
                0, R.id.dialog_modify_desc));
        if (allowDelete) {
            menuItems.add(new ActionMenu.ActionMenuItem(R.string.delete, false, 1, R.id.dialog_delete));
        }
        menuItems.add(new ActionMenu.ActionMenuItem(R.string.cancel, false, -1, R.id.dialog_cancel));
        return menuItems;
    }

    /**
     * Opens EditActivity with the current text, a length limit of 1 to 400 bytes and 8 minimum
     * lines; saving is handled by DescriptionSaveListener.
     */
    public static void openEditDescription(Activity activity, String description, SongFriendsCircleItem item) {
        Intent intent = new Intent(activity, EditActivity.class);
        EditParam param = new EditParam();
        param.mContent = description;
        param.mHint = "";
        param.mMaxByteLength = 400;
        param.mMinByteLength = 1;
        param.mTitle = ResourceManager.getInstance().getString(R.string.work_more_modify_description);
        param.mMinLines = 8;
        param.mOnSaveListener = new DescriptionSaveListener();
        param.mEventId = 220;
        intent.putExtra("edit_param", param);

        ActivityNavigator.startActivitySafely(activity, intent);
    }

    /**
     * Reads currentItem when the save happens rather than when the editor opened, so it acts on
     * whichever work showMenu stored last.
     */
    private static class DescriptionSaveListener extends EditActivity.SaveCallback {
        @Override
        public void onSave(String text) {
            new ModifySongTask(1, text, currentItem).modifySong();
        }
    }

}
