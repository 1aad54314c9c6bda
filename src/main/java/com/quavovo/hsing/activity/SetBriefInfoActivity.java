/*
 * Collects a new user's nickname, gender, region, birthday and avatar, then submits them through
 * BaseInfoUpdater. The Done click checks the fields in a fixed order, shows a loading dialog and
 * calls updateBaseInfo; the result comes back through onBaseInfoUpdated, which opens RecomFocusAct
 * or MainActivity and finishes. The region is picked in another activity under request code 1
 * (CountryCodeAct when ApiConfig.appName is "gosing", SelectZoneActivity2 otherwise) and lands in
 * country or zone. The avatar comes from PhotoPicker2, and the cropped file is read under request
 * code 3. The back key is blocked, and the form is saved and restored across recreation.
 */
package com.quavovo.hsing.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.mvp.CountryCodeAct;
import com.quavovo.hsing.activity.mvp.RecomFocusAct;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.Zone;
import com.quavovo.hsing.utils.AppFlavor;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.BaseInfoUpdater;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.http.DialogHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LengthLimitWatcher;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.TipPopup;

import java.io.File;

public class SetBriefInfoActivity extends BasicUmengReportActivity implements View.OnClickListener, BaseInfoUpdater.BaseInfoListener, View.OnFocusChangeListener {

    private RoundImageView avatarView;
    private RadioButton manRadio;
    private RadioButton womanRadio;
    private EditText nickEdit;
    private TextView zoneView;
    private TextView birthdayView;
    private DatePickerDialog birthdayDialog;
    private View anchorView;
    /**
     * Set only on the non-"gosing" paths: the region result and the restored state.
     */
    private Zone zone;
    /**
     * Set by the "gosing" region result, by the prefill in initViews and by the restored state.
     * Both country and zone go to updateBaseInfo.
     */
    private Country country;
    private TextView doneView;
    private RelativeLayout zoneLayout;
    private RelativeLayout birthdayLayout;
    /**
     * Done is refused while this is null. It is filled from the network avatar, the cropped file
     * or the restored portrait path.
     */
    private Drawable avatarDrawable;
    private boolean nickChanged;
    /**
     * nickLength and nickByteLength are recomputed from the trimmed text on each edit.
     */
    private int nickLength;
    private int nickByteLength;
    // 超过20个字节提示
    private boolean nickOverLimitShown;

