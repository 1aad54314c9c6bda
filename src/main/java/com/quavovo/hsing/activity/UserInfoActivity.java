/*
 * Lets the signed-in user view and edit their profile: portrait, nick, gender, zone, birthday and
 * signature. initView reads the current user from UserInfoManager into the row text views, and
 * each row click opens an editor, picker or dialog. Edits go out through UpdateBaseInfoTask, whose
 * first argument is the modify type (1 nick, 3 zone, 4 sign, 5 birthday). Results come back later
 * as event 401, and onEvent then updates the matching row and dismisses any loading dialog.
 * Portrait changes go through PhotoPicker2: event 108 starts an upload and event 104 reports it.
 * EventBus registration happens in onCreate after initView and is undone in onDestroy.
 */
package com.quavovo.hsing.activity;

import JNI.pack.LocateInterface;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.mvp.CountryCodeAct;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.EditParam;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.PortraitUploadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.request.UpdateBaseInfoTask;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.GenderDialogHelper;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.DialogHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

public class UserInfoActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber{


   private LinearLayout portraitLayout;
    private LinearLayout nickLayout;
    private LinearLayout sexLayout;
    private LinearLayout zoneLayout;
    private LinearLayout birthdayLayout;
    private LinearLayout signLayout;
    private TextView nickText;
    private TextView roomIdText;
    private TextView sexText;
    private TextView zoneText;
    private TextView birthdayText;


    private TextView signText;
    private ImageView avatarView;
    /**
     * Snapshot of the current user taken in initView and read by onClick for the gender dialog's
     * starting value; the nick and sign editors re-read UserInfoManager instead, so they start
     * from the latest saved text.
     */
    private UserInfo user;
    /**
     * Rebuilt on every showDatePicker call, so its starting date follows whatever birthday text is
     * on screen at that moment.
     */
    private DatePickerDialog datePicker;


    /**
     * Opens EditActivity prefilled with the current nick, limited to 1–20 bytes, with spaces
     * filtered unless ApiConfig.isSpecialChannel() is true. Event id 401 tags the edit so the save
     * result reaches onEvent. extra_allow_enter is passed as false here; the sign editor does not
     * set it.
     */
    private void showNickEditor() {
        Intent intent = new Intent(UserInfoActivity.this, EditActivity.class);

        // input rules
        EditParam param = new EditParam();
        param.mContent = UserInfoManager.getInstance().getCurrentUser().nick;
        param.mHint = ResourceManager.getInstance().getString(R.string.please_input_nick);
        param.mMaxByteLength = 20;
        param.mMinByteLength = 1;
        param.mFilterSpace = !ApiConfig.isSpecialChannel();
        param.mTitle = ResourceManager.getInstance().getString(R.string.nick);
        param.mOnSaveListener = new NickSaveListener();
        param.mEventId = 401;
        intent.putExtra("edit_param", param);
        intent.putExtra("extra_allow_enter", false);
        ActivityNavigator.startActivitySafely(this, intent);
    }
    /**
     * Being a static nested class, it keeps no reference to this activity; onSave sends modify
     * type 1 under the field name nick, and onEvent later shows the echoed value in the nick row.
     */
    private static class NickSaveListener extends EditActivity.SaveCallback{

        @Override
        public void onSave(String content) {
            new UpdateBaseInfoTask(1, "nick", content, null).updateBaseInfo();
        }
    }

    /**
     * Same flow as the nick editor, but it allows 0–60 bytes, so an empty signature can be
     * confirmed, and it sets neither space filtering nor extra_allow_enter.
     */
    private void showSignEditor() {
        Intent intent = new Intent(UserInfoActivity.this, EditActivity.class);
        EditParam param = new EditParam();
        param.mContent = UserInfoManager.getInstance().getCurrentUser().sign;
        param.mHint = ResourceManager.getInstance().getString(R.string.no_sign);
        param.mMaxByteLength = 60;
        param.mMinByteLength = 0;
        param.mTitle = ResourceManager.getInstance().getString(R.string.sign);
        param.mOnSaveListener = new SignSaveListener();
        param.mEventId = 401;
        intent.putExtra("edit_param", param);
        ActivityNavigator.startActivitySafely(this, intent);
    }
    private static class SignSaveListener extends EditActivity.SaveCallback{

