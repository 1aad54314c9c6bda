/*
 * A banner that shows a charm name, slides vertically in and out, and opens CharmActivity when
 * tapped, passing selectTab as extra_select_tab. Children are looked up in onFinishInflate, so
 * setCharmName does nothing before inflation finishes. When the show animation ends, the handler
 * waits 2 s and starts the hide animation. As the hide starts, it posts one of three EventBus
 * messages chosen by selectTab % 3. When the hide ends, the view clears its animation and becomes
 * GONE.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.CharmActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ActivityNavigator;

public class ScrollChildView extends RelativeLayout implements View.OnClickListener{

    TextView charm_name;
    /**
     * The show animation moves from one own height below to rest. The hide animation moves from
     * rest to one own height above. Each lasts 300 ms.
     */
    private TranslateAnimation showAnimation,hideAnimation;

    private Handler handler;
    private int selectTab;

    public ScrollChildView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();

    }

    public void setCharmName(String charmName){
        if(charm_name!=null){
            charm_name.setText(charmName);
        }
    }

    private void initView() {
         charm_name = (TextView) findViewById(R.id.charm_name);
         GiftSenderView rank_first = (GiftSenderView) findViewById(R.id.rank_first);
         GiftSenderView rank_second = (GiftSenderView) findViewById(R.id.rank_second);
         GiftSenderView rank_third = (GiftSenderView) findViewById(R.id.rank_third);

         // The listener covers the whole layout, not a single child.
         setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CharmActivity.class);
                intent.putExtra("extra_select_tab", selectTab);
                ActivityNavigator.startActivitySafely(getContext(), intent);
            }
        });
        showAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,
                TranslateAnimation.ABSOLUTE,0, TranslateAnimation.RELATIVE_TO_SELF,1,
                TranslateAnimation.RELATIVE_TO_SELF,0);
        showAnimation.setDuration(300);
        hideAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,
                TranslateAnimation.ABSOLUTE,0, TranslateAnimation.RELATIVE_TO_SELF,0,
                TranslateAnimation.RELATIVE_TO_SELF,-1);
        hideAnimation.setDuration(300);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Message 1 after 2000 ms makes the handler start the hide animation.
                handler.sendEmptyMessageDelayed(1,2*1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // A remainder of 0 posts message 2, which sends EventMessage -61. A remainder of 1
                // posts message 3, which sends -62. A remainder of 2 posts message 4, which sends
                // -60. Each is delayed 10 ms.
                switch (selectTab%3) {
                    case 0:
                        handler.sendEmptyMessageDelayed(2, 10);
                        break;
                    case 1:
                        handler.sendEmptyMessageDelayed(3, 10);
                        break;
                    case 2:
                        handler.sendEmptyMessageDelayed(4, 10);
                        break;
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation before GONE stops the finished translation from staying
                // applied to the view.
                clearAnimation();
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The handler is created last, but it is only used from the animation listeners, which run
        // after an animation has started.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:{
                        startAnimation(hideAnimation);
                        break;
                    }
                    case 2:
                        EventBus.getInstance().post(new EventBus.EventMessage(-61));
                        break;
                    case 3:
                        EventBus.getInstance().post(new EventBus.EventMessage(-62));
                        break;
                    case 4:
                        EventBus.getInstance().post(new EventBus.EventMessage(-60));
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }
}