    private void initViews() {
        nickEdit = (EditText) findViewById(R.id.profile_nick_et);
        nickEdit.setHint(ResourceManager.getInstance().getString(R.string.fill_nink));
        avatarView = (RoundImageView) findViewById(R.id.profile_avatar_riv);
        doneView = (TextView) findViewById(R.id.profile_done_tv);
        doneView.setText(ResourceManager.getInstance().getString(R.string.done));
        RoundImageView cameraView = (RoundImageView) findViewById(R.id.profile_camera_riv);
        manRadio = (RadioButton) findViewById(R.id.profile_sex_man_rb);
        manRadio.setText(ResourceManager.getInstance().getString(R.string.male));
        womanRadio = (RadioButton) findViewById(R.id.profile_sex_woman_rb);
        womanRadio.setText(ResourceManager.getInstance().getString(R.string.female));
        zoneLayout = (RelativeLayout) findViewById(R.id.profile_zone_rlayout);
        birthdayLayout = (RelativeLayout) findViewById(R.id.profile_birthday_rlayout);
        zoneView = (TextView) findViewById(R.id.profile_zone_tv);
        zoneView.setHint(ResourceManager.getInstance().getString(R.string.fill_hometown));
        birthdayView = (TextView) findViewById(R.id.profile_birthday_tv);
        birthdayView.setHint(ResourceManager.getInstance().getString(R.string.fill_birthday));
        avatarView.setRing(2f, HSingApplication.getInstance().getResources().getColor(R.color.pure_white));
        anchorView = findViewById(R.id.profile_anchor_view);
        setFocusedEditText(nickEdit);
        // After the parent watcher, each edit measures the trimmed nickname in characters and
        // through StringUtils.getGbkLength.
        nickEdit.addTextChangedListener(new LengthLimitWatcher(nickEdit, 20, true) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nickLength = s.toString().trim().length();
                nickByteLength = StringUtils.getGbkLength(s.toString().trim());
                // The toast shows once per crossing. Typing up to 20 shows it, 21 does not show it
                // again, deleting back to 19 re-arms it, and returning to 20 shows it again.
                if (nickByteLength >= 20) {
                    if (!nickOverLimitShown) {
                        ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.nick_over_20_byte);
                        nickOverLimitShown = true;
                    }
                } else {
                    nickOverLimitShown = false;
                }
                if (nickLength > 0) {
                    if (!nickChanged) {

                    }
                }
            }
        });
        nickEdit.setOnFocusChangeListener(this);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked and cropped photo comes back through onActivityResult, and the
                // permission answer through onRequestPermissionsResult.
                PhotoPicker2.pickPhoto(SetBriefInfoActivity.this, "portrait.jpg");
                Analytics.reportEventNow(100023);
            }
        });
        TextView skipView = (TextView) findViewById(R.id.skip_tv);
        skipView.setText(HSingApplication.getStringRes(R.string.skip));
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.reportEventNow(100175);
                // Skip leaves without submitting anything, going to RecomFocusAct when
                // AppFlavor.isGosingLoggedIn and to MainActivity otherwise, then finishes.
                if (AppFlavor.isGosingLoggedIn()) {
                    Intent intent = new Intent(SetBriefInfoActivity.this, RecomFocusAct.class);
                    SetBriefInfoActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(SetBriefInfoActivity.this, MainActivity.class);
                    SetBriefInfoActivity.this.startActivity(intent);
                }
                SetBriefInfoActivity.this.finish();
            }
        });
        TextView welcomeTv = (TextView) findViewById(R.id.welcome_tv);
        welcomeTv.setText(HSingApplication.getStringRes(R.string.welcome_to));
        TextView fillBriefTv = (TextView) findViewById(R.id.fill_brief_tv);
        fillBriefTv.setText(HSingApplication.getStringRes(R.string.fill_brief));
        // Prefills from the current user. The region is shown only when countryZoneCode maps to a
        // known country, and the nickname and avatar are always copied.
        if (AppFlavor.isGosingLoggedIn()) {
            UserInfo info = UserInfoManager.getInstance().getCurrentUser();
            if (info != null) {
                Country country = CountryManager.getInstance().getCountry(info.countryZoneCode);
                if (country != null) {
                    this.country = country;
                    zoneView.setText(this.country.name);
                }
                nickEdit.setText(info.nick);
                ImageLoader.getInstance().loadImage(info.getSmallHeadImg(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // When the image is null, the previous avatarDrawable (null at first) is
                        // what gets set on the view.
                        if (loadedImage != null) {
                            avatarDrawable = new BitmapDrawable(getResources(), loadedImage);
                        }
                        avatarView.setImageDrawable(avatarDrawable);
                    }
                });
            }
        }
    }

    private void bindClickListeners() {
        doneView.setOnClickListener(this);
        zoneLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        birthdayView.setOnClickListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    private void showBirthdayPicker() {
        // The current text decides the picker's starting date.
        String oldBirthday = birthdayView.getText().toString().trim();
        AppLogger.debug("SelectZoneActivty", "showDatePicker:" + oldBirthday);

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker startDatePicker, int startYear, int startMonthOfYear, int startDayOfMonth) {
                // DatePicker months are zero-based, hence +1. Picking 5 March 2001 (month index 2)
                // writes "2001-3-5", with no zero padding.
                String startTimeStr = startYear + "-" + (startMonthOfYear + 1) + "-" + (startDayOfMonth);
                birthdayView.setText(startTimeStr);
            }
        };
        // Default start date: the split gives 1995, 1, 1, and the dialog gets month index 0.
        String birthdayInit = "1995-01-01";
        int year = Integer.valueOf(birthdayInit.split("-")[0]);
        int month = Integer.valueOf(birthdayInit.split("-")[1]);
        int day = Integer.valueOf(birthdayInit.split("-")[2]);

        // Empty text, or text with fewer than three dash-separated parts, starts at the default;
        // any parts after the third are ignored.
        if (TextUtils.isEmpty(oldBirthday) || oldBirthday.split("-").length < 3) {
            birthdayDialog = new DatePickerDialog(DialogHelper.wrapContext(this), onDateSetListener, year, (month - 1), day);
            birthdayDialog.setCancelable(true);
        } else {
            String[] birthdayStyle = oldBirthday.split("-");

            // Parsing stops at the first bad part and keeps the defaults for the rest. "2000-x-3"
            // gives year 2000, month 1 and day 1.
            try {
                year = Integer.parseInt(birthdayStyle[0]);
                month = Integer.parseInt(birthdayStyle[1]);
                day = Integer.parseInt(birthdayStyle[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // month - 1 converts back to the picker's zero-based month.
            birthdayDialog = new DatePickerDialog(DialogHelper.wrapContext(this), onDateSetListener, year, month - 1, day);
            birthdayDialog.setCancelable(true);
        }
        birthdayDialog.show();
    }


    @Override
    protected void isActivityAlive() {
        Analytics.reportEventNow(100019);
    }

    @Override
    protected void unregisterLogoutReceiver() {
        Analytics.reportEventNow(100020);
    }


    @Override
    public void onBaseInfoUpdated(boolean success) {
        // The loading dialog opened by the Done click is closed whether the update succeeded or
        // failed.
        LoadingDialog2.dismiss();
        if (success) {
            if (AppFlavor.isGosingLoggedIn()) {
                Intent it = new Intent(this, RecomFocusAct.class);
                startActivity(it);
            } else {
                Intent it = new Intent(this, MainActivity.class);
                // Only the non-"gosing" path asks MainActivity to upload the portrait.
                it.putExtra("need_upload_portrait", true);
                startActivity(it);
            }
            finish();
        } else {
            // On failure the user stays on the form and can press Done again.
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.upload_fail);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("SetBriefInfoActivity", "onActivityResult:" + requestCode + " " + resultCode);
        // Only request 1 with result code 2 is a region pick. Any other combination, including
        // request 1 with another result code, falls to the else branch.
        if (requestCode == 1 && resultCode == 2) {
            if (ApiConfig.appName.equals("gosing")) {
                // The "gosing" picker returns a Country under "country". Its mobile code is stored
                // only when it is non-zero.
                country = (Country) data.getSerializableExtra("country");
                if (country != null) {
                    zoneView.setText(country.name);
                    if (country.mobileCode != 0) {
                        AppPrefs.getInstance().setCountryCode(country.mobileCode);
                    }
                }
            } else {
                // Other builds receive a Zone under "zone_data".
                zone = (Zone) data.getSerializableExtra("zone_data");
                zoneView.setText(zone.name);
            }
        } else {
            if (requestCode == 3) { // 头像
                // Request 3 reads the cropped portrait file; Drawable.createFromPath returns null
                // when the file cannot be decoded, which leaves Done blocked.
                avatarDrawable = Drawable.createFromPath(FileUtils.getPortraitDir() + File.separator + "crop_portrait.jpg");
                avatarView.setImageDrawable(avatarDrawable);
            } else {
                // Every other request, including the picker's own, is handed to PhotoPicker2, and
                // super runs only on this non-region path.
                PhotoPicker2.onActivityResult(this, requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_done_tv: {
                String nick = nickEdit.getText().toString().trim();
                String zoneText = zoneView.getText().toString().trim();
                String birthdayText = birthdayView.getText().toString().trim();
                // Checks run in this order and the first failure shows its toast and stops. The
                // punctuation check comes before the emptiness check.
                if (StringUtils.isMostlyPunctuation(nick)) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.nick_cant_contain_expression);
                    return;
                }
                if (TextUtils.isEmpty(nick)) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.nick_is_empty);
                    return;
                }
                if (!manRadio.isChecked() && !womanRadio.isChecked()) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.sex_is_empty);
                    return;
                }
                // 0 for male, 1 for female
                int gender = manRadio.isChecked() ? 0 : 1;
                if (TextUtils.isEmpty(zoneText)) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.zone_is_empty);
                    return;
                }
                if (TextUtils.isEmpty(birthdayText)) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.birthday_is_empty);
                    return;
                }
                // Connectivity is checked only after every field is valid, and the avatar check
                // comes after it.
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                    return;
                }
                if (avatarDrawable == null) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.upload_portrait_is_better);
                    return;
                }
                // The dialog stays up until onBaseInfoUpdated dismisses it.
                LoadingDialog2.show(this, R.string.uploading, false);
                // The result is delivered to onBaseInfoUpdated, because onCreate added this
                // activity as a listener.
                BaseInfoUpdater.getInstance().updateBaseInfo(nick, gender, zone, country, birthdayText);
                Analytics.reportTypedEventChecked("register_complete_info_click", "", false);
                Analytics.reportEventNow(100024);
                break;
            }
            case R.id.profile_zone_rlayout: {
                String oldLocation = zoneView.getText().toString().trim();
                Intent intent = null;
                // Only the non-"gosing" picker gets the current region text as "extra_name".
                if (ApiConfig.appName.equals("gosing")) {
                    intent = new Intent(this, CountryCodeAct.class);
                } else {
                    intent = new Intent(this, SelectZoneActivity2.class);
                    intent.putExtra("extra_name", oldLocation);
                }
                // Request code 1 is the one onActivityResult treats as a region pick.
                startActivityForResult(intent, 1);
                Analytics.reportEventNow(100021);
                break;
            }
            case R.id.profile_birthday_rlayout:
            case R.id.profile_birthday_tv:
                showBirthdayPicker();
                Analytics.reportEventNow(100022);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_profile);
        BaseInfoUpdater.getInstance().addListener(this);
        getIntent().getBooleanExtra("extra_new_fb", false);
        initViews();
        bindClickListeners();
        // Set on every creation of this screen, including recreation.
        AppPreferences.getInstance().setShowRecomFocus(true);
        // "save" is written by onSaveInstanceState, so it is true only when the activity is being
        // recreated.
        boolean b = savedInstanceState != null ? savedInstanceState.getBoolean("save") : false;
        if (b) {
            String nick = savedInstanceState.getString("nick");
            if (nick != null) {
                nickEdit.setText(nick);
            }
            String zone = savedInstanceState.getString("zone");
            if (zone != null) {
                zoneView.setText(zone);
            }
            String birthday = savedInstanceState.getString("birthday");
            if (birthday != null) {
                birthdayView.setText(birthday);
            }
            boolean checkedMan = savedInstanceState.getBoolean("checkedMan");
            // Both radio states are restored as saved, so "no gender chosen" survives recreation.
            manRadio.setChecked(checkedMan);
            boolean checkedWoman = savedInstanceState.getBoolean("checkedWoman");
            womanRadio.setChecked(checkedWoman);
            // Only the object matching ApiConfig.appName is restored, the same one
            // onSaveInstanceState wrote.
            if (ApiConfig.appName.equals("gosing")) {
                country = (Country) savedInstanceState.getSerializable("mCountry");
            } else {
                this.zone = (Zone) savedInstanceState.getSerializable("mZone");
            }
            String portraitPath = savedInstanceState.getString("portraitPath");
            // The path is present only when an avatar existed at save time, and it always names
            // the cropped portrait file.
            if (!TextUtils.isEmpty(portraitPath)) {
                avatarDrawable = Drawable.createFromPath(portraitPath);
                avatarView.setImageDrawable(avatarDrawable);
            }
        } else {
            Analytics.reportTypedEventChecked("register_complete_info_into", "", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseInfoUpdater.reset();
        // Stops onBaseInfoUpdated calls to this destroyed activity.
        BaseInfoUpdater.getInstance().removeListener(this);
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumes back-key presses and shows a tip anchored to anchorView asking to complete
            // the information.
            TipPopup.show(this, anchorView, R.string.please_complete_info);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                // Request code 101 is the permission request answered by PhotoPicker2.
                PhotoPicker2.onPermissionResult(grantResults, SetBriefInfoActivity.this);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marker that tells onCreate a saved state is present.
        savedInstanceState.putBoolean("save", true);
        String nick = nickEdit.getText().toString().trim();
        String zone = zoneView.getText().toString().trim();
        String birthday = birthdayView.getText().toString().trim();
        boolean checkedMan = manRadio.isChecked();
        boolean checkedWoman = womanRadio.isChecked();
        savedInstanceState.putString("nick", nick);
        savedInstanceState.putString("zone", zone);
        savedInstanceState.putString("birthday", birthday);
        savedInstanceState.putBoolean("checkedMan", checkedMan);
        savedInstanceState.putBoolean("checkedWoman", checkedWoman);
        // Mirrors the branch in onCreate so the same key is read back.
        if (ApiConfig.appName.equals("gosing")) {
            savedInstanceState.putSerializable("mCountry", country);
        } else {
            savedInstanceState.putSerializable("mZone", this.zone);
        }
        if (avatarDrawable != null) {
            // Always the cropped file path, whatever the source of the avatar shown.
            String portraitPath = FileUtils.getPortraitDir() + File.separator + "crop_portrait.jpg";
            savedInstanceState.putString("portraitPath", portraitPath);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
