/*
 * Shows flower bubbles that float across the view. addParticle queues bubbles at start times
 * spaced at least 200 ms apart. A background thread started on attach wakes every 10 ms and
 * requests a redraw while any bubbles exist. onDraw advances and draws each bubble whose time has
 * come and drops finished ones. Detaching stops that loop and clears and nulls both lists;
 * attaching creates them again. The show flag gates adding, and turning it off clears pending
 * bubbles.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Random;

public class LikeView extends View implements Runnable {
  private ArrayList<FloatingBubble> particles;
  private ArrayList finishedParticles;
  private boolean show = false;

  /**
   * Written on the UI thread and read by the redraw loop's thread, hence volatile.
   */
  private volatile boolean stoped = false;

  private Thread thread;
  private Context context;

  public LikeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    int[] resIds = new int[] { R.drawable.icn_ani_flower };
    this.context = context;
  }

  private void initLists() {
    particles = new ArrayList<>();
    finishedParticles = new ArrayList();
  }

  public synchronized void addParticle() {
    if (show) {
      FloatingBubble bubble = new FloatingBubble(context, getWidth(), getHeight());
      Random random = new Random();
      ImageSize targetSize;
      // The flower bitmap is decoded at a 30 dp square.
      targetSize = new ImageSize(ScreenUtils.dipToPx(context, 30), ScreenUtils.dipToPx(context, 30));
      bubble.bitmap = ImageLoader.getInstance()
          .loadImageSync("drawable://" + R.drawable.icn_ani_flower, targetSize,
              HSingApplication.optionsStretched);
      try {
        // queue each bubble 200 ms after the last one, but never in the past
        bubble.setStartTime(particles.get(particles.size() - 1).getStartTime() + 200);
        if (bubble.getStartTime() < System.currentTimeMillis()) {
          bubble.setStartTime(System.currentTimeMillis()+200);
        }
      } catch (Exception e) {
        bubble.setStartTime(System.currentTimeMillis());
      }
      particles.add(bubble);
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Recreates the lists that a previous detach nulled.
    if (particles == null || finishedParticles == null) {
      initLists();
    }
    stoped = false;
    thread = new Thread(this);
    thread.start();
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stoped = true;
    particles.clear();
    particles = null;
    finishedParticles.clear();
    finishedParticles = null;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    try {
      canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
      long currentTime = System.currentTimeMillis();
      for (FloatingBubble particle : particles) {

        long startTime = particle.getStartTime();

        // Bubbles scheduled for later are skipped until their start time passes.
        if (startTime < currentTime) {

          // A bubble whose update returns false is still drawn this frame and removed after the
          // loop, so the list is not modified while it is iterated.
          boolean alive = particle.update();

          particle.draw(canvas);
          if (!alive) {
            finishedParticles.add(particle);
          }
        }
      }
      particles.removeAll(finishedParticles);
      finishedParticles.clear();
    } catch (Exception e) {

    }
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    initLists();

  }

  @Override public void run() {
    while (!stoped) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // Reads the field once, since a detach on the UI thread can null it between checks.
      ArrayList<FloatingBubble> current = particles;
      if (current == null || current.size() == 0) {
        continue;
      } else {
        // postInvalidate is callable from this thread and yields about one redraw every 10 ms
        // while bubbles remain.
        postInvalidate();
      }
    }
  }

  public void setIsShow(boolean show) {
    this.show = show;
    // Hiding drops queued and flying bubbles at once.
    if (!show) {
      particles.clear();
    }
  }
}
