/*
 * Lets the user write a description and choose privacy and family-sync options for a recorded song
 * before it is published, or, when started with the action "action_store_chorus", before a chorus
 * is stored into their own songs. onCreate picks the path from the intent action, subscribes to
 * that path's EventBus codes, and inflates one of two view stubs by media type. initView then
 * prefills the description box and, for media type 1, loads a cover image that is blurred into the
 * background. The menu item either saves the song and starts SongUploader after opening
 * MainActivity, or submits AddToMySongTask and waits for event 230. The fields description,
 * isPrivate, syncFamilyFlag and shareUsers carry the form state from the listeners to the submit
 * and result handlers.
 */
package com.quavovo.hsing.ui.recorded;

import JNI.pack.ProtoInterface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BasicUmengReportActivity;
import com.quavovo.hsing.activity.InviteFriendChorusActivity;
import com.quavovo.hsing.activity.LaunchChorusActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.PersonWithChorusActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.ResponseCallback;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.request.AddToMySongTask;
import com.quavovo.hsing.request.SongUploader;
import com.quavovo.hsing.service.HSingService;
import com.quavovo.hsing.switchbutton.SwitchButton;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ShareManager;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.AvatarStripLayout;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ProgressDialog;
import com.quavovo.hsing.views.RoundImageView1;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMVFileActivity extends BasicUmengReportActivity implements
        EventBus.EventSubscriber, View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener,
        ViewTreeObserver.OnPreDrawListener, ResponseCallback {
    /**
     * Seeded in onCreate from the intent, can override the prefilled edit text in initView, and is
     * read again from descEdit before each menu action, on submit and on the back-dialog confirm.
     */
    private String description;
    private ProgressDialog uploadProgressDialog = null;
    private ConfirmDialog loadingDialog = null;
    private UserInfo userInfo;
    private ConfirmDialog notAllowDialog;
    /**
     * Set before submitUpload so a repeated tap on the share item does nothing; handleUploadResult
     * clears it again.
     */
    private boolean submitting = false;
    private TextView limitLengthText;
    private RelativeLayout nextLayout;
    private RelativeLayout inviteEntry;
    private MySong mySong;
    private String shareDesc;
    private String shareWxDesc;
    private String shareUrl;
    private int shareSongId;
    private EditText descEdit;
    /**
     * The value "action_store_chorus" selects the store-chorus path in onCreate, the menu,
     * initView and back handling; any other value, null included, selects the upload path.
     */
    private String action;
    private String partnerNick;
    /**
     * Mirrors the private switch and becomes the 1/0 privacy flag for both the upload and
     * AddToMySongTask.
     */
    private boolean isPrivate = false;
    private UserInfo workAuthor;
    private SwitchButton privateSwitch;
    private SwitchButton synClanSwitch;
    /**
     * Friends picked in InviteFriendChorusActivity; null until that screen returns a result. It is
     * passed to MainActivity, and after a successful mode 2 upload each entry gets a chorus
     * invite.
     */
    private ArrayList<UserItem> shareUsers;
    /**
     * Copied from mySong.mode; modes 0 and 1 get the share-music title, mode 2 the public-chorus
     * title and the invite row. The store-chorus path leaves it 0.
     */
    private int songMode;
    /**
     * Copied from mySong.type; 1 selects the head stub and all cover handling. The store-chorus
     * path leaves it 0, so it inflates the body stub.
     */
    private int mediaType;
    private Song chorusSong;
    /**
     * Starts from the intent extra "is_sync_family" (0 when absent), then follows the sync-clan
     * switch (1 on, 0 off); handed to SongUploader.
     */
    private int syncFamilyFlag;
    private RoundImageView1 iconImage;
    private ImageView backgroundImage;
    /**
     * Kept after inflation because initView tests its parent to learn which stub was inflated.
     */
    private ViewStub headStub;
    private ViewStub bodyStub;
    private ConfirmDialog neverPublicDialog;

    /**
     * Base-class hook; here it only reports analytics event 100111.
     */
    @Override
    protected void isActivityAlive() {
        Analytics.reportEvent(100111);
    }

    /**
     * Base-class hook; here it only reports analytics event 100112.
     */
    @Override
    protected void unregisterLogoutReceiver() {
        Analytics.reportEvent(100112);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_mv_file);
        userInfo = UserInfoManager.getInstance().getCurrentUser();
        if (HSingApplication.ready) {
            EventBus.getInstance().post(new EventBus.EventMessage(6605));
        }

        Intent intent = getIntent();
        action = intent.getAction();
        // Store-chorus path: it listens only for the store result, code 230. The intent must carry
        // the "song" and "work_author" extras, because both are dereferenced to build the default
        // description.
        if ((action != null && "action_store_chorus".equals(action))) {
            EventBus.getInstance().register(this, new int[]{230});
            partnerNick = intent.getStringExtra("partner_nick");
            chorusSong = (Song) intent.getSerializableExtra("song");
            workAuthor = (UserInfo) intent.getSerializableExtra("work_author");
            description = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.public_chorus_hint_start_1), workAuthor.nick, chorusSong.getSongName());
            inflateStubs();
            ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.store_chorus_title), backListener);
        } else {
            // Upload path: the "song" extra must be a non-null MySong. Its desc, when set, becomes
            // the description, and its mode and type decide the layout.
            mySong = (MySong) intent.getSerializableExtra("song");
            if (mySong.desc != null) {
                description = mySong.desc;
            }
            syncFamilyFlag = intent.getIntExtra("is_sync_family", 0);
            songMode = mySong.mode;
            mediaType = mySong.type;
            // Codes 207 carry upload progress, 204 the upload result and 108 a picked cover file;
            // onEvent routes each of them.
            EventBus.getInstance().register(this, new int[]{204, 207, 108});
            if (songMode == 0 || songMode == 1) {
                inflateStubs();
                ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.share_music), backListener);
            } else if (songMode == 2) {
                inflateStubs();
                ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.public_chorus_title), backListener);
                initChorusViews();
            }
        }
        // Runs after inflateStubs because it finds views inside the inflated layout and reads
        // headStub.
        initView();
        // Only for this app name does the activity join the service's listeners so that onResponse
        // sees network changes; onDestroy removes it under the same check.
        if (ApiConfig.appName.equals("wekara")) {
            HSingService service = HSingApplication.getInstance().getHSingService();
            if (service != null) {
                service.addListener(this);
            }
            showTrafficTipsIfNeeded();
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item;
        // Exactly one item is added: "done" for storing a chorus, "present" for uploading. It is
        // always shown in the toolbar with its text.
        if (action != null && "action_store_chorus".equals(action)) {
            item = menu.add(1, R.id.store_chorus, 0, ResourceManager.getInstance().getString(R.string.done));
        } else {
            item = menu.add(0, R.id.share_id, 0, ResourceManager.getInstance().getString(R.string.present));
        }
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The raw, untrimmed text is checked first. Text over 400 therefore stops every item, home
        // included, with a toast and a false return.
        description = descEdit.getText().toString();
        if (StringUtils.getGbkLength(description) > 400) {
            ToastUtils.showCustom(this, null, null, ResourceManager.getInstance().getString(R.string.share_too_long));
            return false;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.share_id:
                // A non-zero HSingApplication.lastActiveTime blocks the upload and shows the
                // not-allowed dialog.
                if (HSingApplication.lastActiveTime != 0L) {
                    showNotAllowDialog();
                    return false;
                }
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    return false;
                }
                // submitUpload finishes the activity, so the guard only has to catch a tap made
                // before that.
                if (!submitting) {
                    submitting = true;
                    submitUpload();
                    Analytics.reportEvent(100116);
                }
                break;
            case R.id.store_chorus:
                // The loading dialog stays up until event 230 dismisses it. The task gets privacy
                // flag 1 when the private switch is on and 0 otherwise.
                if (NetworkMonitor.isNetworkConnected()) {
                    LoadingDialog2.show(this, ResourceManager.getInstance().getString(R.string.doing), true).setCanceledOnTouchOutside(false);
                    int songId = chorusSong.SongId;
                    if (songId != 0) {
                        if (isPrivate) {
                            new AddToMySongTask(songId, description, 1).submit();
                        } else {
                            new AddToMySongTask(songId, description, 0).submit();
                        }
                    }
                } else {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate registered: the bus subscription and, for the same app name, the
        // service listener. It also dismisses any dialogs still open.
        EventBus.getInstance().unregister(this);
        dismissProgressDialog();
        dismissLoadingDialog();
        dismissNeverPublicDialog();

        if (notAllowDialog != null) {
            notAllowDialog.dismiss();
            notAllowDialog = null;
        }
        if (ApiConfig.appName.equals("wekara")) {
            HSingService service = HSingApplication.getInstance().getHSingService();
            if (service != null) {
                service.removeListener(this);
            }
        }
        super.onDestroy();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    private void dismissProgressDialog() {
        if (uploadProgressDialog != null) {
            uploadProgressDialog.dismiss();
        }
    }

    private void dismissNeverPublicDialog() {
        if (neverPublicDialog != null) {
            neverPublicDialog.dismiss();
        }
    }

    private void inflateStubs() {
        // Only one stub is inflated: the head layout for media type 1 and the body layout
        // otherwise. Both references are kept so initView can tell them apart.
        headStub = (ViewStub) findViewById(R.id.upload_mv_file_head_vs);
        bodyStub = (ViewStub) findViewById(R.id.upload_mv_file_vs);
        if (mediaType == 1) {
            headStub.inflate();
        } else {
            bodyStub.inflate();
        }
    }

    private void initView() {
        TextView t;
        t = (TextView) findViewById(R.id.public_chorus_invite_friend);
        t.setText(ResourceManager.getInstance().getString(R.string.public_chorus_invite_friend));

        t = (TextView) findViewById(R.id.tv_syn_to_clan);
        t.setText(ResourceManager.getInstance().getString(R.string.syn_to_clan));
        t = (TextView) findViewById(R.id.tv_tip_syn_to_clan);
        t.setText(ResourceManager.getInstance().getString(R.string.tip_syn_to_clan));

        t = (TextView) findViewById(R.id.tv_public_chorus_set_private);
        t.setText(ResourceManager.getInstance().getString(R.string.public_chorus_set_private));
        t = (TextView) findViewById(R.id.tv_public_chorus_private_works_tip);
        t.setText(ResourceManager.getInstance().getString(R.string.public_chorus_private_works_tip));
        // A ViewStub leaves its parent once it is inflated, so a null parent means the head layout
        // exists and has the change-cover label.
        if (headStub.getParent() == null) {
            t = (TextView) findViewById(R.id.tv_change_conver);
            t.setText(ResourceManager.getInstance().getString(R.string.change_conver));
        }

        LinearLayout synClanLlayout = (LinearLayout) findViewById(R.id.syn_to_clan_llayout);
        synClanSwitch = (SwitchButton) findViewById(R.id.public_chorus_set_syn_clan);
        // The switch is checked before the listener is attached, so the syncFamilyFlag read from
        // the intent is not overwritten during setup.
        synClanSwitch.setChecked(true);
        synClanSwitch.setOnCheckedChangeListener(this);

        descEdit = (EditText) findViewById(R.id.share_song_edit);
        privateSwitch = (SwitchButton) findViewById(R.id.public_chorus_set_private_switch);
        privateSwitch.setOnCheckedChangeListener(this);
        privateSwitch.setChecked(false);

        // Prefill by path and mode. For example, mode 0 with song "Hello" gives the solo hint
        // followed by " 《Hello》", while mode 1 formats the chorus hint with the singer and the
        // song name.
        if (action != null && "action_store_chorus".equals(action)) {
            descEdit.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.public_chorus_hint_start_1), partnerNick, chorusSong.getSongName()));

        } else {
            if (songMode == 0) {
                descEdit.setText(ResourceManager.getInstance().getString(R.string.public_solo_hint) + " 《" + mySong.SongName + "》");

            } else if (songMode == 2) {
                descEdit.setText(ResourceManager.getInstance().getString(R.string.public_chorus_accompany_hint));

            } else if (songMode == 1) {
                descEdit.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.public_chorus_hint_start), mySong.Singer, mySong.SongName));
            }
        }

        // A non-empty saved description replaces the prefill, except in mode 1 with media type 1.
        // On the store-chorus path description was already set in onCreate, so it replaces the
        // partner-nick text written just above.
        if (!TextUtils.isEmpty(description) && !(songMode == 1 && mediaType == 1)) {
            descEdit.setText(description);
        }
        // Puts the cursor at the end of the text so the user can keep typing after it.
        if (description != null && description.length() > 0) {
            descEdit.setSelection(descEdit.getText().length());
        }

        limitLengthText = (TextView) findViewById(R.id.activity_edit_sign_length_limit_tv);
        // The initial counter counts the trimmed text in the field, as typing does.
        int gbkLength = StringUtils.getGbkLength(descEdit.getText().toString().trim());
        limitLengthText.setText(gbkLength + "/400");
        descEdit.addTextChangedListener(this);

        // Media type 1 only: the toolbar turns transparent, and a cover is looked up at
        // tempDir/<timeSpan>.cover. If the file is missing or fails to decode, the user's avatar
        // is loaded instead, with a bundled drawable if that load fails. Every route ends in
        // setCoverBitmap, which writes the image back to the same path.
        if (mediaType == 1) {
            backgroundImage = (ImageView) findViewById(R.id.upload_mv_file_bg);
            iconImage = (RoundImageView1) findViewById(R.id.upload_mv_file_icon);
            iconImage.setOnClickListener(this);

            getToolbar().setBackgroundColor(getResources().getColor(R.color.transparent));
            hideToolbarLine();

            File coverFile = new File(ApiConfig.tempDir + "/" + mySong.timeSpan + ".cover");
            Bitmap bitmap = null;
            if (coverFile.exists()) {
                bitmap = BitmapUtils.decodeFile(coverFile);
            }

            if (bitmap != null) {
                setCoverBitmap(bitmap);

            } else {
                // No saved cover yet: fall back to the user's avatar
                ImageLoader.getInstance().loadImage(userInfo.headImg, HSingApplication.optionsDefault, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                        super.onLoadingComplete(imageUri, view, bmp);
                        setCoverBitmap(bmp);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        Bitmap bitmap = BitmapUtils
                                .drawableToBitmap(getResources().getDrawable(
                                        R.drawable.login_ic_hp_nor));
                        setCoverBitmap(bitmap);
                    }

                });
            }

        }
    }

    private void initChorusViews() {
        // Shows the "next" row, which opens the friend picker; inviteEntry later holds the avatar
        // strip of the chosen friends.
        inviteEntry = (RelativeLayout) findViewById(R.id.public_chorus_entry_invite);
        nextLayout = (RelativeLayout) findViewById(R.id.public_chorus_next_layout);
        nextLayout.setVisibility(View.VISIBLE);
        nextLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for request 101 replaces the avatar strip with the returned friend
        // list. Every other result, a cancelled 101 included, goes to super and then to
        // PhotoPicker2.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            inviteEntry.removeAllViews();
            shareUsers = (ArrayList<UserItem>) data.getSerializableExtra("invite_friend_list");
            AvatarStripLayout layout = new AvatarStripLayout(this, shareUsers, null, true,
                    false, AvatarStripLayout.AvatarAlignment.RIGHT, ScreenUtils.dipToPx(this, 5.33f), ScreenUtils.dipToPx(this, 5.33f), 0, 0);
            inviteEntry.addView(layout);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            PhotoPicker2.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_chorus_next_layout:
                // Sends the current selection back to the picker when it is non-empty; the result
                // returns through onActivityResult under request code 101.
                Intent intent = new Intent(this, InviteFriendChorusActivity.class);
                if (shareUsers != null && shareUsers.size() > 0) {
                    intent.putExtra("invite_friend_list", shareUsers);
                }
                intent.setAction("action_invite_friend_list");
                startActivityForResult(intent, 101);
                break;
            case R.id.upload_mv_file_icon:
                // Picks a photo named <timeSpan>.cover, the same name that initView reads and
                // setCoverBitmap writes.
                PhotoPicker2.pickPhotoWithSize(this, mySong.timeSpan + ".cover", 480);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Updates the counter with the trimmed length as measured by getGbkLength. For example, 12
        // measured units shows "12/400"; the 400 limit itself is enforced in
        // onOptionsItemSelected.
        int gbkLength = StringUtils.getGbkLength(s.toString().trim());
        limitLengthText.setText(gbkLength + "/400");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.public_chorus_set_private_switch:
                // Going private unchecks and locks the sync-clan switch. Going public again only
                // unlocks it and leaves it unchecked.
                if (isChecked) {
                    isPrivate = true;
                    synClanSwitch.setChecked(false);
                    synClanSwitch.setEnabled(false);
                } else {
                    isPrivate = false;
                    synClanSwitch.setEnabled(true);
                }
                break;
            case R.id.public_chorus_set_syn_clan:
                if (isChecked) {
                    syncFamilyFlag = 1;
                } else {
                    syncFamilyFlag = 0;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The store-chorus path closes at once. The upload path asks through the never-public
        // dialog first.
        if (action != null && "action_store_chorus".equals(action)) {
            finish();
        } else {
            showNeverPublicDialog(this);
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // Once the activity is finishing, bus events are dropped so no handler touches a closing
        // screen.
        if (isFinishing()) {
            return;
        }
        switch (message.code) {
            case 207:
                handleUploadProgress(message);
                break;

            case 108:
                File coverFile = (File) message.data;
                // Only media type 1 has the cover views that setCoverBitmap needs, so other types
                // ignore the picked file.
                if (coverFile != null && coverFile.exists() && mediaType == 1) {
                    Bitmap bitmap = BitmapUtils.decodeFile(coverFile);
                    setCoverBitmap(bitmap);
                }
                break;
            case 204:
                handleUploadResult(message);
                break;
            case 230:
                // Dismissed first, so the loading dialog closes whatever the outcome. When
                // handleError() returns true nothing more is done.
                LoadingDialog2.dismiss();
                if (message.handleError()) {
                    return;
                }
                if (message.success) {
                    if (message.extra == null) {
                        return;
                    }
                    // Result code in extra: 0 refreshes PersonWithChorusActivity by broadcast,
                    // shows a toast and closes; 20000 closes quietly; 10023 shows the server's
                    // message when it is a String. Any other code leaves the screen as it is.
                    int errorCode = (Integer) message.extra;
                    switch (errorCode) {
                        case 0:
                            sendBroadcast(new Intent(PersonWithChorusActivity.ACTION_UPDATE_DATA));
                            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.store_chorus_success));
                            finish();
                            break;
                        case 20000:
                            finish();
                            break;
                        case 10023:
                            if (message.errorMessage != null && message.errorMessage instanceof String) {
                                showErrorDialog(message.errorMessage);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.store_chorus_fail));
                }
                break;
            default:
                break;
        }
    }

    private void handleUploadResult(EventBus.EventMessage message) {
        // Starts at 0, so a failure without an Integer payload is shown as "(0)".
        int errorCode = 0;
        submitting = false;
        dismissProgressDialog();
        // Success needs the network to have been up, the response to have parsed and success to be
        // true. Anything else falls through to the failure handling below.
        if (!message.netInvalid && !message.parseError) {
            if (message.success) {
                if (message.success) {
                    SongFriendsCircleItem item = (SongFriendsCircleItem) message.data;
                    UserInfo partnerUserInfo = item.mPartnerUserInfo;
                    Song shareSong = item.mSong;
                    // Without a song the next page opens with whatever share texts the fields
                    // hold, null on a fresh screen, and the screen stays open.
                    if (shareSong == null) {
                        openNextPage(item);
                        return;
                    }
                    shareUrl = (String) message.extra;
                    // Mode 1 needs a partner for its share texts. Without one it opens the next
                    // page and returns early, skipping the invites, the partner message and
                    // finish().
                    if (item.mMode == 1) {
                        if (partnerUserInfo == null) {
                            openNextPage(item);
                            return;
                        }
                        shareDesc = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self_chorus), shareSong.songName);
                        shareWxDesc = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self_chorus_wx), partnerUserInfo.nick);
                    } else {
                        shareDesc = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self), shareSong.songName);
                        shareWxDesc = ResourceManager.getInstance().getString(R.string.share_self_wx);
                    }
                    shareSongId = shareSong.getSongId();
                    openNextPage(item);

                    // Mode 2 sends a chorus invite to each friend picked earlier, carrying the
                    // privacy flag and whether the item type is 1.
                    if (mySong.mode == 2 && shareUsers != null) {
                        UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
                        for (UserItem user : shareUsers) {
                            ShareManager.sendChorusInvite(shareSongId, mySong.SongName, user.mUid,
                                    userInfo.nick, userInfo.headImg, item.isPrivacy(), item.mType == 1);
                        }
                    }

                    // A public mode 1 upload notifies the partner with a formatted text and a JSON
                    // extension. A JSONException is only logged, and the message still goes out
                    // with the fields put so far.
                    if (mySong.mode == 1 && !item.isPrivacy()) {
                        JSONObject extJson = new JSONObject();
                        try {
                            extJson.put("name", UserInfoManager.getInstance().getCurrentUser().nick);
                            extJson.put("body", ResourceManager.getInstance().getString(R.string.chorus_you));
                            extJson.put("song", shareSong.getSongName());
                            extJson.put("song_id", shareSong.getSongId());
                            extJson.put("subtype", "chorus");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ProtoInterface.getInstance().getConfig().sendMessage(item.mPartnerUid, 103, String.format(Locale.US, ResourceManager.getInstance().getString(R.string.chorus_you_msg),
                                                String.format(Locale.US, ResourceManager.getInstance().getString(R.string.chorus_you), UserInfoManager.getInstance().getCurrentUser().nick),
                                                shareSong.getSongName()
                                        ), extJson.toString()
                        );
                    }
                    finish();
                }
                return;
            }
        }
        // Failure path: an Integer payload gives the code shown to the user. Code 20000 with a
        // String message shows a dialog instead of the toast. For example, payload 500 gives a
        // toast reading the fail title followed by "(500)".
        if (message.payload instanceof Integer) {
            errorCode = (Integer) message.payload;
            if (errorCode == 20000) {
                if (message.errorMessage != null && message.errorMessage instanceof String) {
                    showErrorDialog(message.errorMessage);
                    return;
                }
            }
        }
        if (message.extra != null && message.extra instanceof String) {
            String msg = (String) message.extra;
        }
        String upload_fail_title = ResourceManager.getInstance().getString(R.string.upload_fail_title);
        ToastUtils.showCustom(HSingApplication.getInstance(),
                getResources().getDrawable(R.drawable.ic_fail), "", upload_fail_title + "(" + errorCode + ")");
    }

    private void handleUploadProgress(EventBus.EventMessage message) {
        // Acts only while the dialog is showing. data is a Float fraction: 0.456 becomes 45, and
        // any value whose product reaches 100 is shown as 100.
        if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
            int progress = (int) ((Float) message.data * 100.0F);
            if (progress < 100) {
                uploadProgressDialog.setProgress(progress);
            } else {
                uploadProgressDialog.setProgress(100);
            }
        }
    }

    private void openNextPage(SongFriendsCircleItem item) {
        Intent intent;
        String songName = mySong.SongName;
        // Share type defaults to 2. In modes 0 and 1 a private item becomes 6 for solo and 5 for
        // chorus.
        int type = 2;
        if (songMode == 0 || songMode == 1) {
            if (item.isPrivacy()) {
                if (songMode == 0) {
                    type = 6;
                } else if (songMode == 1) {
                    type = 5;
                }
            } else if (songMode == 1) {
                // A public mode 1 song name gets the chorus label in corner brackets in front, for
                // example "【label】Hello".
                songName = "【" + ResourceManager.getInstance().getString(R.string.chorus) + "】" + songName;
            }

            // Opens the user's own space on tab 0, with the share fields set by
            // handleUploadResult.
            intent = new Intent(this, UserSpaceActivity.class);
            intent.setAction("action_store_chorus");
            intent.putExtra("uid", HSingApplication.getInstance().getUid());
            intent.putExtra("extra_share_song_id", shareSongId);
            intent.putExtra("extra_share_song_name", songName);
            intent.putExtra("extra_share_song_desc", shareDesc);
            intent.putExtra("extra_share_song_wx", shareWxDesc);
            intent.putExtra("extra_share_song_url", shareUrl);
            intent.putExtra("EXTRA_SHARE_TYPE", type);
            intent.putExtra("extra_song_item", item);
            intent.putExtra("extra_current_selected_tab", 0);
            ActivityNavigator.startActivitySafely(this, intent);

        } else if (songMode == 2) {
            if (item.isPrivacy()) {
                type = 4;
            } else {
                type = 2;
            }
            intent = new Intent(this, LaunchChorusActivity.class);
            intent.putExtra("launch_chorus_userinfo", userInfo);
            intent.putExtra("extra_share_song_id", shareSongId);
            intent.putExtra("extra_share_song_url", shareUrl);
            intent.putExtra("extra_share_type", type);
            intent.putExtra("extra_song_item", item);
            startActivity(intent);
        }

    }

    private void setCoverBitmap(Bitmap bitmap) {
        // Requires the cover views assigned in initView, which exist only for media type 1. Both
        // views show the bitmap, and the background is blurred on its next draw.
        iconImage.setImageBitmap(bitmap);
        backgroundImage.setImageBitmap(bitmap);
        registerPreDrawListener();
        // The bitmap is saved as PNG to the path initView reads. When saving fails (null path),
        // compression is skipped.
        String savePath = BitmapUtils.saveBitmapAsPng(
                ApiConfig.tempDir + "/" + mySong.timeSpan + ".cover", bitmap);
        if (savePath == null) {
            return;
        }
        File coverFile = new File(savePath);
        // Limit of 30*1024 = 30720 bytes. When a different file comes back, its bytes are copied
        // over the PNG so the path holds the smaller version.
        File compressFile = BitmapUtils.compressFileToLimit(coverFile,
                (30 * 1024));
        if (coverFile != compressFile) {
            FileUtils.copyFile(compressFile.getPath(), savePath);
        }
    }

    private void registerPreDrawListener() {
        // One listener is added per call. onPreDraw removes it again, so each cover change
        // triggers one blur.
        backgroundImage.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so the blur runs once and does not run again on every later frame.
        // Returning true lets the current frame draw.
        backgroundImage.getViewTreeObserver().removeOnPreDrawListener(this);
        backgroundImage.buildDrawingCache();
        Bitmap bitmap = backgroundImage.getDrawingCache();
        if (bitmap != null) {
            ScreenUtils.blurImageView(bitmap, backgroundImage);
        }
        return true;
    }

    private void showNotAllowDialog() {
        // Built on first use and reused after that; onDestroy dismisses it and clears the field.
        if (notAllowDialog == null) {
            notAllowDialog = new ConfirmDialog(this);
            notAllowDialog.init();
            notAllowDialog.setMessage(ResourceManager.getInstance().getString(R.string.upload_not_allow));
            notAllowDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle handle, int which) {
                    handle.cancel();
                }
            });
        }
        notAllowDialog.show();
    }

    private void submitUpload() {
        // Trimmed text is used, and an empty result gets the stock "no description" text.
        description = descEdit.getText().toString().trim();
        if (description.length() == 0) {
            description = ResourceManager.getInstance().getString(R.string.work_desc_is_empty);
        }
        if (isPrivate) {
            mySong.privacy = 1;
        } else {
            mySong.privacy = 0;
        }
        // MainActivity opens before the upload starts, with the MV flag, the discover tab and the
        // invited friends.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("extra_is_mv", mediaType == 1);
        intent.putExtra("tab_discover", true);
        intent.putExtra("extra_share_users", shareUsers);
        startActivity(intent);
        mySong.desc = description;
        // The stored song gets the description and privacy before SongUploader starts, and then
        // this screen closes.
        MySongStore.getInstance(getApplicationContext()).updateSong(mySong);
        new SongUploader().startUpload(mySong, description, syncFamilyFlag);
        finish();
    }

    private void showErrorDialog(String msg) {
        // A fresh dialog is built for each message; its OK button only closes it.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                dialog.cancel();
            }
        });
        dialog.setTitle(ResourceManager.getInstance().getString(R.string.tip_hsing));
        dialog.setMessage(msg);
        dialog.init();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 101 is handled, and it is handed to PhotoPicker2.
        if (requestCode == 101) {
            PhotoPicker2.onPermissionResult(grantResults, this);
        }
    }

    @Override
    public void onResponse(PairKey data) {
        // Network changes reported by the service show the traffic tip once for as long as
        // application flag 3 stays set.
        if (data != null && data.row == 2 && !HSingApplication.getFlags()[3]) {
            showTrafficTips();
            HSingApplication.getFlags()[3] = true;
        }
    }

    public void showTrafficTipsIfNeeded() {
        // Checked once from onCreate and guarded by flag 2, separately from onResponse's flag 3,
        // so each route can show the tip once.
        PairKey data = NetworkMonitor.getNetworkInfo();
        if (data != null
                && data.row == 2
                && !HSingApplication.getFlags()[2]) {
            showTrafficTips();
            HSingApplication.getFlags()[2] = true;
        }
    }

    private void showTrafficTips() {
        // The tip is centred and raised by 50 dp.
        Toast toast = ToastUtils.createCustomToast(getApplicationContext(), R.string.net_traffic_load_tips, 3000);
        toast.setGravity(Gravity.CENTER, 0,
                ScreenUtils.dipToPx(-50f));
        toast.show();
    }

    private void showNeverPublicDialog(Context context) {
        // The dialog is reused, but its message and both buttons are set again on each call. OK
        // saves the trimmed text to the local store without uploading and closes the screen;
        // Cancel only closes the dialog. Each action reports its own analytics event.
        if (neverPublicDialog == null) {
            neverPublicDialog = new ConfirmDialog(this);
        }

        neverPublicDialog.setMessage(ResourceManager.getInstance().getString(R.string.work_never_public));
        neverPublicDialog.setGravity(Gravity.CENTER);
        neverPublicDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                neverPublicDialog.cancel();
                Analytics.reportEvent(100115);
            }
        });
        neverPublicDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                description = descEdit.getText().toString().trim();
                mySong.desc = description;
                MySongStore.getInstance(getApplicationContext()).updateSong(mySong);
                finish();
                Analytics.reportEvent(100114);
            }
        });
        neverPublicDialog.show();
        Analytics.reportEvent(100113);
    }


}
