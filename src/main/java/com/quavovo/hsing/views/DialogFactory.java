/*
 * Builds confirm dialogs with a centered message and a cancel button that only closes the dialog.
 * Each one gets a different positive action: starting a music purchase behind a loading indicator,
 * opening the join-VIP page in a web view, or opening the wallet. Each builder returns the dialog
 * without showing it, so the caller must call show. Context and the purchase arguments are final
 * so the anonymous listeners can capture them after the builder returns.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ListenHistoryManager;
import com.quavovo.hsing.utils.ResourceManager;

public class DialogFactory
{
    /**
     * message is a string resource id resolved through ResourceManager. type, songId, needValue
     * and needCount are passed unchanged to ListenHistoryManager.buyMusic, and only when the user
     * confirms.
     */
    public static ConfirmDialog buildConfirmDialog(final Context context, int message, final int type, final int songId, final int needValue, final int needCount)
    {
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setMessageGravity(Gravity.CENTER);
        confirmDialog.setMessage(ResourceManager.getInstance().getString(message));
        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener()
        {
            @Override
            public void onItemSelected(DialogHandle dialogWindow, int position)
            {
                dialogWindow.cancel();
            }
        });
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener()
        {
            @Override
            public void onItemSelected(DialogHandle dialogWindow, int position)
            {
                // The loading indicator is shown before buyMusic and is not dismissed here, so
                // whatever handles the purchase result has to close it. The dialog itself closes
                // right away.
                LoadingDialog2.showLoading(context, R.string.loading);
                ListenHistoryManager.getInstance().buyMusic(songId, type, needValue, needCount);
                dialogWindow.cancel();
            }
        });
        return confirmDialog;
    }

    public static ConfirmDialog buildVipDialog(final Context context)
    {
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setMessageGravity(Gravity.CENTER);
        confirmDialog.setMessage(ResourceManager.getInstance().getString(R.string.buy_ticket_not_enough));
        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener()
        {
            @Override
            public void onItemSelected(DialogHandle dialogWindow, int position)
            {
                dialogWindow.cancel();
            }
        });
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.join_vip), new ItemSelectListener()
        {
            @Override
            public void onItemSelected(DialogHandle dialogWindow, int position)
            {
                Intent intent = new Intent(context, BaseWebViewActivity.class);
                // The page address travels under the base_webview_url extra key, taken from
                // ApiConfig.JOIN_VIP_URL.
                intent.putExtra("base_webview_url", ApiConfig.JOIN_VIP_URL);
                context.startActivity(intent);
                dialogWindow.cancel();
            }
        });
        return confirmDialog;
    }

    public static ConfirmDialog buildCoinDialog(final Context context)
    {
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setMessageGravity(Gravity.CENTER);
        confirmDialog.setMessage(ResourceManager.getInstance().getString(R.string.buy_coin_not_enough));
        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener()
        {
            @Override
            public void onItemSelected(DialogHandle dialogWindow, int position)
            {
                dialogWindow.cancel();
            }
        });
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.go_to_pay), new ItemSelectListener()
        {
            @Override
            public void onItemSelected(DialogHandle dialogWindow, int position)
            {
                // The wallet is opened with the context captured when the dialog was built, and
                // then the dialog is cancelled.
                ActivityNavigator.openWallet(context);
                dialogWindow.cancel();
            }
        });
        return confirmDialog;
    }

}
