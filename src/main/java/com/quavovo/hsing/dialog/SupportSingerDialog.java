/*
 * A dialog that offers to send a gift in support of the current performer. bindGift looks up the
 * gift by id and fills in its image, price and return amount, and it also stores a source tag and
 * a remark. When the user taps support, the dialog picks the target user and a room type string
 * from the current room. It then posts an EventBus message carrying them and closes; it does not
 * send the gift itself. The gift found by bindGift is kept in a static field shared by all
 * instances.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.BaseDialog;

import java.util.Locale;

public class SupportSingerDialog extends BaseDialog implements View.OnClickListener {
    private TextView returnMoneyView;
    private View contentView;
    private ImageView giftImageView;
    private TextView giftMoneyView;
    private ImageView closeButton;
    private TextView supportButton;
    private TextView tipsView;
    private int sourceType;
    private String remark;
    /**
     * Every bindGift call overwrites this static field, including setting it to null when the
     * lookup fails, so all instances see the gift bound last.
     */
    public static FriendsSongMenuGiftItem giftItem;

    public SupportSingerDialog(Context context) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        contentView = View.inflate(context, R.layout.dialog_support_singer, null);
        //注解7 获取（控件）返回金额
        returnMoneyView = (TextView) contentView.findViewById(R.id.tv_return_money);
        //注解8 获取礼物图像
        giftImageView = (ImageView) contentView.findViewById(R.id.iv_support_gift);
        //注解9 获取礼物金额
        giftMoneyView = (TextView) contentView.findViewById(R.id.tv_gift_money);
        //注解10 设置文本为礼物金额
        giftMoneyView.setText(ResourceManager.getInstance().getString(R.string.support_gift_money));
        //注解11 获取礼物提示文本框tips_view
        tipsView = (TextView) contentView.findViewById(R.id.tv_support_gift_tips);
        //注解12 设置礼物提示文本
        tipsView.setText(ResourceManager.getInstance().getString(R.string.support_gift_tips));
        //注解13 获取支持文本
        supportButton = (TextView) contentView.findViewById(R.id.tv_support);
        //注解14 设置文本为支持
        supportButton.setText(ResourceManager.getInstance().getString(R.string.support));
        supportButton.setOnClickListener(this);
        //注解15 获取关闭按钮
        closeButton = (ImageView) contentView.findViewById(R.id.iv_close);
        //注解16 设置关闭按钮的点击事件
        closeButton.setOnClickListener(this);
    }
    //注解17 绑定礼物，礼物id和返回金额
    public void bindGift(int giftId, int returnMoney, int tag, String remark) {
        // The tag and remark are stored before the lookup, so they are kept even when the gift is
        // not found.
        this.sourceType = tag;
        this.remark = remark;
        //注解18 通过礼物id在礼物发送者获取对应礼物
        giftItem = GiftSender.getInstance().findGiftById(giftId);
        // For an unknown id the views keep their earlier text and image, and giftItem is now null.
        if (giftItem == null) {
            return;
        }
        //注解19 设置返回金额
        returnMoneyView.setText(returnMoney + "");
        //注解20 格式化输出礼物金额
        giftMoneyView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.support_gift_money), giftItem.mPrice + ""));
        ImageLoader.getInstance().displayImage(giftItem.mImage, giftImageView);
        //注解21 格式化输出返还金额
        tipsView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.support_gift_tips), returnMoney + ""));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                //注解22 关闭当前弹窗
                dismiss();
                break;
            case R.id.tv_support:
                KRoom room = KRoomHandler.getInstance().getRoom();
                String roomType = "";
                //注解24 KRoomUserInfo是房间的用户信息
                KRoomUserInfo userInfo = null;
                //注解25 如果为广播房间
                if (room.isRadio()) {
                    roomType = "radio";
                    //注解26 获取房间当前用户信息
                    userInfo = KRoomHandler.getInstance().getCurrentUserInfo();

                    //注解27 当前用户信息为空时取房主信息
                    if (userInfo == null) {
                        userInfo = KRoomHandler.getInstance().getOwnerInfo();
                    }
                } else {
                    //注解28 非广播房间
                    KMicItem kMicItem = KMicJNI.fetchFirstMicItem();
                    //注解29 房间PK状态为真
                    if (room.getPk() == 1) {
                        //注解30 PK状态
                        roomType = "pk";
                    } else {
                        //注解31 KTV状态
                        roomType = "ktv";
                    }
                    //注解34 由麦上用户id获取用户信息
                    if (kMicItem != null) {
                        userInfo = KRoomJNI.fetchKRoomUserInfo(kMicItem.getUid());
                    }
                }
                //注解35 判断房间用户信息是否为空
                if (userInfo == null) {
                    //注解36 提示送礼出错
                    Toast.makeText(getContext(), ResourceManager.getInstance().getString(R.string.send_gift_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                //注解37 创建送礼事件消息
                EventBus.EventMessage message = new EventBus.EventMessage(-134);
                message.tag = roomType;
                message.data = userInfo;
                message.arg = sourceType;
                message.extra = remark;
                //注解38 发送事件
                EventBus.getInstance().post(message);
                dismiss();
                break;
        }
    }
    //注解39 重写弹窗的创建方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(contentView);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is sized to its content and centered on screen.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}
