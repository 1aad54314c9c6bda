/*
 * Shows a menu with two gender items, and compares each item's position (0 or 1) directly with the
 * caller's gender code. Picking any item first dismisses the dialog. A different choice then shows
 * a saving spinner and starts an UpdateBaseInfoTask for the "sex" field, with the position as the
 * new value. The dialog is kept in one static field, shared by all calls, and dismissGenderDialog
 * and closeGenderDialog act on it.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.cwj.hsing.R;
import com.quavovo.hsing.request.UpdateBaseInfoTask;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.LoadingDialog2;

import java.util.ArrayList;
import java.util.List;

public class GenderDialogHelper {

    /**
     * Holds only the most recently created dialog; each showGenderDialog call replaces it.
     */
    private static BaseDialog2 genderDialog;
    /**
     * 显示性别选择 Dialog
     *
     * @param context 上下文，用于创建对话框
     * @param gender  当前用户性别，0表示男，1表示女，如果与选择性别一致则不更新
     */
    public static void showGenderDialog(Context context, Integer gender) {
        // 构建性别选项列表
        List<ActionMenu.ActionMenuItem> genderOptions = new ArrayList<>();
        genderOptions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.boy), true, R.drawable.login_ic_man));
        genderOptions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.girl), true, R.drawable.login_ic_woman));


        // 创建对话框
        genderDialog = ActionMenu.createMenuDialog(context, genderOptions, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 关闭当前对话框
                dismissGenderDialog();
                // The Integer gender is unboxed here, so it must not be null. Equal values, such
                // as gender 1 and the second item, return without any update.
                if (gender == position) {
                    // 性别未改变，无需操作
                    return;
                }

                // 根据选择的项更新性别
                LoadingDialog2.showLoading(context, ResourceManager.getInstance().getString(R.string.saving), false);
                new UpdateBaseInfoTask(2, "sex", position,null).updateBaseInfo();
            }
        });
        genderDialog.show();
    }


    public static void closeGenderDialog()
    {
        dismissGenderDialog();
        // Clearing the field after dismissing makes later dismiss calls do nothing until a new
        // dialog is shown.
        genderDialog=null;
    }
    public static void dismissGenderDialog()
    {
        if(genderDialog != null)
            genderDialog.dismiss();
    }
}
