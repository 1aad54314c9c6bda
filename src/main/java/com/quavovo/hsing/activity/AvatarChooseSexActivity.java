/*
 * Lets the user choose a sex before an avatar profile is created, then opens the avatar screen.
 * Tapping the male or female image sets sex to 1 or 0 and highlights the choose button. Choose
 * then asks for confirmation, and confirming calls AvatarApi.createUser. Its result (event 6702)
 * triggers a user-info request, and that reply (6701) starts AvatarActivity for the returned uid
 * and closes this screen.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;

public class AvatarChooseSexActivity extends BasicActivity implements View.OnClickListener,EventBus.EventSubscriber{
    private Bitmap bitmap;
    /**
     * 1 for male, 0 for female, and -1 until one is tapped; the choose button does nothing while
     * it is -1.
     */
    private int sex=-1;
    private ImageView back;
    private ImageView maleIV;
    private ImageView femaleIV;
    private ImageView bg;
    private TextView choose;
    private ConfirmDialog chooseSexDialog;

    private void initView() {
        bg=(ImageView)findViewById(R.id.choose_sex_bg);
        back=(ImageView)findViewById(R.id.choose_sex_back);
        maleIV=(ImageView)findViewById(R.id.choose_sex_male);
        femaleIV=(ImageView)findViewById(R.id.choose_sex_female);
        choose=(TextView)findViewById(R.id.choose_sex_choose);
        choose.setText(ResourceManager.getInstance().getString(R.string.choose_sex));
        TextView msgTextView=((TextView)findViewById(R.id.choose_sex_msg));
        msgTextView.setText(ResourceManager.getInstance().getString(R.string.choose_sex_msg));

        // Kept in a field so onDestroy can recycle it; when decoding returns null the background
        // is left unset.
        bitmap= BitmapUtils.decodeSampledBitmap(this.getResources(), R.drawable.choose_sex_bg,null);
        if(bitmap!=null){
            @SuppressWarnings("deprecation")
			Drawable bitmapDrawable=new BitmapDrawable(bitmap);
            bg.setBackgroundDrawable(bitmapDrawable);
        }

        back.setOnClickListener(backListener);
        maleIV.setOnClickListener(this);
        femaleIV.setOnClickListener(this);
        choose.setOnClickListener(this);
    }


    private void showSexTipDialog(int resourceId){
        // Created once with its cancel button. The message and confirm button are replaced on
        // every call, so they match the sex chosen at that moment.
        if(chooseSexDialog==null){
            chooseSexDialog = new ConfirmDialog(this);
            chooseSexDialog.setGravity(Gravity.CENTER);
            chooseSexDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.choose_wrong), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle dialog, int selection) {
                    dialog.cancel();
                }
            });
        }
        chooseSexDialog.setMessage(ResourceManager.getInstance().getString(resourceId));
        chooseSexDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle dialog, int selection) {
                // Reads the sex field when confirm is tapped, not when the dialog was opened. The
                // result arrives as event 6702.
                AvatarApi.getInstance().createUser(sex,"");
                dialog.cancel();
            }
        });
        chooseSexDialog.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_sex_male:
                sex=1;
                maleIV.setImageResource(R.drawable.hook);
                femaleIV.setImageBitmap(null);
                choose.setTextColor(getResources().getColor(R.color.avatar_red));
                choose.setBackgroundResource(R.drawable.choose_sex_en);
                break;
            case R.id.choose_sex_female:
                sex=0;
                femaleIV.setImageResource(R.drawable.hook);
                maleIV.setImageBitmap(null);
                choose.setTextColor(getResources().getColor(R.color.avatar_red));
                choose.setBackgroundResource(R.drawable.choose_sex_en);
                break;
            case R.id.choose_sex_choose:
                if(sex==1){
                   showSexTipDialog(R.string.choose_male);
                }else if(sex==0){
                    showSexTipDialog(R.string.choose_female);
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_choose_sex);

        // Only these two event codes reach onEvent.
        final int[] events = new int[] {6702, 6701};

        EventBus.getInstance().register(this, events);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        // Recycled only after the activity is destroyed, when its background no longer needs the
        // pixels; the null check covers a failed decode.
        if(bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
            bitmap=null;
        }
    }


    @Override
    public void onEvent(final EventBus.EventMessage event) {
        if (isFinishing()) {
            return;
        }

        switch (event.code) {
            case 6702: // avatar user created
                // The loading dialog is shown only when creation succeeded and the returned flag
                // is true; any other result leaves the screen as it is.
                if(event.success&&(Boolean)event.data==true){
                    LoadingDialog2.show(this);
                    AvatarApi.getInstance().getUserInfo(HSingApplication.getInstance().getUid());
                }
                break;
            case 6701: // avatar user info received
            	// A successful reply for a uid other than the current user's is ignored, so
            	// another request's result cannot close this screen.
            	if(event.success&&(Integer)event.arg!=HSingApplication.getInstance().getUid()){
                    return;
                }
                LoadingDialog2.dismiss();
                if(event.success){
                    AvatarUserInfo userInfo=(AvatarUserInfo)event.data;
                    if(userInfo!=null){
                        Intent intent =new Intent(this,AvatarActivity.class);
                        intent.putExtra("extra_uid", userInfo.getUid());
                        startActivity(intent);
                    }
                }
                // Reached on success and on failure alike, so a failed info request also closes
                // this screen without opening the avatar screen.
                finish();
                break;

            default:
                break;
        }
    }
}
