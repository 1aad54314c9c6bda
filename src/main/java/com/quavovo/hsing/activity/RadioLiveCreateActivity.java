/*
 * Drives a screen with two modes, chosen by the "extra_type" intent value: mode 0 creates a radio
 * room from a cover image and a name, and mode 1 prepares a broadcast by collecting a topic, a tag
 * and an optional new cover for the room given in "extra_rid". Results arrive asynchronously
 * through the KRoomManager listener callbacks and through EventBus codes 108 (a picked cover) and
 * 6901 (the tag list). Both are registered in onCreate and released in onDestroy. Each request
 * shows loadingDialog, and the matching callback hides it again. Finished outcomes are handed on
 * by posting EventBus code 6601 (open a room) or 6902 (topic and tag), and the activity then
 * finishes.
 */
package com.quavovo.hsing.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.RadioLiveTagDialog;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.RadioLiveTag;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.views.LengthLimitWatcher;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class RadioLiveCreateActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber,
        KRoomManager.RoomListener {


    private TextView createTv;
    private TextView selectTagTv;
    private EditText nameEt;
    private TextView limitTv;
    private View contentLayout;
    private View bottomLayout;
    private View ruleLayout;
    private TextView ruleTv;
    private View hasRoomLayout;
    private ImageView hasRoomCoverIv;
    private TextView hasRoomEnterTv;

    private int type; // 0:创建电台 1:开播
    /**
     * Room to update in mode 1. In mode 0 it is filled from the user's first created radio room,
     * and 0 means none, which enterMyRoom treats as nothing to enter.
     */
    private int roomId;
    private File coverFile;
    /**
     * Set only in mode 1 when a new cover is picked. It decides whether the create click uploads
     * the cover before returning the result.
     */
    private boolean coverChanged;
    private RadioLiveTagDialog tagDialog;
    /**
     * Cached after the first successful 6901 event, so later taps on the tag row open the dialog
     * without a new request.
     */
    private ArrayList<RadioLiveTag> tagList;
    private RadioLiveTag selectedTag;
    private LoadingDialogView loadingDialog;
    /**
     * Name length limit in counter units: 10 in mode 0 and 140 in mode 1. The text watcher itself
     * is given twice this value.
     */
    private int maxLength;
    private LinearLayout tipLayout;
    private RelativeLayout closeLayout;
    private ImageView coverIv;
    private TextView coverTv;

    /**
     * This empty callback and the other empty RoomListener callbacks are required by the
     * interface; this screen takes no action on them.
     */
    @Override
    public void onStatusChanged(boolean success, int radioId) {
    }

    @Override
    public void onRoomsSearched(boolean success, int radioId, ArrayList<KRoom> rooms) {
    }

    @Override
    public void onHotRoomsLoaded(boolean success, ArrayList<KRoom> rooms, int radioId) {
    }

    @Override
    public void onSongsLoaded(boolean success, ArrayList<Song> songs, int radioId, int type) {
    }

    @Override
    public void onRoomGroupsLoaded(boolean success, ArrayList<KRoom> ktvCreated, ArrayList<KRoom> ktvManaged, ArrayList<KRoom> radioCreated, ArrayList<KRoom> radioManaged) {
        // Hides the loading shown by checkMyRoom. Only the first entry of radioCreated is read. On
        // failure or an empty list the create form stays as it is.
        this.loadingDialog.hide();
        if (success && radioCreated != null && !radioCreated.isEmpty()) {
            KRoom radioRoom = radioCreated.get(0);
            if (radioRoom != null) {
                // Keeps the id so the enter button can open this room, then swaps the form for the
                // panel shown when the user already has a room.
                this.roomId = radioRoom.getRid();
                this.hasRoomLayout.setVisibility(View.VISIBLE);
                this.contentLayout.setVisibility(View.GONE);
                this.tipLayout.setVisibility(View.GONE);
                this.createTv.setVisibility(View.GONE);
                this.ruleLayout.setVisibility(View.GONE);

            }
        }

    }

    /**
     * Callback for the createRoom call made in createRadioRoom. On success the new room goes out
     * under code 6601, both as obj and inside the bundle with sharing off, and the cover is kept
     * for the next visit before closing. On failure the server message is shown, with the generic
     * error text used when that message is empty or null.
     */
    @Override
    public void onRoomCreated(boolean success, String errorMessage, KRoom room) {
        this.loadingDialog.hide();
        if (success) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_kroom_info", room);
            bundle.putBoolean("extra_kroom_share", false);
            EventBus.EventMessage messageType = new EventBus.EventMessage(6601);
            messageType.obj = room;
            messageType.payloadI = bundle;
            EventBus.getInstance().post(messageType);
            copyCoverFile();
            this.finish();
        } else {
            String message = ResourceManager.getInstance().getString(R.string.deal_error);
            if (!TextUtils.isEmpty(errorMessage)) {
                message = errorMessage;
            }

            ToastUtils.show(HSingApplication.getInstance(), message);
        }

    }

    // Keeps a per-user copy of the chosen cover next to the original file
    private void copyCoverFile() {
        File file = this.coverFile;
        if (file != null) {
            // initView looks for this same name in the image directory to restore the last cover,
            // so the name pattern here and there must stay the same.
            File dstFile = new File(file.getParent(), "crop_radio_live_" + HSingApplication.getInstance().getUid());
            FileUtils.copyFile(file.getPath(), dstFile.getPath());
        }
    }

    /**
     * Posts code 6601 with only the room id and the notify flag, unlike onRoomCreated, which sends
     * the full room. A roomId of 0 means no room was found, so the tap does nothing.
     */
    private void enterMyRoom() {
        if (this.roomId != 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("extra_kroom_id", this.roomId);
            bundle.putBoolean("extra_kroom_notify", true);
            EventBus.EventMessage messageType = new EventBus.EventMessage(6601);
            messageType.payloadI = bundle;
            EventBus.getInstance().post(messageType);
            Analytics.logEvent("radio_join_created", "");
            this.finish();
        }

    }

    /**
     * Binds views and click targets, restores any saved cover, then sets up the form for the mode
     * in type. It must run after onCreate reads type, because the mode branch depends on it.
     */
    private void initView() {
        ((TextView) this.findViewById(R.id.radio_live_tag_tv)).setText(ResourceManager.getInstance().getString(R.string.radio_live_tag));
        ((TextView) this.findViewById(R.id.tv_create_radio_room_tip1)).setText(ResourceManager.getInstance().getString(R.string.create_radio_room_tip1));
        ((TextView) this.findViewById(R.id.tv_create_radio_room_tip2)).setText(ResourceManager.getInstance().getString(R.string.create_radio_room_tip2));
        ((TextView) this.findViewById(R.id.tv_start_radio_live_agree)).setText(ResourceManager.getInstance().getString(R.string.start_radio_live_agree));
        ((TextView) this.findViewById(R.id.tv_has_radio_live_room)).setText(ResourceManager.getInstance().getString(R.string.has_radio_live_room));
        View mainLayout = this.findViewById(R.id.main_layout);
        this.closeLayout = (RelativeLayout) this.findViewById(R.id.radio_live_close_rl);
        this.closeLayout.setOnClickListener(this);
        this.contentLayout = this.findViewById(R.id.radio_live_content_layout);
        this.coverIv = (ImageView) this.contentLayout.findViewById(R.id.radio_live_cover_iv);
        this.coverIv.setOnClickListener(this);
        this.coverTv = (TextView) this.contentLayout.findViewById(R.id.radio_live_cover_tv);
        this.coverTv.setText(ResourceManager.getInstance().getString(R.string.change_conver));
        this.nameEt = (EditText) this.contentLayout.findViewById(R.id.radio_live_name_et);
        this.limitTv = (TextView) this.contentLayout.findViewById(R.id.radio_live_limit_tv);
        this.createTv = (TextView) this.findViewById(R.id.radio_live_create_tv);
        this.createTv.setOnClickListener(this);
        this.bottomLayout = this.contentLayout.findViewById(R.id.radio_live_bottom_layout);
        this.bottomLayout.setOnClickListener(this);
        this.selectTagTv = (TextView) this.bottomLayout.findViewById(R.id.radio_live_select_tag_tv);
        this.selectTagTv.setText(ResourceManager.getInstance().getString(R.string.select_tag));
        this.ruleLayout = this.findViewById(R.id.radio_live_rule_layout);
        this.ruleTv = (TextView) this.ruleLayout.findViewById(R.id.radio_live_rule_tv);
        this.ruleTv.setText(ResourceManager.getInstance().getString(R.string.radio_live_rules));
        this.ruleTv.setOnClickListener(this);
        this.hasRoomLayout = this.findViewById(R.id.radio_live_has_room_layout);
        this.hasRoomCoverIv = (ImageView) this.hasRoomLayout.findViewById(R.id.radio_live_has_room_cover_iv);
        this.hasRoomEnterTv = (TextView) this.hasRoomLayout.findViewById(R.id.radio_live_has_room_enter_tv);
        this.hasRoomEnterTv.setText(ResourceManager.getInstance().getString(R.string.enter_my_radio_live_room));
        this.hasRoomEnterTv.setOnClickListener(this);
        this.loadingDialog = this.findViewById(R.id.loading);
        this.tipLayout = this.findViewById(R.id.radio_live_tip_ll);
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(this.getResources(), R.drawable.voice_background, null, null);
        mainLayout.setBackground(new BitmapDrawable(this.getResources(), bitmap));
        // Shows the cover that copyCoverFile saved on an earlier visit, if that file exists.
        // Otherwise coverFile stays null and the create click asks for a cover.
        this.setCoverFile(new File(FileUtils.getImageDir(), "crop_radio_live_" + HSingApplication.getInstance().getUid()));
        if (this.type == 0) {
            this.tipLayout.setVisibility(View.VISIBLE);
            this.maxLength = 10;
            this.nameEt.setHint(ResourceManager.getInstance().getString(R.string.fill_radio_live_name));
            this.createTv.setText(ResourceManager.getInstance().getString(R.string.create_radio_live));
            // Mode 0 hides the tag picker and the rules link, so creating a room needs only a
            // cover and a name.
            this.bottomLayout.setVisibility(View.GONE);
            this.ruleLayout.setVisibility(View.GONE);
        } else {
            this.tipLayout.setVisibility(View.GONE);
            this.maxLength = 140;
            this.nameEt.setHint(ResourceManager.getInstance().getString(R.string.fill_radio_live_topic));
            this.createTv.setText(ResourceManager.getInstance().getString(R.string.start_radio_live));
            this.bottomLayout.setVisibility(View.VISIBLE);
            // For the "gosing" app name the rules link is made INVISIBLE instead of GONE, so it
            // keeps its space in the layout but cannot be seen or tapped.
            if (ApiConfig.appName.equals("gosing")) {
                this.ruleLayout.setVisibility(View.INVISIBLE);
            } else {
                this.ruleLayout.setVisibility(View.VISIBLE);
            }
        }

        this.limitTv.setText("0/" + this.maxLength);
        // The watcher limit is doubled while the counter halves the measured display length, so
        // both work on the same scale. For example, a display length of 7 in mode 0 shows 3/10
        // through integer division.
        this.nameEt.addTextChangedListener(new LengthLimitWatcher(this.nameEt, this.maxLength * 2, false) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count is taken on the trimmed text, so leading and trailing spaces do not
                // add to it.
                RadioLiveCreateActivity.this.limitTv.setText(StringUtils.getDisplayLength(s.toString().trim()) / 2 + "/" + RadioLiveCreateActivity.this.maxLength);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PhotoPicker2.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radio_live_bottom_layout:
                KeyboardUtils.hideKeyboard(this.nameEt);
                // Uses the cached tags when present. Otherwise it requests them, and the dialog
                // opens later from the 6901 event.
                if (this.tagList != null && !this.tagList.isEmpty()) {
                    this.showTagDialog();
                } else {
                    this.loadingDialog.show();
                    KRoomManager.getInstance().requestLiveTags();
                }
                break;
            case R.id.radio_live_cover_iv:
                PhotoPicker2.pickPhoto(this, "radio_live_" + HSingApplication.getInstance().getUid() + ".jpg");
                break;
            case R.id.radio_live_create_tv:
                // Checks run in this order: the cover file exists, the trimmed name is not empty,
                // and in mode 1 a tag is selected. The first check that fails shows its toast and
                // stops.
                if (this.coverFile != null && this.coverFile.exists()) {
                    if (this.nameEt.getText().toString().trim().isEmpty()) {
                        if (this.type == 0) {
                            ToastUtils.show(this.getApplicationContext(), ResourceManager.getInstance().getString(R.string.please_fill_radio_live_name));
                        } else {
                            ToastUtils.show(this.getApplicationContext(), ResourceManager.getInstance().getString(R.string.please_fill_radio_live_topic));
                        }

                        return;
                    }

                    if (this.type == 0) {
                        this.createRadioRoom();
                    } else {
                        if (this.selectedTag == null) {
                            ToastUtils.show(this.getApplicationContext(), ResourceManager.getInstance().getString(R.string.please_select_tag));
                            return;
                        }

                        // Only a newly picked cover is uploaded, and onRoomPicUpdated then
                        // completes the flow. Otherwise the topic and tag are returned right away.
                        if (this.coverChanged) {
                            this.loadingDialog.show();
                            KRoomManager.getInstance().updateRoomPic(this.roomId, this.coverFile, true);
                            Analytics.logEvent("radio_update_cover", "");
                        } else {
                            this.returnCreateResult();
                        }
                    }
                    // This break is reached only when a cover exists. Without one, control falls
                    // through to the select-cover toast below.
                    break;
                }
                ToastUtils.show(this.getApplicationContext(), ResourceManager.getInstance().getString(R.string.please_select_cover));
                return;
            case R.id.radio_live_close_rl:
                this.finish();
                break;
            case R.id.radio_live_has_room_enter_tv:
                this.enterMyRoom();
                break;
            case R.id.radio_live_rule_tv:
                Intent intent = new Intent(this, BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.radioAgreementUrl);
                ActivityNavigator.startActivitySafely(this, intent);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_radio_live_create);
        // Subscribes to code 108 (a picked cover) and code 6901 (the tag list).
        EventBus.getInstance().register(this, new int[]{108, 6901});
        KRoomManager.getInstance().addListener(this);
        // type and roomId must be read before initView and checkMyRoom, because both branch on
        // them.
        this.type = this.getIntent().getIntExtra("extra_type", 0);
        this.roomId = this.getIntent().getIntExtra("extra_rid", 0);
        this.initView();
        this.checkMyRoom();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        KRoomManager.getInstance().removeListener(this);
        // Dismissing the dialog keeps its window from outliving the activity.
        if (this.tagDialog != null) {
            this.tagDialog.dismiss();
            this.tagDialog = null;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 101 is forwarded to PhotoPicker2; any other code is ignored.
        if (requestCode == 101) {
            PhotoPicker2.onPermissionResult(grantResults, this);
        }

    }

    /**
     * Takes the file only if it exists and shows it with 12 dp rounded corners in both the form
     * preview and the has-room panel. If decoding fails, coverFile is still replaced but both
     * images stay as they were.
     */
    private void setCoverFile(File file) {
        if (file != null) {
            if (file.exists()) {
                this.coverFile = file;
                Bitmap bitmap = BitmapUtils.decodeFileSafely(this.coverFile.getAbsolutePath(), null);
                if (bitmap != null) {
                    RoundedBitmapDrawable coverDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), bitmap);
                    coverDrawable.setCornerRadius(ScreenUtils.dipToPx(12.0F));
                    this.coverIv.setImageDrawable(coverDrawable);
                    this.coverTv.setVisibility(View.VISIBLE);
                    this.hasRoomCoverIv.setImageDrawable(coverDrawable);
                }

            }
        }
    }

    // When creating, looks up whether the user already owns a radio room
    private void checkMyRoom() {
        // Mode 1 skips the lookup because its room id comes from the intent.
        if (this.type == 0) {
            this.loadingDialog.show();
            KRoomManager.getInstance().requestMyRooms(true);
        }

    }

    private void createRadioRoom() {
        this.loadingDialog.show();
        // Sends the name as typed, without the trim used by the empty check, together with the
        // cover file. The result comes back in onRoomCreated.
        KRoomManager.getInstance().createRoom(this.nameEt.getText().toString(), null, this.coverFile, true);
    }

    /**
     * Finishes first, then posts code 6902 with the selected tag as data and the topic text as
     * extra.
     */
    private void returnCreateResult() {
        this.finish();
        EventBus.EventMessage messageType = new EventBus.EventMessage(6902);
        messageType.data = this.selectedTag;
        messageType.extra = this.nameEt.getText().toString();
        EventBus.getInstance().post(messageType);
    }

    /**
     * The dialog is built once and reused. show is called before setTags, so the tags are filled
     * into a dialog that is already showing.
     */
    private void showTagDialog() {
        if (this.tagDialog == null) {
            this.tagDialog = new RadioLiveTagDialog(this);
            this.tagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RadioLiveCreateActivity.this.tagDialog.dismiss();
                    // The selection is read on every dismiss. If the dialog returns null,
                    // selectedTag is cleared while the label keeps its previous text, and the next
                    // create click asks for a tag again.
                    RadioLiveCreateActivity.this.selectedTag = RadioLiveCreateActivity.this.tagDialog.getSelectedTag();
                    if (RadioLiveCreateActivity.this.selectedTag != null) {
                        RadioLiveCreateActivity.this.selectTagTv.setText(RadioLiveCreateActivity.this.selectedTag.mName);
                    }

                }
            });
        }

        this.tagDialog.show();
        this.tagDialog.setTags(this.tagList);
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        switch (message.code) {
            case 108:
                // A picked cover replaces the current one. Only mode 1 marks it for upload, since
                // mode 0 already sends the file with createRoom.
                this.setCoverFile((File) message.data);
                if (this.type == 1) {
                    this.coverChanged = true;
                }
                break;
            case 6901:
                this.loadingDialog.hide();
                if (message.success) {
                    // The list is cached even when it is empty. An empty or null list opens
                    // nothing, and the next tap sends a new request.
                    this.tagList = (ArrayList) message.data;
                    if (this.tagList != null && !this.tagList.isEmpty()) {
                        this.showTagDialog();
                    }
                } else {
                    message.handleError();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onRoomPicUpdated(boolean success, int resultResId, KRoom room) {
        this.loadingDialog.hide();
        // After a successful upload the result is returned and the cover is saved for the next
        // visit. The copy still runs after returnCreateResult, because finish only schedules the
        // close and does not stop this method.
        if (success) {
            this.returnCreateResult();
            this.copyCoverFile();
        } else {
            ToastUtils.show(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.deal_error));
        }

    }

    @Override
    public void onLimitLoaded(boolean success, int cur) {
    }

    @Override
    public void onHotRoomsUpdated(boolean success, ArrayList<KRoom> hotRooms, int hotCount) {
    }
}
