/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): base of the login and
 * registration screens. The host activity is the listener; the base passes the login result to it
 * and gives the screens a title, a back button, a loading dialog and a message dialog.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;

public class ZaloWebLoginBaseFragment extends Fragment {

    public interface ZaloWebLoginBaseFragmentListener {
        /** errorCode 0 on success; oauthCode is the code to exchange for a token. */
        void onLoginCompleted(int errorCode, long userId, String oauthCode, int zprotect, String displayName,
                              boolean isRegister);

        void showConfirmDialog(Activity activity, WebLoginActivity.OnDialogClickListener listener, String title,
                               String message, String note, String cancelText, String okText);
    }

    protected ZaloWebLoginBaseFragmentListener listener;
    private ProgressDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ZaloWebLoginBaseFragmentListener) {
            listener = (ZaloWebLoginBaseFragmentListener) context;
        } else {
            Log.e(context.getClass().getSimpleName() + " must implement "
                    + ZaloWebLoginBaseFragmentListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hideLoading();
        listener = null;
    }

    protected void onLoginCompleted(int errorCode, long userId, String oauthCode, int zprotect, String displayName,
                                    boolean isRegister) {
        if (listener != null) {
            listener.onLoginCompleted(errorCode, userId, oauthCode, zprotect, displayName, isRegister);
        }
    }

    protected void setTitle(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    protected void showBackButton() {
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                return;
            }
        }
        if (activity != null && activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void showLoading() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void showMessageDialog(String title, String message) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Touching the view of that id name in root hides the soft keyboard. */
    protected void setTouchHide(View root, String idName) {
        int id = Utils.getResourceId(getContext(), idName, "id");
        View view = id == 0 || root == null ? null : root.findViewById(id);
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideSoftKeyboard(getActivity());
                return false;
            }
        });
    }
}
