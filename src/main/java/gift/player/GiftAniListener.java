package gift.player;

import com.quavovo.hsing.listener.GiftAniFinishListener;
import com.quavovo.hsing.model.GiftResInfo;

/**
 * A player of downloaded gift animations, fed by GiftAnimationQueue: it shows the gift it is given
 * (null clears it), stops on request, and tells the queue's finish listener when an animation is over.
 */
public interface GiftAniListener {
	void onGiftInfo(GiftResInfo info);

	void onStopped();

	void setFinishListener(GiftAniFinishListener listener);
}
