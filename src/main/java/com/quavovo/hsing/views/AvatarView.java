/*
 * Draws a base avatar bitmap for the chosen gender, then stacks clothing bitmaps over it in
 * ascending layer order. applyClothes inserts or replaces one ClothesLayer per layer number of an
 * item and drops the layers that item excludes; removeClothes drops an item's layers. Both then
 * rebuild the set of worn clothes, notify the listeners and redraw. onDraw loads each bitmap
 * through AvatarManager at the measured size and draws it with drawScaled, mirrored horizontally
 * when mirror was called. Nothing is drawn until gender is 0 or 1 and the measured size is
 * nonzero.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.ClothesListener;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.utils.AvatarManager;

import java.util.ArrayList;
import java.util.HashSet;

public class AvatarView extends View {
	
	/**
	 * Kept sorted by ascending layer, with one entry per layer number; onDraw paints in this
	 * order, so later entries cover earlier ones.
	 */
	private ArrayList<ClothesLayer> layers;
	private HashSet<Clothes> appliedClothes;
	private Paint paint;
	private Rect bounds;
	private int measuredWidth;
	private int measuredHeight;
	/**
	 * Reused for every load. onDraw passes its outWidth and outHeight to drawScaled right after
	 * each load, so each draw uses the values from its own load.
	 */
	private BitmapFactory.Options decodeOptions;
	private ArrayList<ClothesListener> listeners = new ArrayList<ClothesListener>();
	private boolean mirrored;
	/**
	 * -1 means no gender is set; onDraw returns before drawing until setGender gives 0 or 1.
	 */
	private int gender = -1;

	public class ClothesLayer {
		public int clothesId;
		public int layer;
		public Clothes clothes;
	}
	
	public AvatarView(Context context) {
		super(context);
		init();
	}
	
	private void refreshClothes() {
		// Rebuilt from the layers, so an item that covers several layers appears once when those
		// entries share the same object.
		appliedClothes.clear();
		for (ClothesLayer layer : layers) {
			appliedClothes.add(layer.clothes);
		}
		if (listeners != null) {
			for (ClothesListener listener : listeners) {
				listener.onClothesChanged(appliedClothes);
			}
		}
	}

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		layers = new ArrayList<ClothesLayer>();
		appliedClothes = new HashSet<Clothes>();
		decodeOptions = new BitmapFactory.Options();
	}
	
	public void setGender(int gender) {
		this.gender = gender;
		this.invalidate();
	}

	public void clearLayers() {
		// Does not notify listeners or redraw; callers apply clothes or set gender afterwards.
		layers.clear();
	}
	
	public void removeClothes(Clothes clothes) {
		if (clothes == null) {
			return;
		}
		// Removes whatever item currently occupies each of this item's layer numbers, matching by
		// layer value only.
		removeLayers(clothes.layer);
		refreshClothes();
		invalidate();
	}
	
	public void removeListener(ClothesListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	public void addListener(ClothesListener listener) {
		if (listeners != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		layers.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (measuredWidth == 0 || measuredHeight == 0) {
			return;
		}
		if (mirrored) {
			// Moving the origin to the right edge and then flipping x mirrors the whole drawing
			// inside the view.
			canvas.translate(measuredWidth, 0);
			canvas.scale(-1, 1);
		}
		Bitmap bitmap = null;
		if (gender == 1) {
			bitmap = AvatarManager.loadAvatarBitmap(R.drawable.avatar_male,
					measuredWidth, measuredHeight, decodeOptions);
		} else if (gender == 0) {
			bitmap = AvatarManager.loadAvatarBitmap(R.drawable.avatar_female,
					measuredWidth, measuredHeight, decodeOptions);
		} else {
			return;
		}
		drawScaled(bitmap, canvas, decodeOptions.outWidth, decodeOptions.outHeight, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < layers.size(); i++) {
			ClothesLayer clothesLayer = layers.get(i);
			Bitmap clothesBitmap = AvatarManager.loadItemAvatar(clothesLayer.clothesId,
					clothesLayer.layer, measuredWidth, measuredHeight, decodeOptions);
			// A clothing layer whose bitmap fails to load is skipped, and the rest still draw.
			if (clothesBitmap != null) {
				drawScaled(clothesBitmap, canvas, decodeOptions.outWidth, decodeOptions.outHeight, clothesBitmap.getWidth(), clothesBitmap.getHeight());
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
		bounds = new Rect(0, 0, measuredWidth, measuredHeight);
	}
	
	public void applyClothes(Clothes clothes) {
		if (clothes == null) {
			return;
		}
		ClothesLayer clothesLayer;
		boolean needAdd;
		int layerValue = 0;
		int[] layerArray = clothes.layer;
		// Layers stay sorted; an existing layer is replaced, a new one is inserted in order
		for (int i = 0; i < layerArray.length; i++) {
			layerValue = layerArray[i];
			needAdd = true;
			for (int j = 0; j < layers.size(); j++) {
				clothesLayer = layers.get(j);
				// For example, with layers [2, 5]: value 3 is inserted before 5, giving [2, 3, 5];
				// value 5 replaces the item on layer 5; value 7 falls through and is appended.
				if (layerValue < clothesLayer.layer) {
					clothesLayer = new ClothesLayer();
					clothesLayer.clothesId = clothes.id;
					clothesLayer.layer = layerValue;
					clothesLayer.clothes = clothes;
					layers.add(j, clothesLayer);
					needAdd = false;
					break;
				} else if (layerValue == clothesLayer.layer) {
					clothesLayer.clothesId = clothes.id;
					clothesLayer.clothes = clothes;
					needAdd = false;
					break;
				}
			}
			if (needAdd) {
				clothesLayer = new ClothesLayer();
				clothesLayer.clothesId = clothes.id;
				clothesLayer.layer = layerValue;
				clothesLayer.clothes = clothes;
				layers.add(clothesLayer);
			}
		}
		// Runs after insertion, so an item can clear layers it does not occupy itself.
		removeLayers(clothes.exclude_layer);
		refreshClothes();
		invalidate();

	}
	
	public void mirror() {
		// One-way switch with no redraw; it takes effect on the next draw.
		mirrored = true;
	}
	
	private void removeLayers(int[] clothesLayer) {
		int layer = 0;
		for (int i = 0; i < clothesLayer.length; i++) {
			layer = clothesLayer[i];
			for (int j = 0; j < layers.size(); j++) {
				if (layer == layers.get(j).layer) {
					layers.remove(j);
					break;
				}
			}
		}
	}

	// Enlarges the draw bounds around the view center by the decode scale, then draws the bitmap into them
	private void drawScaled(Bitmap bitmap, Canvas canvas, int outWidth, int outHeight, int bitmapRawWidth, int bitmapRawHeight) {
		// Example: raw 400x300 and out 200x200 give scales 2 and 1.5, so the larger, 2, wins and
		// gives 400x400. With 100x150 bounds, delWidth = 400*100/400 - 100 = 0 and delHeight =
		// 400*150/300 - 150 = 50, so the rect and clip grow by 25 px above and below.
		float scale = 1.0f * bitmapRawWidth / outWidth;
		float rate1 = 1.0f * bitmapRawHeight / outHeight;
		float outWidth2 = 0;
		float outHeight2 = 0;
		if (scale > rate1) {
			outWidth2 = outWidth * scale;
			outHeight2 = outHeight * scale;
		} else {
			outWidth2 = outWidth * rate1;
			outHeight2 = outHeight * rate1;
		}
		int displayWidth2 = (int) outWidth2;
		int displayHeight2 = (int) outHeight2;
		int delWidth = (int) (displayWidth2 * bounds.width() * 1.0f
				/ bitmapRawWidth)
				- bounds.width();
		int delHeight = (int) (displayHeight2 * bounds.height() * 1.0f
				/ bitmapRawHeight)
				- bounds.height();
		int margin1 = -delWidth / 2;
		int margin2 = -delHeight / 2;
		bounds.left = margin1;
		bounds.right = measuredWidth - margin1;
		bounds.top = margin2;
		bounds.bottom = measuredHeight - margin2;
		Rect clipBounds2 = canvas.getClipBounds();
		clipBounds2.inset(margin1, margin2);
		canvas.clipRect(clipBounds2, Region.Op.REPLACE);
		canvas.drawBitmap(bitmap, null, bounds, paint);
		// Restores the measured rect so the next layer's calculation starts from the view's own
		// size.
		bounds.left = 0;
		bounds.right = measuredWidth;
		bounds.top = 0;
		bounds.bottom = measuredHeight;
	}
}
