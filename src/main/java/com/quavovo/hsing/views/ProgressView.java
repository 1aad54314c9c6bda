/*
 * Draws a grey ring, an orange arc clockwise from 12 o'clock proportional to a 0-100 percentage,
 * and the percentage as text centred in the ring. onFinishInflate creates the paints and registers
 * a one-shot layout listener, which computes the centre, radius, arc bounds and text baseline once
 * the view has a width. setDownloadProgress updates the angle and text and redraws through
 * postInvalidate. The text is shifted left by the static textOffset, shared by every instance.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * 下载进度条View
 */
public class ProgressView extends View {
	//背景画笔
	private Paint bgPaint;
	//进度画笔
	private Paint progressPaint;
	//百分比画笔
	private Paint textPaint;
	//进度条宽度
	private int strokeWidth;
	//内部灰色背景颜色
	private int bgColor = 0xff999999;
	//进度条扫过的角度
	private int sweepAngle;
	//进度条颜色
	private int progressColor;
	//中心圆x坐标
	private int centerX;
	//中心圆y坐标
	private int centerY;
	//圆弧所在的矩形
	private RectF arcBounds;
	//半径
	private int radius;
	//百分比数字
	private String percentText;
	//Text的横坐标
	private int textX;
	//Text的纵坐标
	private int textY;
	private Context context;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	private void initPaints() {
		progressColor = context.getResources().getColor(R.color.orange);
		//画笔初始化，颜色，模式和抗锯齿设置
		bgPaint = new Paint();
		bgPaint.setColor(bgColor);
		bgPaint.setStyle(Paint.Style.STROKE);
		bgPaint.setAntiAlias(true);
		
		progressPaint = new Paint();
		progressPaint.setColor(progressColor);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setColor(progressColor);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(ScreenUtils.dipToPx(getContext(), 12.68f));
		
		percentText = "0%";

		// 布局完成且宽度不为0后再计算尺寸，只执行一次
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(getWidth() != 0){
					updateGeometry();
					invalidate();
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}
	
	@Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);	
		canvas.drawCircle(centerX, centerY, radius, bgPaint);
		//绘制进度圆弧
		canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
		// The X position is recomputed on each draw, because the text width changes as the digits
		// change.
		textX = (int) ((getWidth() - textPaint.measureText(percentText)) / 2 - textOffset);
		canvas.drawText(percentText, textX, textY, textPaint);
    }
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();		
		initPaints();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch, so none reach views behind it.
		return true;
	}
	
	//百分比文本的水平偏移
	public static int textOffset;

	/** 
	 *  设置下载进度百分比
	 */
	public void setDownloadProgress(int percent) {
		// percent*18/5 is percent*3.6 in integer arithmetic; 50 gives 180 and 33 gives 118 (118.8
		// truncated).
		sweepAngle = percent * 18 / 5;
		percentText = percent + "%";
		textX = (int) ((getWidth() - textPaint.measureText(percentText)) / 2 - textOffset);
		postInvalidate();
	}
	
	/** 
	 * 设置进度背景尺寸（直径），strokewidth，文本位置
	 */
	private void updateGeometry() {
		strokeWidth = ScreenUtils.dipToPx(getContext(), 2.0f);
		progressPaint.setStrokeWidth(strokeWidth);
		bgPaint.setStrokeWidth(strokeWidth);
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		
		// The radius is inset by the stroke width so the centred stroke stays inside the view.
		radius = getWidth() / 2 - strokeWidth;
		arcBounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		textX = (int) ((getWidth() - textPaint.measureText(percentText)) / 2);
		// This baseline centres the text's ascent-to-descent box on centerY.
		textY = (int) (centerY + (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent());
	}
}
