/*
 * Stand-in for the phone's drawing of a view group's animation, over Robolectric's shadow: a
 * device runs a view's animation as it draws the view, so an animation started on a view that is
 * not on screen (gone, or inside a gone parent) waits until the view shows. Robolectric's own
 * shadow runs it at once; this one holds it back, a frame (16 ms) at a time, until the view is shown.
 */
package device;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.Animation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewGroup.class)
public class ShownAnimations extends ShadowViewGroup {
	private static final long FRAME = 16;
	private Animation waiting;

	@Implementation
	@Override
	protected void setAnimation(final Animation animation) {
		waiting = animation;
		if (animation == null || realView.isShown()) {
			super.setAnimation(animation);
			return;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		main.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (waiting != animation) return;
				if (realView.isShown()) ShownAnimations.super.setAnimation(animation);
				else main.postDelayed(this, FRAME);
			}
		}, FRAME);
	}

	@Implementation
	@Override
	protected void clearAnimation() {
		waiting = null;
		super.clearAnimation();
	}
}
