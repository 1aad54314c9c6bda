/*
 * Lets the user choose how others may enter: type 1 for anyone, type 2 for a four-digit code. The
 * start state comes from setArguments (keys extra_permi_type and extra_password) and is applied to
 * the two rows in bindViews once the view exists. Choosing anyone, or confirming a newly generated
 * code in its dialog, leads back through onBackPressed. The host can then read the outcome through
 * getPermissionType and getPassword.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class EnterPermissionFragment extends Fragment implements View.OnClickListener {

    private View anyoneLayout, passwordLayout;
    private ImageView anyoneIcon, passwordIcon;
    private TextView permissionText;
    /**
     * permissionType starts at 0 and changes only when a row is clicked, so it stays 0 if the user
     * leaves without clicking; pendingPermissionType only decides which row looks selected at
     * start.
     */
    private int permissionType, pendingPermissionType = 1;
    /**
     * Empty until set from the arguments or by confirming a generated code.
     */
    private String password = "";

    /**
     * Both rows reuse the ids permission_tv and permission_iv, so each child is looked up inside
     * its own row rather than from the root view.
     */
    private void bindViews() {
        anyoneLayout = getView().findViewById(R.id.anyone_layout);
        passwordLayout = getView().findViewById(R.id.password_layout);
        View anyoneView = anyoneLayout.findViewById(R.id.permission_tv);
        anyoneLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        ((TextView)anyoneView).setText(ResourceManager.getInstance().getString(R.string.anyone));
        anyoneIcon = (ImageView) anyoneLayout.findViewById(R.id.permission_iv);
        permissionText = (TextView) passwordLayout.findViewById(R.id.permission_tv);
        permissionText.setText(ResourceManager.getInstance().getString(R.string.enter_by_passward));
        passwordIcon = (ImageView) passwordLayout.findViewById(R.id.permission_iv);
        // Type 1 selects the anyone icon; type 2 selects the code icon and shows the stored code;
        // any other value leaves both unselected.
        if(pendingPermissionType == 1) {
            anyoneIcon.setSelected(true);
        } else if(pendingPermissionType == 2) {
            permissionText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.enter_by_passward_s), password));
            passwordIcon.setSelected(true);
        }
    }

    /**
     * The dialog cannot be closed by back or by an outside touch, so its button is the only way
     * out; the new code replaces password only when that button is pressed.
     */
    private void showPasswordDialog(final String pwd) {
        ConfirmDialog passwordDialog = new ConfirmDialog(getActivity());
        passwordDialog.setMessageGravity(Gravity.CENTER);
        passwordDialog.setMessage(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.create_kroom_pwd_tip_s), pwd));
        passwordDialog.setSingleButton();
        passwordDialog.setCancelable(false);
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                // 自己点击后需要dismiss对话框
                dialog.cancel();
                password = pwd;
                permissionText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.enter_by_passward_s), password));
                // Leaves the screen once the code has been stored and shown.
                getActivity().onBackPressed();
            }
        });
        passwordDialog.show();
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns 1 or 2 after a row click in this fragment, and 0 if none happened.
     */
    public int getPermissionType() {
        return permissionType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.anyone_layout:
                // Acts only when switching; password keeps its earlier value, so the two modes are
                // told apart by permissionType alone.
                if(!anyoneIcon.isSelected()) {
                    permissionText.setText(ResourceManager.getInstance().getString(R.string.enter_by_passward));
                    passwordIcon.setSelected(false);
                    anyoneIcon.setSelected(true);
                    permissionType = 1;
                    getActivity().onBackPressed();
                }
                break;
            case R.id.password_layout:
                // The code icon is selected and type 2 is set before the dialog is confirmed; the
                // code is four random digits from 0 to 9, such as "4051".
                if(!passwordIcon.isSelected()) {
                    anyoneIcon.setSelected(false);
                    passwordIcon.setSelected(true);
                    permissionType = 2;

                    Random random = new SecureRandom();
                    StringBuffer genBuffer = new StringBuffer();
                    for (int i = 0; i < 4; i++) {
                        genBuffer.append(random.nextInt(10));
                    }

                    showPasswordDialog(genBuffer.toString());
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_permission, container, false);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if(args != null) {
            pendingPermissionType = args.getInt("extra_permi_type", 1);
            password = args.getString("extra_password", "");
        }
    }
}
