/*
 * Plays gift animations in a custom view. Each run method stores its GiftData in gift, then loops
 * on the calling thread: it updates bitmaps, rectangles, matrices and paints, calls markRedraw,
 * and sleeps. onDraw reads that same shared state and uses gift.type to choose what to paint: one
 * bitmap for types 1 and 2, either one bitmap or four flower bitmaps for type 3 depending on
 * singleFrame, and four heart bitmaps placed by matrices for type 4. Because the run methods block
 * in Thread.sleep, they must be called off the UI thread. Their loops watch the volatile detached
 * flag, which is set from the window attach callbacks, so they can stop early. Title changes are
 * posted to the UI thread.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ScreenUtils;

public class GiftAniView extends GiftAniBasicView {

	/**
	 * Animation state shared between a run method and onDraw. onDraw handles only type values 1 to
	 * 4 and draws nothing for any other value.
	 */
	public static class GiftData {
		/**
		 * 1、2：单张图片；3：烟花；4：爱心
		 */
		public int type = 0;

		public FireworksData fireworks = new FireworksData();
		public PorscheData porsche = new PorscheData();
		public LoveData love = new LoveData();

		public KRoomUserInfo sender;

		public String text;
		/**
		 * 图片背景
		 */
		public int[] backIds;


	}

	public static class IdTableA {
		public static final int[] ids = {2131230839, 2131230850, 2131230852, 2131230853, 2131230854, 2131230855,
				2131230856, 2131230857, 2131230858, 2131230840, 2131230841, 2131230842, 2131230843, 2131230844,
				2131230845, 2131230846, 2131230847, 2131230848, 2131230849, 2131230851};
	}

	public static class IdTableB {
		public static final int[] ids = {2131230859, 2131230866, 2131230867, 2131230868, 2131230869, 2131230870,
				2131230871, 2131230872, 2131230873, 2131230860, 2131230861, 2131230862, 2131230863, 2131230864,
				2131230865};
	}

	/**
	 * 爱心礼物图片ID
	 */
	public static class LoveData {
		/**
		 * loveIds, loveBitmaps and loveMatrices are index-aligned. Both runLoveAnimation and
		 * onDraw loop over loveBitmaps.length, so the three arrays must stay the same length.
		 */
		public int[] loveIds = {R.drawable.ani_love_1, R.drawable.ani_love_2, R.drawable.ani_love_3, R.drawable.ani_love_4};
		/**
		 * runLoveAnimation fills every entry before the first redraw. onDraw type 4 draws each
		 * entry without a null check.
		 */
		public Bitmap[] loveBitmaps = new Bitmap[4];
		/**
		 * 爱心图片转换矩阵
		 */
		public Matrix[] loveMatrices = new Matrix[4];
	}

	/**
	 * Porsche动画资源ID
	 */
	public static class PorscheData {
		/**
		 * This image is loaded at a fixed size, then copied once into a mutable bitmap that is
		 * cached under "ANI_PORSCHE". The per-tick back and fore frames are painted onto that
		 * copy.
		 */
		public int porscheId = R.drawable.ani_porsche;

		/**
		 * backIds and foreIds share one counter, bdiff, which wraps at foreIds.length, so backIds
		 * needs at least as many entries as foreIds.
		 */
		public int[] backIds = {R.drawable.ani_porsche_back1,
				R.drawable.ani_porsche_back2, R.drawable.ani_porsche_back3,
				R.drawable.ani_porsche_back4,};

		public int[] foreIds = {R.drawable.ani_porsche_fore1,
				R.drawable.ani_porsche_fore2, R.drawable.ani_porsche_fore3,
				R.drawable.ani_porsche_fore4,};
	}


	/**
	 * 烟花礼物
	 */
	public static class FireworksData {
		/**
		 * These frames are shown one at a time in single-frame mode, 80 ms apart.
		 */
		public int[] fireworkIds = {R.drawable.ani_fireworks_1,
				R.drawable.ani_fireworks_2, R.drawable.ani_fireworks_3,
				R.drawable.ani_fireworks_4, R.drawable.ani_fireworks_5,
				R.drawable.ani_fireworks_6, R.drawable.ani_fireworks_7,
				R.drawable.ani_fireworks_8, R.drawable.ani_fireworks_9};

		/**
		 * runFireworksAnimation loads these with a fixed count of 4, matching the sizes of
		 * flowerBitmaps and paints.
		 */
		public int[] flowerIds = {R.drawable.ani_fireworks_flower1,
				R.drawable.ani_fireworks_flower2,
				R.drawable.ani_fireworks_flower3,
				R.drawable.ani_fireworks_flower4};

		public Bitmap[] flowerBitmaps = new Bitmap[4];
		/**
		 * Each flower has its own paint so it can fade on its own alpha while the others stay
		 * opaque.
		 */
		public Paint[] paints = new Paint[4];


		/**
		 * Each rect starts as a zero-size point and grows by deltax on every side per tick, so
		 * after n ticks it is 2·n·deltax wide.
		 */
		public RectF rectA, rectB, rectC, rectD;
	}

	/**
	 * 前一个状态是否为单张图片
	 */
	private boolean singleFrame = true;

	/**
	 * Reassigned by every run method on the animation thread and read by onDraw on the UI thread.
	 * While it is null, onDraw draws nothing.
	 */
	private GiftData gift;

	/**
	 * Reused for every size probe. Each decodeResource call overwrites outWidth and outHeight.
	 */
	private BitmapFactory.Options decodeOptions;

	private Context context;

	/**
	 * Must be set through setTitleView before showTitleForUser or init runs, because their posted
	 * runnables dereference it.
	 */
	private GiftAniTitle titleView;


	/**
	 * Volatile because the attach callbacks write it on the UI thread while the animation loops
	 * read it on another thread.
	 */
	private volatile boolean detached;

	public GiftAniView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initDecodeOptions();
	}

	/**
	 * Ten steps of 100 ms. The counter rises 100, 200 … 1000, so the paint alpha goes 229, 204 …
	 * down to 0 (for example, (1 − 0.1)·255 = 229.5, truncated to 229).
	 */
	private void fadeOut() throws InterruptedException {
		int alpha = 0;
		while (alpha < 1000) {
			alpha += 100;
			paint.setAlpha((int) ((1 - alpha * 1F / 1000) * 255));
			postInvalidate();
			Thread.sleep(100);
		}
		// With running true, onDraw returns at once, so the image stays hidden even though the
		// paint alpha returns to 255 for the next animation.
		running = true;
		paint.setAlpha(255);
		postInvalidate();
	}

	/**
	 * 获取图片文件属性
	 */
	private void initDecodeOptions() {
		decodeOptions = new BitmapFactory.Options();
		// With this flag set, decodeResource fills only outWidth and outHeight and returns no
		// pixels, so the size probes allocate no bitmap memory.
		decodeOptions.inJustDecodeBounds = true;
	}

	/**
	 * 标记重画
	 */
	private void markRedraw() {
		// Clearing running re-enables onDraw. postInvalidate can be called from the non-UI
		// animation thread.
		running = false;
		postInvalidate();
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// running is true after fadeOut finishes, which keeps the view blank until a run method
		// calls markRedraw again.
		if (running || gift == null) {
			return;
		}
		switch (gift.type) {
			case 1:
			case 2:
				if (bitmap != null && !bitmap.isRecycled()) {
					// Drawing holds the bitmap's monitor so it does not interleave with other code
					// that synchronizes on the same bitmap object.
					synchronized (bitmap) {
						canvas.drawBitmap(bitmap, null, rect, paint);
					}
				}
				break;
			case 3:
				// Type 3 has two phases: the numbered frames, drawn like a single image, then the
				// four flower bursts.
				if (singleFrame) {
					if (bitmap != null && !bitmap.isRecycled()) {
						synchronized (bitmap) {
							canvas.drawBitmap(bitmap, null, rect, paint);
						}
					}
				} else {
					// Reached only after runFireworksAnimation has loaded all four flowers and
					// built rectA to rectD, because it switches singleFrame to false only past
					// that point.
					FireworksData data = gift.fireworks;
					canvas.drawBitmap(data.flowerBitmaps[0], null, data.rectA, data.paints[0]);
					canvas.drawBitmap(data.flowerBitmaps[1], null, data.rectB, data.paints[1]);
					canvas.drawBitmap(data.flowerBitmaps[2], null, data.rectC, data.paints[2]);
					canvas.drawBitmap(data.flowerBitmaps[3], null, data.rectD, data.paints[3]);
				}
				break;
			case 4:
				LoveData data = gift.love;
				// Clipping to the top 215 dp hides each heart until it rises. The hearts start at
				// endy, 225 dp, below the clip edge, so they come into view from below.
				canvas.clipRect(0, 0, viewWidth, ScreenUtils.dipToPx(context, 215));
				for (int i = 0; i < data.loveBitmaps.length; i++) {
					canvas.drawBitmap(data.loveBitmaps[i], data.loveMatrices[i], paint);
				}
				break;
		}

	}

	public void setTitleView(GiftAniTitle title) {
		titleView = title;
	}

	/**
	 * Also clears running and requests a redraw, so every mode switch is drawn.
	 */
	private void setSingleFrameMode(boolean isSingleFrame) {
		singleFrame = isSingleFrame;
		markRedraw();
	}

	/**
	 * 爱心
	 */
	public void runLoveAnimation(GiftData info) throws InterruptedException {
		// Each 50 ms tick moves each heart in turn. A heart rises by its own delta, with sideways
		// wobble taken from its offsetX table. Near starty it bobs through offsetY instead. The
		// loop ends when every heart has used up its maxHeights budget by rising.
		gift = info;
		LoveData data = gift.love;
		int margin = ScreenUtils.dipToPx(context, 25);
		// The top point where the hearts pause to bob is one eighth of the view height.
		float starty = viewHeight / 8;
		float endy = ScreenUtils.dipToPxFloat(context, 225);

		int totalWidth = 0;
		float[] maxHeights = new float[4];

		// Different speeds per heart spread the hearts apart vertically while they rise.
		float delta0 = ScreenUtils.dipToPxFloat(context, 4);
		float delta1 = ScreenUtils.dipToPxFloat(context, 4.5f);
		float delta2 = ScreenUtils.dipToPxFloat(context, 4.7f);
		float delta3 = ScreenUtils.dipToPxFloat(context, 5.2f);


		// deltaRandom is the sideways step size and bounceRandom the vertical bob step, each
		// applied once per tick.
		float deltaRandom = ScreenUtils.dipToPxFloat(context, 1.5f);
		float bounceRandom = ScreenUtils.dipToPxFloat(context, 2.8f);


		// The sign runs make heart 0 drift left for several ticks, then right, and so on. The
		// index wraps back to 0 at the end of the array.
		float[] offsetX0 = {-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom};

		float[] offsetX1 = {-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom};


		float[] offsetX2 = {-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom};

		float[] offsetX3 = {-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom - deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom, -deltaRandom,
				-deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom,
				deltaRandom, deltaRandom, deltaRandom, deltaRandom, deltaRandom};

		// Six steps down followed by six steps up, so a full 12-tick cycle returns a heart to the
		// height where it started bobbing.
		float[] offsetY = {bounceRandom, bounceRandom, bounceRandom, bounceRandom,
				bounceRandom, bounceRandom, -bounceRandom, -bounceRandom, -bounceRandom,
				-bounceRandom, -bounceRandom, -bounceRandom};

		// yindexs indexes each heart's offsetX table and yindexsb indexes offsetY. A nonzero
		// yindexsb keeps a heart bobbing until its cycle completes.
		int[] yindexs = {0, 0, 0, 0};
		int[] yindexsb = {0, 0, 0, 0};
		// movedyindexs records that a heart has started bobbing. swingDone, once set, stops new
		// bobbing cycles from starting.
		boolean[] swingDone = {false, false, false, false};
		boolean[] movedyindexs = {false, false, false, false};

		// Holds the nine matrix values. Index 2 is MTRANS_X and index 5 is MTRANS_Y, which is why
		// later branches read tmps[2] and tmps[5].
		float[] tmps = new float[9];


		for (int i = 0; i < data.loveBitmaps.length; i++) {
			BitmapFactory.decodeResource(getResources(), data.loveIds[i], decodeOptions);
			// The target size is half the resource's raw bounds (·1.5/3), passed to dipToPx as
			// dip.
			ImageSize size = new ImageSize(ScreenUtils.dipToPx(context, decodeOptions.outWidth * 1.5f / 3),
					ScreenUtils.dipToPx(context, decodeOptions.outHeight * 1.5f / 3));
			data.loveBitmaps[i] = ImageLoader.getInstance().loadImageSync("drawable://" + data.loveIds[i], size,
					HSingApplication.defaultDisplayOptions);

			totalWidth += data.loveBitmaps[i].getWidth();
			// The rise budget per heart is the distance from endy to the top edge plus the heart's
			// own height, so a heart is above the view before its budget runs out.
			maxHeights[i] = endy + data.loveBitmaps[i].getHeight();
		}
		// Three margins separate the four hearts. With hearts 105 px wide and a 20 px margin, the
		// row is 480 px, so in a 1080 px view it starts at x = 300.
		totalWidth += margin * 3;
		float x = (viewWidth - totalWidth) / 2;
		float y = endy;
		for (int i = 0; i < data.loveMatrices.length; i++) {
			data.loveMatrices[i] = new Matrix();
			data.loveMatrices[i].setTranslate(x, y);
			x += data.loveBitmaps[i].getWidth() + margin;
		}

		// 上升动画
		int swingcount = 0;
		// Only rise steps reduce a budget, so ticks spent bobbing do not count toward ending the
		// loop.
		while (maxHeights[0] > 0F || maxHeights[1] > 0F
				|| maxHeights[2] > 0F || maxHeights[3] > 0F) {
			if (detached) {
				break;
			}

			// 依次浮动
			data.loveMatrices[0].getValues(tmps);
			// 到达顶部后上下摆动，直到一轮摆动结束
			if (tmps[Matrix.MTRANS_Y] - delta0 < starty && !swingDone[0] || yindexsb[0] != 0) {
				movedyindexs[0] = true;
				data.loveMatrices[0].setTranslate(tmps[Matrix.MTRANS_X],
						tmps[Matrix.MTRANS_Y] + offsetY[yindexsb[0]]);
				yindexsb[0]++;
				if (yindexsb[0] == offsetY.length) {
					yindexsb[0] = 0;
				}

			} else {
				data.loveMatrices[0].setTranslate(tmps[Matrix.MTRANS_X] + offsetX0[yindexs[0]],
						tmps[Matrix.MTRANS_Y] - delta0);
				maxHeights[0] -= delta0;
				yindexs[0]++;
				if (yindexs[0] == offsetX0.length) {
					yindexs[0] = 0;
				}
			}

			// tmps still holds heart 0's values from before its move, so heart 1 starts only after
			// heart 0 is half its own height above endy. If heart 1 does not move, tmps keeps
			// heart 0's values for the heart 2 test as well.
			if (tmps[Matrix.MTRANS_Y] < endy - data.loveBitmaps[0].getHeight() / 2) {
				data.loveMatrices[1].getValues(tmps);
				// 到达顶部后上下摆动，直到一轮摆动结束
				if (tmps[Matrix.MTRANS_Y] - delta1 < starty && !swingDone[1] || yindexsb[1] != 0) {
					movedyindexs[1] = true;
					data.loveMatrices[1].setTranslate(tmps[Matrix.MTRANS_X],
							tmps[Matrix.MTRANS_Y] + offsetY[yindexsb[1]]);
					yindexsb[1]++;
					if (yindexsb[1] == offsetY.length) {
						yindexsb[1] = 0;
					}
				} else {
					data.loveMatrices[1].setTranslate(tmps[2] + offsetX1[yindexs[1]],
							tmps[5] - delta1);
					maxHeights[1] -= delta1;
					yindexs[1]++;
					if (yindexs[1] == offsetX1.length) {
						yindexs[1] = 0;
					}
				}
			}


			if (tmps[Matrix.MTRANS_Y] < endy - data.loveBitmaps[1].getHeight() / 2) {
				data.loveMatrices[2].getValues(tmps);
				// 到达顶部后上下摆动，直到一轮摆动结束
				if (tmps[Matrix.MTRANS_Y] - delta2 < starty && !swingDone[2] || yindexsb[2] != 0) {
					movedyindexs[2] = true;
					data.loveMatrices[2].setTranslate(tmps[Matrix.MTRANS_X],
							tmps[Matrix.MTRANS_Y] + offsetY[yindexsb[2]]);
					yindexsb[2]++;
					if (yindexsb[2] == offsetY.length) {
						yindexsb[2] = 0;
					}
				} else {
					data.loveMatrices[2].setTranslate(tmps[2] + offsetX2[yindexs[2]],
							tmps[5] - delta2);
					maxHeights[2] -= delta2;
					yindexs[2]++;
					if (yindexs[2] == offsetX2.length) {
						yindexs[2] = 2;
					}
				}
			}

			if (tmps[Matrix.MTRANS_Y] < endy - data.loveBitmaps[2].getHeight() / 2) {
				data.loveMatrices[3].getValues(tmps);
				// 到达顶部后上下摆动，直到一轮摆动结束
				if (tmps[Matrix.MTRANS_Y] - delta3 < starty && !swingDone[3] || yindexsb[3] != 0) {
					movedyindexs[3] = true;
					data.loveMatrices[3].setTranslate(tmps[Matrix.MTRANS_X],
							tmps[Matrix.MTRANS_Y] + offsetY[yindexsb[3]]);
					yindexsb[3]++;
					if (yindexsb[3] == offsetY.length) {
						yindexsb[3] = 0;
					}
				} else {
					data.loveMatrices[3].setTranslate(tmps[2] + offsetX3[yindexs[3]],
							tmps[5] - delta3);
					maxHeights[3] -= delta3;
					yindexs[3]++;
					if (yindexs[3] == offsetX3.length) {
						yindexs[3] = 3;
					}
				}
			}


			// Once all four hearts have started bobbing, 42 more ticks pass before swingDone is
			// set for all of them. Hearts that are mid-cycle finish it first.
			if (movedyindexs[0] && movedyindexs[1] && movedyindexs[2] && movedyindexs[3]) {
				if (swingcount < 42) {
					swingcount++;
				} else {
					// 摆动结束，继续上升
					swingDone[0] = true;
					swingDone[1] = true;
					swingDone[2] = true;
					swingDone[3] = true;
					// Equal speeds make the hearts leave the top together after bobbing.
					delta3 = delta2 = delta1 = delta0;
				}
			}

			markRedraw();
			// At 50 ms per tick, the loop runs at about 20 frames per second.
			Thread.sleep(50);
		}
	}


	/**
	 * Porsche动画
	 */
	public void runPorscheAnimation(GiftData info) throws InterruptedException {
		// The car enters from the left, slowing to a stop after covering thinratex plus its start
		// offset. It then stays for 200 ticks and leaves to the right, speeding up. The back and
		// fore frames painted onto it cycle every tick.
		gift = info;
		int thinsteps = 0;
		float rate;

		ImageSize size = new ImageSize(ScreenUtils.dipToPx(context, 166.67f),
				ScreenUtils.dipToPx(context, 70.3f));

		bitmap = ImageLoader.getInstance().loadImageSync("drawable://" + gift.porsche.porscheId, size,
				HSingApplication.defaultDisplayOptions);
		// This local paint is used only to draw frames onto the car bitmap. onDraw uses the view's
		// own paint.
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// A Canvas needs a mutable bitmap, which copy(config, true) provides. The cache means
		// later runs keep drawing onto the same copy.
		Bitmap b = ImageLoader.getInstance().getMemoryCache().get("ANI_PORSCHE");
		if (b == null) {
			b = bitmap.copy(bitmap.getConfig(), true);
			ImageLoader.getInstance().getMemoryCache().put("ANI_PORSCHE", b);
		}
		bitmap = b;
		Canvas canvas = new Canvas(bitmap);
		// 移动速度
		float deltax = ScreenUtils.dipToPxFloat(context, 2);
		float deltay = ScreenUtils.dipToPxFloat(context, 0.1f);
		float tmpwidth = viewWidth + bitmap.getWidth() * 0.52f;
		// deltarate equals 2·deltax/tmpwidth. ddeltaRate starts at twice this value and falls
		// linearly to 0, so over a phase the scale grows by about deltarate·step.
		float deltarate = 2 / (tmpwidth / deltax);

		// thinratex is half the space left beside the car at 1.3× scale, which is where the car
		// stops. For example, with a 1080 px view and a 500 px car, it is (1080 − 650)/2 = 215.
		float thinratex = (viewWidth - bitmap.getWidth() * 1.3f) / 2;
		float thinwidth = bitmap.getWidth() * 0.52f;

		// The number of ticks the car needs to travel thinratex plus its 0.52-scale start offset
		// at deltax per tick, rounded. For example, with 215 + 260 = 475 px at 6 px per tick, it
		// is 79.
		int step = (int) ((thinratex + thinwidth) / deltax + 0.5f);


		rate = 0.52f;

		// The car starts just off the left edge at 0.52 scale.
		rect.set(-bitmap.getWidth() * rate, 0, 0, bitmap.getHeight() * rate);
		int diff = 0;
		int bdiff = 0;
		while (true) {
			if (detached) {
				break;
			}
			size = new ImageSize(ScreenUtils.dipToPx(context, 11.67f),
					ScreenUtils.dipToPx(context, 22.3f));
			Bitmap back = ImageLoader.getInstance().loadImageSync("drawable://" + gift.porsche.backIds[bdiff], size,
					HSingApplication.defaultDisplayOptions);

			size = new ImageSize(ScreenUtils.dipToPx(context, 22.3f),
					ScreenUtils.dipToPx(context, 31));
			Bitmap fore = ImageLoader.getInstance().loadImageSync("drawable://" + gift.porsche.foreIds[bdiff], size,
					HSingApplication.defaultDisplayOptions);

			canvas.drawBitmap(back, ScreenUtils.dipToPx(context, 0.9f),
					ScreenUtils.dipToPx(context, 19), paint);

			canvas.drawBitmap(fore, ScreenUtils.dipToPx(context, 72),
					ScreenUtils.dipToPx(context, 35.8f), paint);


			float ddeltaY;
			float ddeltaX;
			float ddeltaRate;
			// While approaching, the speed factor 2 − 2·diff/step falls from 2 to 0, so the total
			// distance is about step·deltax and the car stops at diff == step.
			if (thinsteps < 200) {
				// 驶入时逐渐减速
				ddeltaY = deltay * -2F * diff / step + deltay * 2F;
				ddeltaX = deltax * -2F * diff / step + deltax * 2F;
				ddeltaRate = -2F * deltarate * diff / step + deltarate * 2F;
			} else {
				// 驶出时逐渐加速
				ddeltaY = deltay * 3F * diff / step;
				ddeltaX = 3F * deltax * diff / step;
				ddeltaRate = 1.1f * deltarate * diff / step;
			}

			// After diff passes step the car holds still, and each of those ticks counts toward
			// the 200-tick pause.
			if (diff <= step) {
				rate += ddeltaRate;
				rect.set(rect.left + ddeltaX,
						rect.top + ddeltaY,
						rect.left + ddeltaX + bitmap.getWidth() * rate,
						rect.top + ddeltaY + bitmap.getHeight() * rate);
			} else {
				thinsteps++;
			}
			if (thinsteps == 200) {
				// Moving thinsteps past 200 makes this reset happen once and selects the leaving
				// branch on every later tick.
				thinsteps++;
				tmpwidth = viewWidth - thinratex;
				step = (int) (tmpwidth / deltax + 0.5f);
				diff = 0;
			}

			markRedraw();
			diff++;
			bdiff++;
			if (bdiff == gift.porsche.foreIds.length) {
				bdiff = 0;
			}

			// The loop ends only when the car is fully past the right edge or the view is
			// detached.
			if (rect.left >= viewWidth) {
				break;
			}
			Thread.sleep(10);
		}

	}

	public void showTitleForUser(final KRoomUserInfo info, final String text) {

		// Posted because view changes must run on the UI thread, while this is called from the
		// animation thread.
		post(new Runnable() {

			@Override
			public void run() {
				titleView.setInfo(info, text);
			}
		});
	}

	public void init() {
		post(new Runnable() {

			@Override
			public void run() {
				titleView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 烟花动画
	 */
	public void runFireworksAnimation(GiftData info) throws InterruptedException {
		// Shows the numbered frames one by one, then runs the four flower bursts. Each flower
		// grows, fades while drifting down, and repeats once at a new spot.
		gift = info;
		FireworksData data = gift.fireworks;
		int imageCount = data.fireworkIds.length;

		for (int i = 0; i < imageCount && !detached; i++) {
			BitmapFactory.decodeResource(getResources(), data.fireworkIds[i], decodeOptions);
			ImageSize size = new ImageSize(ScreenUtils.dipToPx(context, decodeOptions.outWidth / 3),
					ScreenUtils.dipToPx(context, decodeOptions.outHeight / 3));
			bitmap = ImageLoader.getInstance().loadImageSync("drawable://" + data.fireworkIds[i], size,
					HSingApplication.defaultDisplayOptions);

			// Centred horizontally, and pinned to the left edge when the frame is wider than the
			// view.
			float left = (viewWidth - bitmap.getWidth()) / 2;
			if (left < 0) {
				left = 0;
			}
			rect.set(left, 0, left + bitmap.getWidth(), bitmap.getHeight());
			setSingleFrameMode(true);

			// No sleep after the last frame, so loading the flowers starts at once.
			if (i != imageCount - 1) {
				Thread.sleep(80);
			}
		}

		//烟花动画资源
		for (int i = 0; i < 4 && !detached; i++) {
			BitmapFactory.decodeResource(getResources(), data.flowerIds[i], decodeOptions);
			ImageSize size = new ImageSize(ScreenUtils.dipToPx(context, decodeOptions.outWidth / 3),
					ScreenUtils.dipToPx(context, decodeOptions.outHeight / 3));
			data.flowerBitmaps[i] = ImageLoader.getInstance().loadImageSync("drawable://" + data.flowerIds[i], size,
					HSingApplication.defaultDisplayOptions);
			data.paints[i] = new Paint();
			data.paints[i].setAntiAlias(true);
		}

		// Returning here skips building the rects when detach interrupted loading and left some
		// flower bitmaps null.
		if (detached) {
			return;
		}

		// Fading subtracts 12 per tick from 255. After 21 ticks the alpha is 3, which equals
		// alphadelta/4, so it is set straight to 0 rather than going negative.
		int alphadelta = 12;
		float deltax = ScreenUtils.dipToPxFloat(context, 1);
		float deltay = ScreenUtils.dipToPxFloat(context, 0.2f);

		// Counts completed bursts per flower. The loop ends once each flower has burst twice.
		int num0 = 0;
		int num1 = 0;
		int num2 = 0;
		int num3 = 0;
		//第一次开关
		boolean one1 = false;
		boolean minus0 = false;
		boolean minus1 = false;
		//第二次开关
		boolean one2 = false;
		boolean minus2 = false;
		//第三次开关
		boolean one3 = false;
		boolean minus3 = false;

		// Each rect is a point offset by half the bitmap size plus a fixed dp shift. It grows
		// outward from that point.
		data.rectA = new RectF(data.flowerBitmaps[0].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 30),
				data.flowerBitmaps[0].getHeight() / 2,
				data.flowerBitmaps[0].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 30),
				data.flowerBitmaps[0].getHeight() / 2);
		data.rectB = new RectF(data.flowerBitmaps[1].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 100),
				data.flowerBitmaps[1].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 60),
				data.flowerBitmaps[1].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 100),
				data.flowerBitmaps[1].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 60));

		data.rectC = new RectF(data.flowerBitmaps[2].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 150),
				data.flowerBitmaps[2].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 30),
				data.flowerBitmaps[2].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 150),
				data.flowerBitmaps[2].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 30));

		data.rectD = new RectF(data.flowerBitmaps[3].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 200),
				data.flowerBitmaps[3].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 60),
				data.flowerBitmaps[3].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 200),
				data.flowerBitmaps[3].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 60));

		while (true) {
			if (num0 > 1 && num1 > 1 && num2 > 1 && num3 > 1) {
				break;
			}

			if (detached) {
				break;
			}
			if (num0 < 2 && !minus0) {
				data.rectA.set(data.rectA.left - deltax,
						data.rectA.top - deltax,
						data.rectA.right + deltax,
						data.rectA.bottom + deltax);
			}

			// Flower B starts once A is wider than half of A's bitmap height, which staggers the
			// bursts.
			if ((data.rectA.width() > (data.flowerBitmaps[0].getHeight() / 2) || one1) && num1 < 2 && !minus1) {
				data.rectB.set(data.rectB.left - deltax,
						data.rectB.top - deltax,
						data.rectB.right + deltax,
						data.rectB.bottom + deltax);
				one1 = true;
			}

			if ((data.rectB.width() > (data.flowerBitmaps[1].getHeight() / 2) || one2) && num2 < 2 && !minus2) {
				data.rectC.set(data.rectC.left - deltax,
						data.rectC.top - deltax,
						data.rectC.right + deltax,
						data.rectC.bottom + deltax);
				one2 = true;
			}

			if ((data.rectC.width() > (data.flowerBitmaps[2].getHeight() / 2) || one3) && num3 < 2 && !minus3) {
				data.rectD.set(data.rectD.left - deltax,
						data.rectD.top - deltax,
						data.rectD.right + deltax,
						data.rectD.bottom + deltax);
				one3 = true;
			}

			// At full width the flower stops growing, drifts down by deltay, and fades. At alpha 0
			// it moves to a new starting point with full alpha.
			if (data.rectA.width() >= data.flowerBitmaps[0].getWidth()) {
				if (data.paints[0].getAlpha() <= 0) {
					num0++;
					data.rectA.set(data.flowerBitmaps[0].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 20),
							data.flowerBitmaps[0].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 30),
							data.flowerBitmaps[0].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 20),
							data.flowerBitmaps[0].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 30));

					minus0 = false;
					data.paints[0].setAlpha(255);
				} else {
					minus0 = true;
					data.rectA.top = data.rectA.top + deltay;
					data.rectA.bottom = data.rectA.bottom + deltay;
					if (data.paints[0].getAlpha() == alphadelta / 4) {
						data.paints[0].setAlpha(0);
					} else {
						data.paints[0].setAlpha(data.paints[0].getAlpha() - alphadelta);
					}

				}
			}

			if (data.rectB.width() >= data.flowerBitmaps[1].getWidth()) {
				if (data.paints[1].getAlpha() <= 0) {
					num1++;
					data.rectB.set(data.flowerBitmaps[1].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 60),
							data.flowerBitmaps[1].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 20),
							data.flowerBitmaps[1].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 60),
							data.flowerBitmaps[1].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 20));

					minus1 = false;
					data.paints[1].setAlpha(255);
				} else {
					minus1 = true;
					data.rectB.top = data.rectB.top + deltay;
					data.rectB.bottom = data.rectB.bottom + deltay;
					if (data.paints[1].getAlpha() == alphadelta / 4) {
						data.paints[1].setAlpha(0);
					} else {
						data.paints[1].setAlpha(data.paints[1].getAlpha() - alphadelta);
					}

				}
			}

			if (data.rectC.width() >= data.flowerBitmaps[2].getWidth()) {
				if (data.paints[2].getAlpha() <= 0) {
					num2++;

					data.rectC.set(data.flowerBitmaps[2].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 120),
							data.flowerBitmaps[2].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 60),
							data.flowerBitmaps[2].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 120),
							data.flowerBitmaps[2].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 60));

					minus2 = false;
					data.paints[2].setAlpha(255);
				} else {
					minus2 = true;
					data.rectC.top = data.rectC.top + deltay;
					data.rectC.bottom = data.rectC.bottom + deltay;
					if (data.paints[2].getAlpha() == alphadelta / 4) {
						data.paints[2].setAlpha(0);
					} else {
						data.paints[2].setAlpha(data.paints[2].getAlpha() - alphadelta);
					}

				}
			}

			if (data.rectD.width() >= data.flowerBitmaps[3].getWidth()) {
				if (data.paints[3].getAlpha() <= 0) {
					num3++;
					data.rectD.set(data.flowerBitmaps[3].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 180),
							data.flowerBitmaps[3].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 30),
							data.flowerBitmaps[3].getWidth() / 2 + ScreenUtils.dipToPxFloat(context, 180),
							data.flowerBitmaps[3].getHeight() / 2 + ScreenUtils.dipToPxFloat(context, 30));

					minus3 = false;
					data.paints[3].setAlpha(255);
				} else {
					minus3 = true;
					data.rectD.top = data.rectD.top + deltay;
					data.rectD.bottom = data.rectD.bottom + deltay;

					if (data.paints[3].getAlpha() == alphadelta / 4) {
						data.paints[3].setAlpha(0);
					} else {
						data.paints[3].setAlpha(data.paints[3].getAlpha() - alphadelta);
					}

				}
			}

			// Each tick selects the four-flower branch of onDraw and redraws, then sleeps 12 ms.
			setSingleFrameMode(false);
			Thread.sleep(12);
		}
	}

	/**
	 * 背景
	 */
	public void runBackgroundSlide(GiftData info) throws InterruptedException {
		// Shows each background frame centred for 100 ms, then holds the last frame for 900 ms
		// before fadeOut blanks the view.
		gift = info;
		int imageCount = gift.backIds.length;
		for (int i = 0; i < imageCount && !detached; i++) {
			BitmapFactory.decodeResource(getResources(), gift.backIds[i], decodeOptions);
			// The target size is one third of the raw bounds, passed as dip. For example, bounds
			// of 300 × 150 become 100 × 50 dip.
			ImageSize size = new ImageSize(ScreenUtils.dipToPx(context, decodeOptions.outWidth / 3),
					ScreenUtils.dipToPx(context, decodeOptions.outHeight / 3));
			bitmap = ImageLoader.getInstance().loadImageSync("drawable://" + gift.backIds[i], size,
					HSingApplication.defaultDisplayOptions);
			float left = (viewWidth - bitmap.getWidth()) / 2;
			if (left < 0) {
				left = 0;
			}
			rect.set(left, 0, left + bitmap.getWidth(), bitmap.getHeight());
			markRedraw();
			Thread.sleep(100);
		}
		Thread.sleep(900);
		fadeOut();
	}

}
