package com.quavovo.hsing.room;

import android.app.Activity;
import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ToastUtils;

/**
 * Follows the avatar shop's sending of clothes to a friend (the store/gift answer, event 6708)
 * for a screen that started it: ends the screen's loading state and tells the user how it went.
 * dismiss() stops following.
 */
public class BillPresenter implements EventBus.EventSubscriber {

    public interface BillListener {
        Activity getHostActivity();

        void showLoading();

        void hideLoading();
    }

    private BillListener listener;

    public BillPresenter(BillListener listener) {
        this.listener = listener;
        EventBus.getInstance().register(this, new int[]{6708});
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (listener == null || event.code != 6708) {
            return;
        }
        listener.hideLoading();
        Activity activity = listener.getHostActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (event.success) {
            ToastUtils.show(HSingApplication.getInstance(),
                    ResourceManager.getInstance().getString(R.string.friends_song_operator_gift_success));
        } else if (!TextUtils.isEmpty(event.errorMessage)) {
            ToastUtils.show(HSingApplication.getInstance(), event.errorMessage);
        }
    }

    public void dismiss() {
        EventBus.getInstance().unregister(this);
        listener = null;
    }
}
