/*
 * Draws a 270-degree gauge with a track ring, a gradient ring, nine tick marks, rotated speed
 * labels, a needle and a glow arc that grows with the needle. Geometry and paints are built in
 * initialize() from the size handed to onSizeChanged, so onDraw depends on a layout pass having
 * run first. Callers give the label list through setSpeedLabels and the ceiling through
 * setMaxValues before calling setCurrentValues. That method clamps the value, maps it into the
 * label interval it falls in, and passes the angle to a ValueAnimator that writes currentAngle and
 * redraws on each frame.
 */
package com.obsavo.speedtest.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.obsavo.speedtest.R;

import java.util.List;

public class SpeedMeter extends View{

	private String tag = "SpeedMeter";

	private Paint progressPaint, trackPaint, tickPaint, labelPaint, needlePaint, unitPaint, glowPaint;
	private RectF progressRect, outerRect, tickRect, glowRect;
	/**
	 * Stroke widths are converted from dp to pixels when the view is constructed, e.g. at density
	 * 2 the 4dp ring becomes 8px.
	 */
	private int outerSize, innerSize, width, height, thinStrokeWidth = dpToPx(4),
			trackStrokeWidth = dpToPx(2), thickStrokeWidth = dpToPx(8),
			tickSize, glowSize;

	private float centerX, centerY;



	
	private int[] gradientColors = new int[]{Color.GREEN, Color.RED, Color.RED, Color.YELLOW, Color.GREEN};
	private float maxValue = 0;
	/**
	 * Splits the 270-degree sweep into 8 equal intervals of 33.75 degrees, which gives nine tick
	 * positions and nine label positions.
	 */
	float angleStep = 270f / 8;

	private List<Integer> speedLabels;

	private int animDuration = 50;
	private ValueAnimator animator;
	/**
	 * Canvas angles run clockwise from 3 o'clock, so a start of 135 puts the arc's start at lower
	 * left, and a sweep of 270 ends it at 45, lower right. currentAngle is the needle's offset
	 * from that start, in degrees.
	 */
	private float startAngle = 135, sweepAngle = 270, currentAngle = 0, previousAngle, degreesPerUnit;

	private PaintFlagsDrawFilter drawFilter;
	private SweepGradient sweepGradient;

	public SpeedMeter(Context context) {
		super(context);
	}