        @Override
        public void onSave(String content) {
            // An empty input is replaced by the no_sign string before sending, so the request
            // carries that text rather than an empty value.
            if(content.isEmpty()){
                content = ResourceManager.getInstance().getString(R.string.no_sign);
            }else{
                // line breaks become single spaces
                content = content.replaceAll("\r\n{1,}", " ");
                // The CRLF pass above runs first so that one CRLF becomes one space instead of
                // two; the lone-CR and lone-LF passes then catch the rest, e.g. "a\r\nb" and
                // "a\n\nb" both end as "a b".
                content = content.replaceAll("\r{1,}", " ");
                content = content.replaceAll("\n{1,}", " ");
            }
            // Modify type 4 sends the cleaned text; onEvent shows no_fill_in if the echoed value
            // is empty.
            new UpdateBaseInfoTask(4, "sign", content, null).updateBaseInfo();
        }
    }

    /**
     * Seeds a date dialog from the birthday text on screen and falls back to 1995-01-01 when that
     * text is empty, is still the select_birthday_date placeholder, or does not split into at
     * least three dash parts.
     */
    private void showDatePicker() {
        final String currentBirthday = birthdayText.getText().toString().trim();
        AppLogger.debug("UserInfoActivty","showDatePicker:"+currentBirthday);
        // create a DatePickerDialog
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added back and no zero padding is
                // applied: picking 5 March 2001 gives month 2 and the string "2001-3-5".
                String newBirthday = year+"-"+(month+1)+"-"+dayOfMonth;
                // Saves only when the picker is still shown and the new string differs both from
                // the text the dialog opened with and from the placeholder text.
                if(datePicker.isShown()){
                    if(!newBirthday.equals(currentBirthday)){// check birthday date with before selected birthday date
                        if(!newBirthday.equals(ResourceManager.getInstance().getString(R.string.select_birthday_date))){// check birthday date with default date text
                            saveBirthday(newBirthday);
                        }
                    }
                }
            }
        };
        // The default splits into year 1995, month 0 (January in the picker's zero-based months)
        // and day 1.
        String defaultStr = "1995-01-01";
        int year = Integer.valueOf(defaultStr.split("-")[0]);
        int month = Integer.valueOf(defaultStr.split("-")[1]) - 1;
        int day = Integer.valueOf(defaultStr.split("-")[2]);

        if(!TextUtils.isEmpty(currentBirthday)
                && !currentBirthday.equals(ResourceManager.getInstance().getString(R.string.select_birthday_date))){
            if(currentBirthday.split("-").length>=3){
                String[] strDate = currentBirthday.split("-");
                // If one part fails to parse, the parts before it keep their parsed values and the
                // rest stay at the default, e.g. "2000-xx-10" opens on 2000-01-01.
                try {
                    year = Integer.parseInt(strDate[0]);
                    month = Integer.parseInt(strDate[1]) - 1;
                    day = Integer.parseInt(strDate[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                datePicker = new DatePickerDialog(DialogHelper.wrapContext(this), dateSetListener, year, month, day);
                datePicker.setCancelable(true);
            }else {
                datePicker = new DatePickerDialog(DialogHelper.wrapContext(this), dateSetListener, year, month, day);
                datePicker.setCancelable(true);
            }

        }else {
            datePicker = new DatePickerDialog(DialogHelper.wrapContext(this), dateSetListener, year, month, day);
            datePicker.setCancelable(true);
        }

        datePicker.show();
    }
    /**
     * Sends the date string as modify type 5 only when the network is connected, with a saving
     * dialog that onEvent dismisses when the 401 result arrives. Offline it shows a toast and
     * sends nothing; a null value does nothing.
     */
    private void saveBirthday(String year) {
        if (year != null) {
            if (NetworkMonitor.isNetworkConnected()){
                LoadingDialog2.showWithMessage(this, ResourceManager.getInstance().getString(R.string.saving), false);
                new UpdateBaseInfoTask(5, "birthday", year, null).updateBaseInfo();
            }else {
                ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            }
        }
    }
    /**
     * Sets the localized row labels, binds the views, fills them from the current user and makes
     * this activity the click listener of all six rows. It must run after setContentView, because
     * every view comes from findViewById.
     */
    private void initView() {
        /** update language */
        TextView tvPortrait = findViewById(R.id.tv_portrait);
        tvPortrait.setText(ResourceManager.getInstance().getString(R.string.portrait));
        TextView tvNick = findViewById(R.id.tv_nick);
        tvNick.setText(ResourceManager.getInstance().getString(R.string.nick));
        TextView tvUid = findViewById(R.id.tv_uid);
        tvUid.setText(ResourceManager.getInstance().getString(R.string.uid));
        TextView tvGender = findViewById(R.id.tv_gender);
        tvGender.setText(ResourceManager.getInstance().getString(R.string.gender));
        TextView tvZone = findViewById(R.id.tv_zone);
        tvZone.setText(ResourceManager.getInstance().getString(R.string.zone));
        TextView tvBirthday = findViewById(R.id.tv_birthday);
        tvBirthday.setText(ResourceManager.getInstance().getString(R.string.birthday));
        TextView tvSign = findViewById(R.id.tv_sign);
        tvSign.setText(ResourceManager.getInstance().getString(R.string.sign));


        user = UserInfoManager.getInstance().getCurrentUser();

        avatarView = (ImageView) findViewById(R.id.activity_user_info_portrait_iv);
        ImageLoader.getInstance().displayImage(user.headImg, avatarView, HSingApplication.optionsDefault);

        portraitLayout = (LinearLayout) findViewById(R.id.activity_user_info_portrait_layout);
        nickLayout = (LinearLayout) findViewById(R.id.activity_user_info_nick_layout);
        sexLayout = (LinearLayout) findViewById(R.id.activity_user_info_sex_layout);
        zoneLayout = (LinearLayout) findViewById(R.id.activity_user_info_zone_layout);
        birthdayLayout = (LinearLayout) findViewById(R.id.activity_user_info_birthday_layout);
        signLayout = (LinearLayout) findViewById(R.id.activity_user_info_sign_layout);


        nickText = (TextView) findViewById(R.id.activity_user_info_nick_tv);
        roomIdText = (TextView) findViewById(R.id.activity_user_info_room_id_tv);
        sexText = (TextView) findViewById(R.id.activity_user_info_sex_tv);
        zoneText = (TextView) findViewById(R.id.activity_user_info_zone_tv);
        birthdayText = (TextView) findViewById(R.id.activity_user_info_birthday_tv);
        signText = (TextView) findViewById(R.id.activity_user_info_sign_tv);

        nickText.setText(user.nick);
        roomIdText.setText(user.uid + "");
        // sex 0 shows boy; any other value shows girl.
        sexText.setText(user.sex == 0 ? ResourceManager.getInstance().getString(R.string.boy)
                : ResourceManager.getInstance().getString(R.string.girl));
        // Both an empty zone and the literal string "null" show no_fill_in; the signature below
        // follows the same rule.
        if(TextUtils.isEmpty(user.zone)){
            zoneText.setText(ResourceManager.getInstance().getString(R.string.no_fill_in));
        }else if(user.zone.equals("null")){
            zoneText.setText(ResourceManager.getInstance().getString(R.string.no_fill_in));
        }else{
            zoneText.setText(user.zone);
        }

        if(TextUtils.isEmpty(user.sign)){
            signText.setText(ResourceManager.getInstance().getString(R.string.no_fill_in));
        }else if(user.sign.equals("null")){
            signText.setText(ResourceManager.getInstance().getString(R.string.no_fill_in));
        }else{
            signText.setText(user.sign);
        }
        portraitLayout.setOnClickListener(this);
        nickLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        zoneLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        signLayout.setOnClickListener(this);



        // An empty value or "0000-00-00" shows the select_birthday_date placeholder, and
        // showDatePicker and onDateSet compare against that same placeholder text.
        String birthday = UserInfoManager.getInstance().getCurrentUser().birthday;

        if (!TextUtils.isEmpty(birthday) && !birthday.equals("0000-00-00")){
            birthdayText.setText(birthday);
        }else{
            birthdayText.setText(ResourceManager.getInstance().getString(R.string.select_birthday_date));
        }



    }

    /**
     * Request 101 is the zone picker started from onClick; every other request code goes to
     * PhotoPicker2 for the portrait flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         if(requestCode == 101) {
            if(data!=null ){
                // For one app name the picker is CountryCodeAct: it returns a Country under
                // "country", which is saved under countryZone. Otherwise SelectZoneActivity's
                // extra_id and extra_name are saved under zone, with id 0 when the extra is
                // absent.
                if (ApiConfig.appName.equals("gosing")) {
                    Country country = (Country) data.getSerializableExtra("country");
                    if (country != null) {
                        int id = country.code;
                        String name = country.name;
                        // Picking the zone already held returns at once, with no request and no
                        // loading dialog; this return also skips super.onActivityResult.
                        if(name!=null && name.equals(UserInfoManager.getInstance().getCurrentUser().zone)){
                            return;
                        }
                        // onEvent dismisses this dialog when the 401 result arrives, whether it
                        // reports success or failure.
                        LoadingDialog2.show(this);
                        new UpdateBaseInfoTask(3, "countryZone",
                                id, name).updateBaseInfo();
                    }
                } else {
                    int id = data.getIntExtra("extra_id", 0);
                    String name = data.getStringExtra("extra_name");
                    if(name!=null && name.equals(UserInfoManager.getInstance().getCurrentUser().zone)){
                        return;
                    }
                    LoadingDialog2.show(this);
                    new UpdateBaseInfoTask(3, "zone",
                            id, name).updateBaseInfo();
                }
            }
        } else {
            PhotoPicker2.onActivityResult(this, requestCode, resultCode, data);
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches by row id. The zone row uses request code 101, so its pick comes back to
     * onActivityResult.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.activity_user_info_portrait_layout:// headPortrait
                // PhotoPicker2's results return through onActivityResult and
                // onRequestPermissionsResult; onEvent reacts to the clip event 108 by starting the
                // upload.
                PhotoPicker2.pickPhoto(this, "portrait.jpg");
                break;
            case R.id.activity_user_info_nick_layout:// nick
                showNickEditor();
                break;
            case R.id.activity_user_info_sex_layout:// sex
                GenderDialogHelper.showGenderDialog(this, user.sex);
                break;
            case R.id.activity_user_info_zone_layout: {// zone
                Intent intent;
                if (ApiConfig.appName.equals("gosing")) {
                    intent = new Intent(this, CountryCodeAct.class);
                } else {
                    intent = new Intent(this, SelectZoneActivity.class);
                }
                startActivityForResult(intent, 101);
                break;
            }
            case R.id.activity_user_info_birthday_layout:// birthday
                showDatePicker();
                break;
            case R.id.activity_user_info_sign_layout:// sign
                showSignEditor();
                break;
        }
    }

    /**
     * initView runs before registration so the text views already exist when the first event is
     * delivered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ToolbarHelper.setTitleWithBackButton(getToolbar(), UserInfoActivity.this,
                ResourceManager.getInstance().getString(R.string.edit_info), backListener);

        initView();
        EventBus.getInstance().register(this, new int[]{
                401,// user info updated
                104,// portrait uploaded
                108// portrait clipped
        });
    }



    /**
     * Unregisters before super so no event reaches a destroyed screen, and closes the gender
     * dialog if it is open.
     */
    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        GenderDialogHelper.closeGenderDialog();
        super.onDestroy();
    }

    /**
     * Only request 101 is passed to PhotoPicker2; other codes are ignored, and super is not
     * called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 101) {
            PhotoPicker2.onPermissionResult(grantResults, UserInfoActivity.this);
        }
    }

    /**
     * Drops events once the activity is finishing, so views of a closing screen are left
     * untouched. For 401, message.extra holds the modify type and message.data the new value.
     */
    @Override
    public void onEvent(EventBus.EventMessage message) {
        if (isFinishing()) {
            return;
        }
        AppLogger.debug("UserInfoActivty", "onEvent:" + message.code);
        switch (message.code) {
            case 401:// 用户修改信息

                // A failed update of any type dismisses the loading dialog and shows a retry
                // toast.
                if (!message.success) {
                    LoadingDialog2.dismiss();
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.modify_fail_retry));
                    return;
                }
                // extra is cast to int as the modify type. The nick and sign cases do not dismiss
                // a loading dialog, since their save path never shows one.
                int modifyType = (int) message.extra;
                switch (modifyType){
                    case 1:// nick
                        nickText.setText(message.data.toString());
                        break;
                    case 4:// sign
                        if(TextUtils.isEmpty(message.data.toString())){
                            signText.setText(ResourceManager.getInstance().getString(R.string.no_fill_in));
                        }else{
                            signText.setText(message.data.toString());
                        }
                        break;
                    case 3:// zone
                        LoadingDialog2.dismiss();
                        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.modify_success));
                        // The zone text is taken from UserInfoManager rather than from the event
                        // data, so it shows whatever zone the current user holds at this point.
                        zoneText.setText(UserInfoManager.getInstance().getCurrentUser().zone);
                        break;
                    case 2:// sex
                        LoadingDialog2.dismiss();
                        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.modify_success));
                        // A sex value of 0 maps to boy and to LocateInterface sex 1; any other
                        // value maps to girl and to sex 2.
                        int newSex = (int) message.data;
                        if (newSex == 0) {
                            sexText.setText(ResourceManager.getInstance().getString(R.string.boy));
                            LocateInterface.PosLocateSetSex(1);
                            AppLogger.info("location=======","LocateInterface.PosLocateSetSex1");
                        } else {
                            sexText.setText(ResourceManager.getInstance().getString(R.string.girl));
                            LocateInterface.PosLocateSetSex(2);
                            AppLogger.info("location=======","LocateInterface.PosLocateSetSex2");
                        }
                        break;
                    case 5:// birthday
                        LoadingDialog2.dismiss();
                        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.modify_success));
                        String birthday = UserInfoManager.getInstance().getCurrentUser().birthday;
                        birthdayText.setText(birthday);
                        break;

                }

                break;

            // handleError is checked first, and when it returns true only the failure toast
            // appears. Otherwise success means data holds the new Bitmap for the portrait view.
            case 104:// uploadPortrait
                LoadingDialog2.dismiss();
                if (message.handleError()) {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.upload_portrait_fail));
                    return;
                }
                if (message.success) {
                    avatarView.setImageBitmap((Bitmap) message.data);
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.modify_success));
                } else {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.upload_portrait_fail));
                }
                break;

            // After a clip, the upload runs on the long-task pool behind a saving dialog; its
            // outcome arrives as event 104, which dismisses that dialog.
            case 108:// clipPortrait
                LoadingDialog2.showWithMessage(this, ResourceManager.getInstance().getString(R.string.saving), false);
                ThreadPoolManager.getInstance().executeLong(new PortraitUploadTask());
                break;

        }
    }



}
