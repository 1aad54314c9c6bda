/*
 * Puts "extra_kroom_notify" = true into the launching intent's extras, posts those extras as
 * payloadI of event 6601, and finishes at once without setting any layout.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.quavovo.hsing.event.EventBus;

/**
 * 标记为通知进入后，将参数转发给事件总线并结束当前页面。
 */
public class KRoomActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        extras.putBoolean("extra_kroom_notify", true);
        EventBus.EventMessage eventMessage = new EventBus.EventMessage(6601);
        eventMessage.payloadI = extras;
        EventBus.getInstance().post(eventMessage);
        finish();
    }
}