	public SpeedMeter(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public SpeedMeter(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SpeedMeter(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		initialize();
		invalidate();
	}


	private void initialize(){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Log.i(tag, "density: " + metrics.density);
		centerX = width / 2;
		centerY = height / 2;

		// Example: width 500 and height 610 give min(500, 600) = 500, so outerSize = 4*500/5 =
		// 400.
		outerSize = 4 * Math.min(width, height - 10)/ 5;

		outerRect = new RectF();
		outerRect.top = centerY - outerSize / 2;
		outerRect.left = (centerX - outerSize / 2);
		outerRect.right = (centerX + outerSize / 2);
		outerRect.bottom = (centerY + outerSize / 2);

		// At density 2 or more, innerSize = 400 - 140 = 260.
		innerSize = outerSize - ((metrics.density < 2) ? 100 : 140);

		progressRect = new RectF();
		progressRect.top = centerY - innerSize / 2;
		progressRect.left = (centerX - innerSize / 2);
		progressRect.right = (centerX + innerSize / 2);
		progressRect.bottom = (centerY + innerSize / 2);

		tickSize = innerSize - 30;
		tickRect = new RectF();
		tickRect.top = centerY - tickSize / 2;
		tickRect.left = (centerX - tickSize / 2);
		tickRect.right = (centerX + tickSize / 2);
		tickRect.bottom = (centerY + tickSize / 2);

		// glowSize falls halfway between the two rings, e.g. 260 + 70 = 330, so the glow runs
		// through the band between the progress ring and the track.
		glowSize = innerSize + (outerSize - innerSize) / 2;
		glowRect = new RectF();
		glowRect.top = centerY - glowSize / 2;
		glowRect.left = (centerX - glowSize / 2);
		glowRect.right = (centerX + glowSize / 2);
		glowRect.bottom = (centerY + glowSize / 2);

		//背景
		trackPaint = new Paint();
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(trackStrokeWidth);
		//设置表盘的颜色
		trackPaint.setColor(Color.parseColor("#33ffffff"));

		//外环
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(thinStrokeWidth);
		//外环颜色渐变
		sweepGradient = new SweepGradient(centerX, centerY, gradientColors, null);
		progressPaint.setShader(sweepGradient);

		tickPaint = new Paint();
		tickPaint.setAntiAlias(true);
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setStrokeWidth(thickStrokeWidth);
		tickPaint.setColor(Color.parseColor("#33ffffff"));
		labelPaint = new Paint();
		labelPaint.setTextSize(metrics.density < 2 ? 25 : 25);
		Typeface digitype = Typeface.createFromAsset(getContext().getAssets(), "gauge_mono.otf");
		labelPaint.setTypeface(digitype);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		
		
		needlePaint = new Paint();
		needlePaint.setColor(Color.WHITE);
		needlePaint.setStyle(Paint.Style.STROKE);
		needlePaint.setAntiAlias(true);
		 // 填充样式
		needlePaint.setStyle(Paint.Style.FILL);
		    
		glowPaint = new Paint();
		glowPaint.setAntiAlias(true);
		glowPaint.setStyle(Paint.Style.STROKE);
		// The glow stroke fills half the band less 10px, e.g. (400 - 260)/2 - 10 = 60.
		glowPaint.setStrokeWidth(((outerSize - innerSize) / 2) - 10);
		glowPaint.setColor(Color.parseColor("#666bfffa"));

		unitPaint = new Paint();
		unitPaint.setTextSize(metrics.density < 2 ? 15 : 25);
		unitPaint.setTypeface(digitype);
		unitPaint.setColor(Color.parseColor("#66ffffff"));
		unitPaint.setTextAlign(Paint.Align.CENTER);

		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		canvas.setDrawFilter(drawFilter);
		canvas.drawArc(outerRect, startAngle,sweepAngle,false, trackPaint);
		canvas.drawArc(progressRect, startAngle,sweepAngle,false, progressPaint);

		float ticksAngle = 0;
		float markAngle = startAngle;
		// The first tick sits at startAngle. Each later tick starts 0.75 degrees before its step
		// position, so the last one starts at 135 + 270 - 0.75 = 404.25.
		for (int k = 1; k <= 9; k++) {
			canvas.drawArc(tickRect,markAngle,1,false, tickPaint);	
			ticksAngle = ticksAngle + angleStep;
			markAngle = startAngle + ticksAngle - 0.75f;
		}

		//指针位置的速度值
		int labelInset = (outerSize - innerSize) / 4;
		for(int j = 0; j < speedLabels.size(); j++) {
			canvas.save();
			// Each label is drawn at 12 o'clock on a rotated canvas. The rotation works out to
			// angleStep*(j-4): label 0 turns -135 degrees to the arc start, label 4 stays at the
			// top and label 8 turns +135 to the arc end.
			canvas.rotate(0 - angleStep * (9 - j - 5), centerX, centerY);
			// The label sits labelInset inside the outer radius, with 12px added to push the
			// baseline down.
			canvas.drawText(speedLabels.get(j) + "", centerX, centerY - (outerSize / 2 - labelInset) + 12, labelPaint);
			canvas.restore();
		}

		//画指针
		float needleLength = (innerSize/2) - 40;
		canvas.drawCircle(centerX, centerY,10, needlePaint);
		
		Path path = new Path();
		path.moveTo(centerX, centerY);
		path.lineTo(centerX +10,centerY);
		// The needle is a triangle pointing straight up from the centre, with a 20px base.
		path.lineTo(centerX ,centerY - needleLength);
		path.lineTo(centerX - 10 ,centerY);
		path.close();
		
		canvas.save();
		// The rotation is currentAngle - 135, so at currentAngle 0 the needle turns from 12
		// o'clock to the arc start, and at 270 it reaches the arc end.
		canvas.rotate(0 - (startAngle - currentAngle), centerX, centerY);	 
	    canvas.drawPath(path, needlePaint);
	    // This dot lies on the progress ring and turns with the needle.
	    canvas.drawCircle(centerX, centerY - (innerSize / 2), 10, needlePaint);
	    canvas.restore();

		// The glow sweeps currentAngle degrees from the start, so it always ends at the needle.
		canvas.drawArc(glowRect, startAngle, currentAngle, false, glowPaint);

		// 画速度单位文字
		String speedUnit = getContext().getText(R.string.bitspersecond).toString();
		canvas.drawText(speedUnit, centerX, centerY + (innerSize / 3), unitPaint);

	}
	
	
	public void setMaxValues(float maxValue){
		this.maxValue = maxValue;
		degreesPerUnit = sweepAngle / maxValue;
	}

	public void setCurrentValues(float value){
		// The value is clamped to the range 0 to maxValue.
		if(value > maxValue) {
			value = maxValue;
		}

		if(value < 0) {
			value = 0;
		}
		previousAngle = currentAngle;

		int duration = animDuration;

		// A drop to zero animates over 500ms rather than the 50ms used for ordinary updates.
		if(value == 0){
			duration = 500;
		}

		int index = 0;

		// Finds the first label greater than value, or the last label, so labels must be ascending.
		while(index < speedLabels.size() - 1 && !(value < speedLabels.get(index)))
			index++;

		// 按所在刻度区间把速度值换算成角度
		if(index > 0 && index < 9) {
			// Linear interpolation inside the interval. With labels 0, 5, 10, a value of 7 gives
			// index 2, so 1*33.75 + (7-5)/(10-5)*33.75 = 47.25, which the long cast truncates to
			// 47 degrees.
			value = (long)(((index - 1) * angleStep) + ((value - speedLabels.get(index - 1)) / (speedLabels.get(index) - speedLabels.get(index - 1)) * angleStep));
		}

		// The animation starts from the angle currently on screen, even when an earlier animation
		// is still running.
		animateToAngle(previousAngle, value, duration);
	}

	private void animateToAngle(float startAngle, float endAngle, int duration){
		// Cancelling stops the earlier animator from continuing to overwrite currentAngle.
		if(animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(startAngle,endAngle);
		animator.setDuration(duration);
		animator.setTarget(currentAngle);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Every frame stores the animated angle and requests a redraw, which moves the
				// needle and the glow arc.
				currentAngle = (float)valueAnimator.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	public int dpToPx(float dp) {
		Resources r = getContext().getResources();
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 4dp at density 1.5
		// gives 6.5, which becomes 6.
		return (int) (dp * r.getDisplayMetrics().density + 0.5f);
	}

	public void setSpeedLabels(List<Integer> labelsList){
		this.speedLabels = labelsList;
	}
}
