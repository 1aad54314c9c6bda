/*
 * Queues gift animations and gift resource infos and plays them one at a time on a worker thread
 * that the constructor starts. Callers add items through enqueueGift, enqueueAnimation or
 * enqueueGiftInfo; the worker takes the head item and either drives the view itself for GiftData
 * or hands a GiftResInfo to the listener. The ready flag is shared between the worker and
 * onAnimationDone: handing off a resource info clears it, and the listener's finish callback sets
 * it again. setAniView and setListener must be called before matching items reach the head,
 * because the worker uses both fields with no null check.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.GiftAniFinishListener;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.GiftResInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.views.GiftAniView;
import gift.player.GiftAniListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GiftAnimationQueue implements GiftAniFinishListener, Runnable {
    private GiftAniView aniView;
    private boolean stopped = false;
    private boolean ready = true;
    /**
     * Synchronized because producers add from their own threads while the worker thread removes
     * items.
     */
    private List<Object> queue = Collections.synchronizedList(new ArrayList<Object>());

    private GiftAniListener listener;

    public GiftAnimationQueue() {
        // The worker starts at construction and runs until stop is called or an exception escapes
        // the loop.
        Thread t = new Thread(this);
        t.start();
    }

    public void setListener(GiftAniListener listener) {
        this.listener = listener;
        // Registering this queue as the finish listener is what lets onAnimationDone reopen the
        // queue after a resource animation.
        listener.setFinishListener(this);
    }

    public void clearQueue() {
        queue.clear();
    }

    public void stop() {
        // The loop only sees this flag at its next check, so the worker can keep sleeping for up
        // to 500 ms after stop returns.
        this.stopped = true;
        queue.clear();

        if (listener != null) {
            // Passing null tells the listener to drop any gift info it is showing.
            listener.onGiftInfo(null);
            listener.onStopped();
        }
    }

    // Polls the queue every 500 ms; a gift resource blocks the queue until onAnimationDone is called.
    @Override
    public void run() {
        try {
            while (!this.stopped) {
                // GiftData items never touch ready, so a run of them plays at a pace of at most
                // one per poll.
                if (queue.size() > 0 && ready) {
                    Object object = queue.remove(0);

                    if (object instanceof GiftAniView.GiftData) {
                        GiftAniView.GiftData data = (GiftAniView.GiftData) object;
                        aniView.showTitleForUser(data.sender, data.text);
                        // enqueueGift only produces types 1 to 3; type 4 can arrive only through a
                        // direct enqueueAnimation call.
                        switch (data.type) {
                            case 1:
                                aniView.runBackgroundSlide(data);
                                break;
                            case 2:
                                aniView.runPorscheAnimation(data);
                                break;
                            case 3:
                                aniView.runFireworksAnimation(data);
                                break;
                            case 4:
                                aniView.runLoveAnimation(data);
                            default:
                                break;
                        }
                        // Runs after every GiftData, including one whose type matches no case.
                        aniView.init();
                    } else {
                        ready = false;
                        // Any item that is not GiftData is treated as a resource info; the shown
                        // enqueue methods add only these two kinds.
                        GiftResInfo info = (GiftResInfo) object;
                        listener.onGiftInfo(info);
                    }
                }

                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAniView(GiftAniView aniView) {
        this.aniView = aniView;
    }

    public boolean enqueueGift(KRoomUserInfo user, GiftBean gift) {
        // For example, index 3004 queues a type 1 slide with IdTableA ids and the text nick, a
        // space, the post_gift string, then the gift name; an index outside these four codes
        // queues nothing.
        if (gift.getResource_idx() == 3001) {
            enqueueAnimation(user, user.getNick() + " " + ResourceManager.getInstance().getString(R.string.post_gift) + gift.getName(), 3, null);
            return true;
        } else if (gift.getResource_idx() == 3004) {
            enqueueAnimation(user, user.getNick() + " " + ResourceManager.getInstance().getString(R.string.post_gift) + gift.getName(), 1, GiftAniView.IdTableA.ids);
            return true;
        } else if (gift.getResource_idx() == 3003) {
            enqueueAnimation(user, user.getNick() + " " + ResourceManager.getInstance().getString(R.string.post_gift) + gift.getName(), 1, GiftAniView.IdTableB.ids);
            return true;
        } else if (gift.getResource_idx() == 3002) {
            enqueueAnimation(user, user.getNick() + " " + ResourceManager.getInstance().getString(R.string.post_gift) + gift.getName(), 2, null);
            return true;
        }

        return false;
    }

    public void enqueueAnimation(KRoomUserInfo user, String text, int type, int[] ids) {
        GiftAniView.GiftData data = new GiftAniView.GiftData();
        data.type = type;
        data.backIds = ids;
        data.text = text;
        data.sender = user;

        queue.add(data);
    }

    public void enqueueGiftInfo(GiftResInfo info) {
        queue.add(info);
    }

    @Override
    public void onAnimationDone() {
        if (listener == null) {
            return;
        }

        // Clears the listener's info before ready is set, so the worker takes the next item on its
        // following poll.
        listener.onGiftInfo(null);
        listener.onStopped();
        ready = true;
    }
}
