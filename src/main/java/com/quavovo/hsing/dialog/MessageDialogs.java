/*
 * Builds a confirmation dialog with no title that shows a centered message and one acknowledge
 * button. The static factory uses the given activity, or the top activity when none is passed. It
 * returns null when neither exists and never calls show on the dialog it returns.
 */
package com.quavovo.hsing.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;

public class MessageDialogs extends ConfirmDialog {

    public MessageDialogs(Context context) {
        super(context);
    }

    public static MessageDialogs showMessage(Activity activity, String message) {
        //注解6 设置上下文
        Activity topActivity;
        if(activity == null) {
            topActivity = ActivityNavigator.getTopActivity();
        }else{
            topActivity=activity;
        }
        //注解7 没有上下文就退出吧
        if(topActivity == null)
            return null;

        MessageDialogs dialogs = new MessageDialogs(topActivity);
        dialogs.hideTitle();
        dialogs.setMessageGravity(Gravity.CENTER);
        dialogs.setMessage(message);
        // The button's only action is to close the dialog, so the caller gets no result back from
        // the button press.
        dialogs.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                dialog.dismiss();
            }
        });
        return dialogs;
    }


}
