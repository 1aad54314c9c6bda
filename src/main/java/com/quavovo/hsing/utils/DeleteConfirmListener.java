/*
 * Handles the confirm button of the delete dialog. When the owning menu's work has a non-zero
 * SongId, it shows a deleting progress dialog and starts DeleteSongTask with that id and the list
 * position WorkMoreMenu stored when the menu opened.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.request.DeleteSongTask;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;

class DeleteConfirmListener implements ItemSelectListener {
    final WorkMoreItemListener owner;

    DeleteConfirmListener(WorkMoreItemListener owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(DialogHandle dialog, int position) {
        WorkMoreItemListener listener = owner;
        if (listener.item.mSong.SongId != 0) {
            LoadingDialog2.show(listener.activity, R.string.deleting, false);
            new DeleteSongTask(owner.item.mSong.SongId, WorkMoreMenu.currentPosition).deleteSong();
        }
    }
}
