/*
 * Drives a room-creation form: the user picks a cover photo, types a name and chooses whether
 * entry is open or needs a generated four-digit code, then confirms to ask KRoomManager to create
 * the room. The picked photo does not come back from PhotoPicker2 directly but arrives later as
 * EventBus event 108. The create result arrives through the onRoomCreated listener callback. Both
 * registrations are made in onActivityCreated and undone in onDestroy. The confirm button is
 * enabled only while the trimmed name is non-empty and the cover file exists, and this is checked
 * both when the text changes and when a photo arrives.
 */
package com.quavovo.hsing.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LengthLimitWatcher;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as the click handler for its own rows, as a KRoomManager room listener and as an EventBus
 * subscriber; all three roles share the fields below.
 */
public class EditKRoomFragment extends KRoomCallbackFragment implements View.OnClickListener,
        KRoomManager.RoomListener, EventBus.EventSubscriber {

    /**
     * Entry code sent to createRoom: null while the open option is chosen (also its start value),
     * or the four-digit string made when the code option is chosen.
     */
    private String password;
    private RelativeLayout coverLayout, anyoneLayout, passwordLayout;
    private RadioButton anyoneRadio, passwordRadio;
    private TextView passwordText, changePhotoText, confirmView;
    private ImageView coverImage;
    private EditText nameEdit;
    /**
     * Set only by event 108; it may be null or point to a missing file, which keeps the confirm
     * button disabled.
     */
    private File coverFile;
    /**
     * Holds the most recently built code dialog so dismissDialog, and through it onDestroy, can
     * close it.
     */
    private ConfirmDialog passwordDialog;

    /**
     * Must run after bindViews, since it uses the view fields that bindViews assigns and would
     * otherwise throw a NullPointerException.
     */
    private void setupListeners() {
        coverLayout.setOnClickListener(this);
        anyoneLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        boolean special = ApiConfig.isSpecialChannel();
        // Limits the name to 20 via LengthLimitWatcher. The third argument is the negation of
        // ApiConfig.isSpecialChannel().
        nameEdit.addTextChangedListener(new LengthLimitWatcher(nameEdit, 20, !special) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank input counts as empty after trim, so a name of only spaces keeps confirm
                // disabled; a name like "Room" enables it only once a cover file exists on disk.
                if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                    confirmView.setEnabled(false);
                } else {
                    if (coverFile != null && coverFile.exists()) {
                        confirmView.setEnabled(true);
                    } else {
                        confirmView.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Reads from getView(), so it needs the view returned by onCreateView; label texts are set in
     * code from ResourceManager rather than taken from the layout.
     */
    private void bindViews() {
        ((TextView)getView().findViewById(R.id.tv_add_kroom_cover)).setText(ResourceManager.getInstance().getString(R.string.add_kroom_cover));
        ((TextView)getView().findViewById(R.id.tv_kroom_name)).setText(ResourceManager.getInstance().getString(R.string.kroom_name));
        ((TextView)getView().findViewById(R.id.tv_who_can_enter_kroom)).setText(ResourceManager.getInstance().getString(R.string.who_can_enter_kroom));
        ((TextView)getView().findViewById(R.id.tv_anyone)).setText(ResourceManager.getInstance().getString(R.string.anyone));
        ((TextView)getView().findViewById(R.id.tv_follow_setting_can_change_anytime)).setText(ResourceManager.getInstance().getString(R.string.follow_setting_can_change_anytime));
        ((TextView)getView().findViewById(R.id.edit_kroom_confirm_tv)).setText(ResourceManager.getInstance().getString(R.string.confirm_create_kroom));

        coverLayout = (RelativeLayout) getView().findViewById(R.id.edit_kroom_add_cover);
        anyoneLayout = (RelativeLayout) getView().findViewById(R.id.edit_kroom_anyone_rlayout);
        passwordLayout = (RelativeLayout) getView().findViewById(R.id.edit_kroom_pwd_rlayout);
        coverImage = (ImageView) getView().findViewById(R.id.edit_kroom_cover_iv);
        changePhotoText = (TextView) getView().findViewById(R.id.change_photo_tv);
        changePhotoText.setText(ResourceManager.getInstance().getString(R.string.change_photo));
        anyoneRadio = (RadioButton) getView().findViewById(R.id.edit_kroom_anyone_rb);
        passwordRadio = (RadioButton) getView().findViewById(R.id.edit_kroom_pwd_rb);
        nameEdit = (EditText) getView().findViewById(R.id.edit_kroom_name_et);
        nameEdit.setHint(ResourceManager.getInstance().getString(R.string.no_over_ten_word));
        confirmView = (TextView) getView().findViewById(R.id.edit_kroom_confirm_tv);
        passwordText = (TextView) getView().findViewById(R.id.edit_kroom_pwd_tv);
        passwordText.setText(ResourceManager.getInstance().getString(R.string.enter_by_passward));
    }

    /**
     * Builds a one-button dialog whose message is the create_kroom_pwd_tip_s template formatted
     * with the code, and stores it in passwordDialog before returning it.
     */
    private ConfirmDialog createPasswordDialog(String pwd) {
        passwordDialog = new ConfirmDialog(getActivity());
        passwordDialog.setMessageGravity(Gravity.CENTER);
        passwordDialog.setMessage(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.create_kroom_pwd_tip_s), pwd));
        passwordDialog.setSingleButton();
        passwordDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                // 自己点击后需要dismiss对话框
                dialog.cancel();
            }
        });
        return passwordDialog;
    }

    /**
     * Does nothing when no code dialog has been built yet.
     */
    public void dismissDialog() {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    /**
     * Each call builds a fresh dialog and replaces the stored one, so the isShowing check is made
     * on the new instance.
     */
    public void showPasswordDialog(String pwd) {
        passwordDialog = createPasswordDialog(pwd);
        if (!passwordDialog.isShowing()) {
            passwordDialog.show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here so onRoomCreated receives the result of the createRoom call made on
        // confirm; removed again in onDestroy.
        KRoomManager.getInstance().addListener(this);
        // Only event 108 is subscribed. It carries the picked cover file in its data field.
        EventBus.getInstance().register(this, new int[]{108});

        // Views must be bound before listeners are attached to them.
        bindViews();
        setupListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_kroom_add_cover:
                // Nothing is returned here; the chosen image comes back later as event 108,
                // handled in onEvent.
                PhotoPicker2.pickPhoto(getActivity(), "room_cover.jpg");
                break;
            case R.id.edit_kroom_anyone_rlayout:
                // Acts only when switching away from the code option: clearing password means
                // createRoom is called without a code, and the row label returns to its plain
                // text.
                if (!anyoneRadio.isChecked()) {
                    anyoneRadio.setChecked(true);
                    passwordRadio.setChecked(false);
                    password = null;
                    passwordText.setText(ResourceManager.getInstance().getString(R.string.enter_by_passward));
                }
                break;
            case R.id.edit_kroom_pwd_rlayout:
                if (!passwordRadio.isChecked()) {
                    anyoneRadio.setChecked(false);
                    passwordRadio.setChecked(true);

                    // Four draws of nextInt(10) give one digit from 0 to 9 each, for 10,000
                    // possible codes; draws of 0, 7, 3, 9 give "0739", and the leading zero is
                    // kept because the digits are appended as text.
                    Random random = new SecureRandom();
                    StringBuffer genBuffer = new StringBuffer();
                    for (int i = 0; i < 4; i++) {
                        genBuffer.append(random.nextInt(10));
                    }
                    password = genBuffer.toString();

                    // The user sees the code both in the dialog and in the row label formatted
                    // with enter_by_passward_s.
                    showPasswordDialog(password);
                    passwordText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.enter_by_passward_s), password));
                }
                break;
            case R.id.edit_kroom_confirm_tv:
                // The name is trimmed to match the enabling check; password may be null, and
                // coverFile is whatever event 108 last delivered.
                String name = nameEdit.getText().toString().trim();
                KRoomManager.getInstance().createRoom(name, password, coverFile, false);
                // The loading dialog stays up until onRoomCreated or onDestroy dismisses it.
                LoadingDialog2.show(getActivity(), ResourceManager.getInstance().getString(R.string.creating_ktv_room), false);
                break;
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a LayoutInflater built from the application instance instead of the passed
        // inflater; attachToRoot is false because the fragment manager adds the view.
        return LayoutInflater.from(HSingApplication.getInstance())
                .inflate(R.layout.fragment_edit_kroom, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog in case the fragment goes away before the create result
        // arrives, then drops both registrations and the code dialog.
        LoadingDialog2.dismiss();
        KRoomManager.getInstance().removeListener(this);
        EventBus.getInstance().unregister(this);
        dismissDialog();
        KRoomManager.getInstance().removeListener(this);
    }

    @Override
    public void onRoomCreated(boolean succ, String message, KRoom room) {
        // The loading dialog is closed first, for both outcomes.
        LoadingDialog2.dismiss();
        if (succ) {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.create_kroom_success);
            // The activity is finished before event 6601 is posted. The event carries the room and
            // a bundle with the share flag set to true, where KRoomHandler reads them.
            getActivity().finish();

            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_kroom_info", room);
            bundle.putBoolean("extra_kroom_share", true);
            EventBus.EventMessage msg = new EventBus.EventMessage(6601);
            msg.payloadH = room;
            msg.payloadI = bundle;
            EventBus.getInstance().post(msg);
        } else {
            // A null or empty message from the manager falls back to the generic deal_error text.
            String defaultHint = ResourceManager.getInstance().getString(R.string.deal_error);
            String tip = TextUtils.isEmpty(message) ? defaultHint : message;
            ToastUtils.showText(HSingApplication.getInstance(), tip);
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // Events can arrive after the activity is finishing or the fragment is detached; returning
        // early keeps the handler from touching views in that state.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }

        switch (message.code) {
            case 108:
                // The event data is cast to File; a null or missing file disables confirm and
                // hides the change-photo hint.
                coverFile = (File) message.data;
                if (coverFile == null || !coverFile.exists()) {
                    confirmView.setEnabled(false);
                    changePhotoText.setVisibility(View.GONE);
                } else {
                    // With a file present, the cover is decoded and shown, and confirm follows the
                    // same non-blank name rule as the text watcher.
                    Bitmap bitmap = BitmapUtils.decodeFile(coverFile);
                    coverImage.setImageBitmap(bitmap);
                    changePhotoText.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                        confirmView.setEnabled(false);
                    } else {
                        confirmView.setEnabled(true);
                    }
                }
                break;
        }
    }
}
