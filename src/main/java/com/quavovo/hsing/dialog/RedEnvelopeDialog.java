/*
 * Shows a full-screen red-envelope card with three faces (waiting with an open button, result with
 * an amount or failure text, and details with a list of claims), and bindGiftMoney picks the
 * starting face from the bound KGiftMoney. Taps send requests through RedEnvelopeManager, and the
 * answers come back through the RedEnvelopeCallback methods, which show() registers and dismiss()
 * removes. An open result is written back into the shared KGiftMoney and flips waiting to result.
 * A details result fills the list and flips result to details. The open and details buttons are
 * made unclickable while a request or flip runs, and are re-enabled by the callbacks, the
 * animation ends or dismiss.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.RedEnvelopeDetailAdapter;
import com.quavovo.hsing.model.KGiftMoney;
import com.quavovo.hsing.model.RedEnvelopeDetailItem;
import com.quavovo.hsing.utils.RedEnvelopeManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.FlipAnimation;
import com.quavovo.hsing.views.LoadingDialogView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RedEnvelopeDialog extends BaseDialog implements View.OnClickListener,
        RedEnvelopeManager.RedEnvelopeCallback{

    private final View rootView;
    private LoadingDialogView loadingView;
    private RelativeLayout waitingLayout;
    private RelativeLayout resultLayout;
    private RelativeLayout detailsLayout;
    private ImageView openButton;
    private TextView resultTitleText;
    private TextView numText;
    private LinearLayout numLayout;
    private TextView detailsInfoText;
    private TextView showDetailsButton;
    private RecyclerView listView;
    private RedEnvelopeDetailAdapter adapter;
    /**
     * Backing list handed to the adapter. updateDetails changes it in place, so the adapter always
     * reads the same instance.
     */
    private List<RedEnvelopeDetailItem.ResponseDataBean.ListBean> items;

    /**
     * Bound by bindGiftMoney, which copies its url and gmid into the two fields below;
     * onEnvelopeResult writes the claim outcome back into this object.
     */
    private KGiftMoney giftMoney;
    private String gmid;
    private String url;
    /**
     * True between show() and dismiss(); it stops a second show() from adding this dialog as a
     * listener twice.
     */
    private boolean opened;

    public RedEnvelopeDialog(Context context) {
        super(context, R.style.dialog_fullscreen);

        rootView = View.inflate(context,R.layout.dialog_red_envelope,null);

        waitingLayout = rootView.findViewById(R.id.rl_hongbao_waiting);
        resultLayout = rootView.findViewById(R.id.rl_hongbao_result);
        detailsLayout = rootView.findViewById(R.id.rl_hongbao_details);

        openButton = rootView.findViewById(R.id.iv_cai_hongbao);
        openButton.setOnClickListener(this);
        detailsInfoText = rootView.findViewById(R.id.tv_hongbao_details_info);
        detailsInfoText.setText(ResourceManager.getInstance().getString(R.string.hongbao_info));
        showDetailsButton = rootView.findViewById(R.id.tv_show_details);
        showDetailsButton.setText(ResourceManager.getInstance().getString(R.string.check_hongbao_details));
        showDetailsButton.setOnClickListener(this);

        resultTitleText = rootView.findViewById(R.id.tv_hongbao_result_title);
        // Failure text is the default title until showSuccessAmount2 or showFailureMessage
        // replaces it.
        resultTitleText.setText(ResourceManager.getInstance().getString(R.string.hongbao_receive_fail));
        numText = rootView.findViewById(R.id.tv_hongbao_num);
        numLayout = rootView.findViewById(R.id.ll_hongbao_num);

        listView = rootView.findViewById(R.id.rv_hongbao_list);
        if(items == null){
            items = new ArrayList<>();
        }
        adapter = new RedEnvelopeDetailAdapter(items);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);

        rootView.findViewById(R.id.iv_close1).setOnClickListener(this);
        rootView.findViewById(R.id.iv_close2).setOnClickListener(this);
        rootView.findViewById(R.id.iv_close3).setOnClickListener(this);

        loadingView = rootView.findViewById(R.id.ldv_gift_money);
        TextView openTipsText = rootView.findViewById(R.id.tv_cai_hongbao_tips);
        openTipsText.setText(ResourceManager.getInstance().getString(R.string.cai_hongbao_tips));
    }

    @Override
    public void dismiss() {
        RedEnvelopeManager.getInstance().removeListener(this);
        opened = false;
        if(loadingView != null){
            loadingView.hide();
        }
        openButton.setClickable(true);
        showDetailsButton.setClickable(true);
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close1:
            case R.id.iv_close2:
            case R.id.iv_close3:
                dismiss();
                break;
            case R.id.iv_cai_hongbao:
                // An envelope already claimed (by a result here or as bound) sends no new request.
                // bindGiftMoney must have run first, because giftMoney is read here.
                if(giftMoney.isGet()){
                    return;
                }
                // Re-enabled only by onEnvelopeResult, onError, dismiss or the end of the card
                // flip, so one tap sends one request.
                openButton.setClickable(false);
                // Hiding before showing restarts the spinner even if it is already visible.
                loadingView.hide();
                loadingView.show();
                if (!TextUtils.isEmpty(url)) {//有url直接用来请求，无url使用gmid
                    RedEnvelopeManager.getInstance().openEnvelope(url);
                } else {
                    // With no url, the gmid is passed as a one-element array to the native call.
                    KRoomJNI.getGiftMoneyUrl(new String[]{gmid});
                }

                break;
            case R.id.tv_show_details:
                // No request is sent for an empty gmid, so the button and spinner are left as they are.
                if(TextUtils.isEmpty(gmid)){
                    break;
                }
                // Kept unclickable until onDetailLoaded, onError or dismiss runs.
                showDetailsButton.setClickable(false);
                loadingView.hide();
                loadingView.show();
                RedEnvelopeManager.getInstance().fetchGmDetail(gmid);


                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView comes before the attributes are changed, so the size and gravity below
        // apply to the inflated card: a fixed 269 x 351 dp centred with a 0.6 dim.
        Window dialogWindow = getWindow();
        setContentView(rootView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ScreenUtils.dipToPx(269f);
        lp.height = ScreenUtils.dipToPx(351f);
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.6f;
        dialogWindow.setAttributes(lp);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Listens to the result-to-details flip. It blocks the details button for the length of the
     * flip and clears the finished animation from the root view.
     */
    Animation.AnimationListener giftAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            showDetailsButton.setClickable(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            rootView.clearAnimation();
            showDetailsButton.setClickable(true);

        }

    };

    /**
     * Listens to the waiting-to-result flip. It blocks the open button for the length of the flip
     * and frees it when the flip ends.
     */
    Animation.AnimationListener cardAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            openButton.setClickable(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            rootView.clearAnimation();
            openButton.setClickable(true);

        }

    };

    @Override
    public void onError(String error) {
        openButton.setClickable(true);
        showDetailsButton.setClickable(true);

        if (loadingView != null && loadingView.isShown()) {
            loadingView.hide();
        }
    }

    @Override
    public void show() {
        if(opened) return;
        RedEnvelopeManager.getInstance().addListener(this);
        opened = true;
        super.show();
    }

    private void flipWaitingToResult(){
        // When the waiting face is already gone, swapViews is called before the flip starts.
        FlipAnimation flipAnimation = new FlipAnimation(waitingLayout,resultLayout);
        if(waitingLayout.getVisibility() == View.GONE){
            flipAnimation.swapViews();
        }
        rootView.startAnimation(flipAnimation);
        flipAnimation.setAnimationListener(cardAnimListener);
    }

    /**
     * Switches to the result face directly, with no animation, as bindGiftMoney does for an
     * envelope that was already claimed.
     */
    public void showResultMessage(String failMessage){
        showFailureMessage(failMessage);
        resultLayout.setVisibility(View.VISIBLE);
        waitingLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
    }

    public void showSuccessAmount(int amount){
        showSuccessAmount2(amount);
        resultLayout.setVisibility(View.VISIBLE);
        waitingLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
    }

    private void flipResultToDetails(){
        FlipAnimation flipAnimation = new FlipAnimation(resultLayout,detailsLayout);
        if(resultLayout.getVisibility() == View.GONE){
            flipAnimation.swapViews();
        }
        rootView.startAnimation(flipAnimation);
        flipAnimation.setAnimationListener(giftAnimListener);
    }

    public void showWaiting(){
        waitingLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
    }

    /**
     * Sets only the result content and leaves visibility alone, so it serves both the direct path
     * and the animated path in onEnvelopeResult. For example, amount 50 shows "50" with the
     * success title and background.
     */
    public void showSuccessAmount2(int amount){
        resultLayout.setBackgroundResource(R.drawable.hongbao_popup2);
        resultTitleText.setText(ResourceManager.getInstance().getString(R.string.hongbao_receive_success));
        numLayout.setVisibility(View.VISIBLE);
        numText.setText(""+amount);
    }

    /**
     * Rebuilds the details list. The info line appears only when remain is 0. For example, num 10
     * and usetime 30 fill the hongbao_info format with 10 and 30; any other remain hides the line
     * but keeps its space.
     */
    private void updateDetails(int num, int remain, int usetime, List<RedEnvelopeDetailItem.ResponseDataBean.ListBean> items){
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();

        if(remain == 0){
            detailsInfoText.setVisibility(View.VISIBLE);
            detailsInfoText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.hongbao_info),num,usetime));
        }else {
            detailsInfoText.setVisibility(View.INVISIBLE);
        }
    }

    public void showFailureMessage(String failMessage){
        resultLayout.setBackgroundResource(R.drawable.hongbao_popup1);
        resultTitleText.setText(failMessage);
        numLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDetailLoaded(RedEnvelopeDetailItem detailItem) {
        showDetailsButton.setClickable(true);
        if(loadingView != null){
            loadingView.hide();
        }
        RedEnvelopeDetailItem.ResponseDataBean responseData = detailItem.getResponse_data();
        List<RedEnvelopeDetailItem.ResponseDataBean.ListBean> listBeans = responseData.getList();
        updateDetails(responseData.getNum(),responseData.getRemain(),responseData.getUsetime(),listBeans);
        flipResultToDetails();
    }

    @Override
    public void onEnvelopeResult(boolean success, int num, String tips) {
        openButton.setClickable(true);
        if (loadingView != null && loadingView.isShown()) {
            loadingView.hide();
        }
        // With no envelope bound, the result is dropped once the button and spinner are reset.
        if(giftMoney == null){
            return;
        }
        // Writing the outcome into the shared object makes a later bindGiftMoney show it directly,
        // as a success when money is above 0 and otherwise as the failure tips.
        giftMoney.setMoney(num);
        giftMoney.setGet(true);
        giftMoney.setFailTips(tips);

        if(success){
            showSuccessAmount2(num);
        }else {
            showFailureMessage(tips);
        }
        flipWaitingToResult();
        // num is added to the current user's balance whether or not success is true.
        UserInfoManager.getInstance().getCurrentUser().balance += num;
    }

    public void bindGiftMoney(KGiftMoney giftMoney){
        // A null argument keeps the previous binding and face.
        if(giftMoney == null){
            return;
        }
        this.giftMoney = giftMoney;
        url = giftMoney.getUrl();
        gmid = giftMoney.getGmid();

        // The face is chosen from the stored state: claimed with money 5 shows 5, claimed with
        // money 0 shows the fail tips, and unclaimed shows the waiting face.
        if(giftMoney.isGet()){
            if(giftMoney.getMoney() > 0){
                showSuccessAmount(giftMoney.getMoney());
            }else {
                showResultMessage(giftMoney.getFailTips());
            }
        }else {
            showWaiting();
        }
    }
}
