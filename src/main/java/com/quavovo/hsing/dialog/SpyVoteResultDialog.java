/*
 * Shows a short-lived dialog with a vote outcome: a title chosen by the outcome type and up to six
 * player slots, each with an avatar and a seat number. The seat numbers and avatars come from the
 * native group-room layer. The constructor inflates the layout once, and onCreate attaches it to
 * the window on first show. showResult shows the dialog and posts a delayed message to a Handler
 * that dismisses it. onDismiss clears pending messages, so a timer from an earlier call cannot
 * close a later showing early.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.GRoomJNI;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.GRoomVoteInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.RoundImageView;

import java.util.ArrayList;

public class SpyVoteResultDialog extends BaseDialog implements DialogInterface.OnDismissListener{
    private TextView titleView;
    private View contentView;
    private Handler handler;
    /**
     * The two view arrays and the two id arrays are parallel: slot i always pairs portraitIds[i]
     * with numberIds[i]. Their size of six matches the loop bounds below.
     */
    private RoundImageView[] portraitViews = new RoundImageView[6];
    private TextView[] positionViews = new TextView[6];
    private int[] portraitIds = {R.id.spy_vote_result_portrait1, R.id.spy_vote_result_portrait2,
            R.id.spy_vote_result_portrait3, R.id.spy_vote_result_portrait4, R.id.spy_vote_result_portrait5,
            R.id.spy_vote_result_portrait6};
    private int[] numberIds = {R.id.spy_vote_result_num1, R.id.spy_vote_result_num2, R.id.spy_vote_result_num3,
            R.id.spy_vote_result_num4, R.id.spy_vote_result_num5, R.id.spy_vote_result_num6};

    public SpyVoteResultDialog(Context context) {
        super(context, R.style.dialog);

        //注解7 给弹窗设置消失事件
        setOnDismissListener(this);
        //注解8 获取xml文件布局
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_spy_vote_result, null);
        //注解9 获取title文本框控件
        titleView = contentView.findViewById(R.id.spy_vote_result_title);
        //注解10 遍历每个头像与数字文本框
        for(int i = 0; i < 6; i++){
            portraitViews[i] = contentView.findViewById(portraitIds[i]);
            positionViews[i] = contentView.findViewById(numberIds[i]);
        }
        //注解11 获取title2文本框控件
        TextView titleAgainView = contentView.findViewById(R.id.spy_vote_result_title2);
        //注解12 设置文本
        titleAgainView.setText(ResourceManager.getInstance().getString(R.string.talk_again));

        //注解13 初始化handle，加接口回调
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                dismiss();
            }
        };
    }

    public void showResult(int type, ArrayList<Integer> players){
        //注解15 显示弹窗
        super.show();
        //注解16 延时1.4s后关闭
        handler.sendEmptyMessageDelayed(0, 1400);
        //注解19 初始化string，群体再次开始
        if(type == GRoomVoteInfo.ENV_AGAIN)
            titleView.setText(ResourceManager.getInstance().getString(R.string.all_people_again));
        else if(type == GRoomVoteInfo.ENV_PK){
            //注解20 初始化string，PK再次开始
            titleView.setText(ResourceManager.getInstance().getString(R.string.pk_again));
        }
        //注解21 遍历头像与数字文本框
        for(int i = 0; i < 6; i++){
            //注解22 （控件）可见性=可见
            if(i < players.size()) {
                positionViews[i].setVisibility(View.VISIBLE);
                portraitViews[i].setVisibility(View.VISIBLE);
                //注解24 通过用户id在GRoom获取玩家信息
                GRoomUserInfo userInfo = GRoomJNI.fetchGRoomUserInfo(players.get(i));
                if(userInfo != null){
                    //注解25 设置编号文本，等于用户的位置
                    positionViews[i].setText(userInfo.getPropers().getPosition() + "");
                    //注解26 加载小头像
                    ImageLoader.getInstance().displayImage(userInfo.getSmallHeadImg(), portraitViews[i], HSingApplication.optionsDefault);
                }
            }else{
                //注解31 如果列表大小小于4，控件不可见
                if(players.size() < 4){
                    positionViews[i].setVisibility(View.GONE);
                    portraitViews[i].setVisibility(View.GONE);
                }else {
                    //注解32 否则控件不可见但占有空间
                    positionViews[i].setVisibility(View.INVISIBLE);
                    portraitViews[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注解33 获取弹窗的窗口信息
        Window window = getWindow();
        //注解34 设置内容布局
        window.setContentView(contentView);
        //注解35 获取弹窗属性
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is 230dp wide, as tall as its content, centered, and dims the screen behind
        // it by 0.6.
        lp.width = ScreenUtils.dipToPx(230);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.6f;
        lp.windowAnimations = R.style.SpyCardEnter;
        //注解36 重新设置window
        window.setAttributes(lp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    //注解37 重写消失事件
    @Override
    public void onDismiss(DialogInterface dialog) {
        //注解38 移除所有回调和消息
        handler.removeCallbacksAndMessages(null);
    }
}
