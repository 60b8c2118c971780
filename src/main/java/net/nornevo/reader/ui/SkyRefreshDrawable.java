/*
 * Draws a pull-to-refresh header made of a sky, a spinning sun and a logo. Each is placed with a
 * shared Matrix built from the pull progress and the pull offset. Callers feed setPullOffset and
 * setPullProgress during a drag. setPullProgress also drives the sun's rotation by copying the
 * value into animProgress. start runs an endless one-second Animation on parentView that feeds
 * setAnimProgress, and stop ends it and resets the progress. All sizes come from the screen width
 * read in the constructor.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import in.srain.cube.views.ptr.util.PtrLocalDisplay;
import net.nornevo.reader.R;

public class SkyRefreshDrawable extends Drawable implements Animatable {

	private static final boolean ENABLED = false;

	// 拉动阀值：下拉进度超过此值后开始缩放；
	private static final float PHASE_THRESHOLD = 0.2f;

	private static final int ANIMATION_DURATION = 1000;

	// 高度比例，天空的高度 = HEIGHT_RATIO * 屏幕宽度；
	private static final float HEIGHT_RATIO = 0.65f;

	// 天空初始缩放比例；
	private static final float MAX_SCALE = 1.1f;

	// Logo高度 = ICON_SIZE_RATIO * 屏幕宽度；
	private static final float ICON_SIZE_RATIO = 2f / 9f;

	private static final float MID_RATIO = 0.5f;

	// 下拉距离 = Logo高度 * BASE_OFFSET_RATIO
	private static final float BASE_OFFSET_RATIO = 1.3f;

	private static final float SHIFT_RATIO = 0.75f;

	// 太阳旋转的系数
	private static final float ROTATE_FACTOR = 0.7f;

	private static final float WIDE_RATIO = 1.5f;

	private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

	// 图片
	private Bitmap skyBitmap;
	private Bitmap logoBitmap;
	private Bitmap sunBitmap;

	// 长宽
	private int viewWidth;
	private int skyHeight;
	private int logoSize;
	/**
	 * The sun's size is in raw pixels, not dp.
	 */
	private int sunSize = 100;

	// 天空拉伸控制变量
	private float skyTop;
	private float shiftPx;

	// Logo拉伸控制变量
	private float logoStartY;
	private float logoEndY;
	private float logoShiftPx;

	// 太阳移动控制变量
	private float sunStartX;
	private float sunOffsetY;

	// 属性
	private float pullProgress = 0;
	private float animProgress = 0;
	private boolean isRefreshing = false;
	private int travelHeight;
	private int pullOffset;

	// Matrix
	private Matrix matrix;

	private Animation animation;
	private Context context;
	private View parentView;

	public SkyRefreshDrawable(Context context, View parentView) {
		this.context = context;
		this.parentView = parentView;
		matrix = new Matrix();
		// Dimensions must be computed before the bitmaps are scaled to them.
		initDimensions();
		loadBitmaps();
		initAnimation();
	}

	private Context getContext() {
		return this.context;
	}

	private void initDimensions() {
		// PtrLocalDisplay must be initialised before the dp2px calls below.
		PtrLocalDisplay.init(context);

		// 获得屏幕参数
		viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		// 设置下拉距离
		travelHeight = (int) (viewWidth * ICON_SIZE_RATIO * BASE_OFFSET_RATIO);

		// 设置天空尺寸
		skyHeight = (int) (HEIGHT_RATIO * viewWidth);
		// The sky's top starts a quarter of its height above the origin.
		skyTop = -(skyHeight * 0.25f);
		shiftPx = PtrLocalDisplay.dp2px(10.0f);

		// 设置Logo尺寸：高度为屏幕宽度的 2/9
		logoSize = (int) (ICON_SIZE_RATIO * viewWidth);
		// The logo starts a quarter of its full height above its end point. With a width of 900
		// and travelHeight of about 260, it moves from 65 - 50 = 15 down to 65.
		logoStartY = travelHeight * 0.25f - viewWidth * ICON_SIZE_RATIO * 0.5f * 0.5f;
		logoEndY = travelHeight * 0.25f;
		logoShiftPx = PtrLocalDisplay.dp2px(10.0f);

		// 设置太阳起始位置;
		sunStartX = 0.3f * viewWidth;

		// 控制太阳移动系数
		sunOffsetY = travelHeight * 0.35f;

		// 控制下拉距离
		pullOffset = 0;
	};

	/**
	 * 加载资源图片
	 */
	private void loadBitmaps() {
		skyBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.nornevo_sky);
		skyBitmap = Bitmap.createScaledBitmap(skyBitmap, viewWidth, skyHeight, true);
		logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.nornevo);
		logoBitmap = Bitmap.createScaledBitmap(logoBitmap, viewWidth, (int) (viewWidth * ICON_SIZE_RATIO), true);
		sunBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sun);
		sunBitmap = Bitmap.createScaledBitmap(sunBitmap, sunSize, sunSize, true);
	}

	public void setPullOffset(int offset) {
		this.pullOffset = offset;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		int count = canvas.save();
		// At offset 0 everything is pushed down by travelHeight. Unlike the rocket drawable, the
		// logo here is not compensated and moves with the canvas.
		canvas.translate(0, travelHeight - pullOffset);

		drawSky(canvas);
		drawSun(canvas);
		// The logo is drawn last, so it covers the sky and the sun.
		drawLogo(canvas);
		canvas.restoreToCount(count);
	}
	

	/**
	 * 绘制背景天空<br>
	 * 天空随下拉进度缩放和移动<br>
	 * 
	 * @param canvas
	 *            Android画图类
	 */
	private void drawSky(Canvas canvas) {

		Matrix m = matrix;
		m.reset();

		// ------------------控制天空位置-----------------------
		// 记录当前距离底部的距离
		int currentY = Math.max(0, pullOffset - travelHeight);

		// 当前滑动距离/单个高度的值
		float percent = Math.min(1, Math.abs(pullProgress));

		// 获取当前进度在总进度中占的比率
		float pullPhase = percent - PHASE_THRESHOLD;

		// 缩放比例，默认为1.1f
		float scale = MAX_SCALE;

		if (pullPhase > 0) {
			// Subtracting a negative step makes the sky grow from 1.1 at the 0.2 threshold to
			// about 1.3 at full pull. For example, a percent of 0.6 gives a ratio of 0.5 and a
			// scale of 1.2.
			scale = MAX_SCALE - pullPhase / (1 - PHASE_THRESHOLD) * -0.19999993f;
		}

		// 更新X坐标
		float translateX = -(viewWidth * scale - viewWidth) / 2;
		currentY += 50;

		// 更新Y坐标
		float translateY = skyTop + currentY - skyHeight * (scale - 1) / 2 + percent * shiftPx;

		m.postScale(scale, scale);
		m.postTranslate(translateX, translateY);

		canvas.drawBitmap(skyBitmap, m, null);
	}

	/**
	 * 绘制Logo<br>
	 * Logo随下拉进度缩放和移动<br>
	 * 
	 * @param canvas
	 *            Android画图类
	 */
	private void drawLogo(Canvas canvas) {

		Matrix m = matrix;
		m.reset();

		// ------------------控制Logo位置-----------------------
		// 记录当前距离底部的距离
		int currentY = Math.max(0, pullOffset - travelHeight);
		float percent = Math.min(1, Math.abs(pullProgress));

		// 获取当前进度在总进度中占的比率
		float pullPhase = percent - PHASE_THRESHOLD;

		// 偏移量
		float curlogoShiftPx = 0;
		float currentLogoY = 0;

		// 缩放比例：默认为0.5
		float scale = 0.5f;
		if (pullPhase > 0) {
			float ratio = pullPhase / (1 - PHASE_THRESHOLD);

			// 更新缩放比例
			scale = 0.5f + 0.79999995f * ratio;

			// 当前位置y坐标
			currentLogoY = logoStartY - (logoStartY - logoEndY) * ratio;

			// 偏移比例在[0-1]之间
			float rate = 1 - ratio;
			curlogoShiftPx = rate * logoShiftPx;
		} else {
			// 默认坐标
			currentLogoY = logoStartY;

			// 偏移比例在[0-1]之间
			float rate = percent / PHASE_THRESHOLD;
			// Below the threshold the shift grows from 0 toward logoShiftPx, so a percent of 0.1
			// gives half of 10 dp. Above it the shift shrinks back, and the two branches meet at
			// 0.2.
			curlogoShiftPx = rate * logoShiftPx;
		}

		// 更新X坐标
		float translateX = -(viewWidth * scale - viewWidth) / 2;

		// 更新Y坐标
		float translateY = curlogoShiftPx + (currentLogoY + currentY);

		m.postScale(scale, scale);
		m.postTranslate(translateX, translateY);
		canvas.drawBitmap(logoBitmap, m, null);
	}

	/**
	 * 绘制太阳
	 * 
	 * @param canvas
	 *            Android画图类
	 */
	private void drawSun(Canvas canvas) {
		Matrix m = matrix;
		m.reset();

		// 拉动百分比
		float percent = pullProgress;
		if (percent > 1f) {
			// Pulls past 1 are damped: a progress of 1.5 becomes 1.05.
			percent = (9f + percent) / 10;
		}

		// 初始化Tranlate坐标
		float transXstart = sunStartX;
		// travelHeight / 2 uses integer division. The sun rises by half a travelHeight as percent
		// goes from 0 to 1.
		float sunCurY = sunOffsetY + travelHeight / 2 * (1 - percent);
		float sunCurX = sunSize / 2f;
		float sunCurY2 = sunSize / 2f;

		// 初始化scale
		float scale = 1f;
		float scale2 = ROTATE_FACTOR;

		float pullPhase = percent - PHASE_THRESHOLD;
		if (pullPhase > 0) {
			float subScale = pullPhase / (1 - PHASE_THRESHOLD);
			scale = 1f - 0.25f * subScale;
			// Past the threshold the sun shrinks to 0.75, and its rotation factor rises from 0.7
			// to 1.5.
			scale2 = ROTATE_FACTOR + 0.8f * subScale;

			// The bitmap is scaled first and then moved, keeping its center at sunStartX + sunSize
			// / 2. The pivot below is that scaled center.
			m.preTranslate((sunCurX - sunCurX * scale) + transXstart, (2 - scale) * sunCurY);
			m.preScale(scale, scale);
			sunCurX += transXstart;
			sunCurY = (2 - scale) * sunCurY + 1 * sunCurY2 * scale;
		} else {
			m.postTranslate(transXstart, sunCurY);
			sunCurX += transXstart;
			sunCurY += sunCurY2;
		}

		int rotateSpeed = 360;
		// While refreshing, the sun turns one full negative turn per animation cycle.
		if (isRefreshing) {
			rotateSpeed = -360;
			scale2 = 1;
		}

		float rotate = rotateSpeed * animProgress;
		// During a pull with a progress of 0.1, still below the threshold, this is 360 * 0.1 * 0.7
		// = 25.2 degrees.
		m.postRotate(rotate * scale2, sunCurX, sunCurY);
		canvas.drawBitmap(sunBitmap, m, null);
	}

	/**
	 * ptr是否到达刷新阀值
	 * 
	 * @param pullProgress
	 */
	public void setPullProgress(float pullProgress) {
		this.pullProgress = pullProgress;
		// The pull value doubles as rotation progress, so the sun turns as the user drags.
		setAnimProgress(pullProgress);
	}

	public void setAnimProgress(float animProgress) {
		this.animProgress = animProgress;
		parentView.invalidate();
		invalidateSelf();
	}

	public void reset() {
		setPullProgress(0);
		setAnimProgress(0);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// view大小=天空大小
		bottom = top + skyHeight;
		// The height is forced to skyHeight, whatever bottom is passed in.
		super.setBounds(left, top, right, bottom);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void start() {
		// The animation is rewound so each start begins from angle 0.
		animation.reset();
		isRefreshing = true;
		parentView.startAnimation(animation);
	}

	@Override
	public void stop() {
		parentView.clearAnimation();
		isRefreshing = false;
		// reset sets pull and rotation progress to 0 and redraws.
		reset();
	}

	/**
	 * 初始化动画<br>
	 * 重复模式{@link Animation#RESTART}<br>
	 * 插值器{@linkplain #LINEAR_INTERPOLATOR}
	 */
	private void initAnimation() {
		animation = new Animation() {
			@Override
			public void applyTransformation(float interpolatedTime, Transformation t) {
				SkyRefreshDrawable.this.setAnimProgress(interpolatedTime);
			}
		};
		//设置重复是“RESTART”
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(LINEAR_INTERPOLATOR);
		//设置动画播放的时长为 1s
		animation.setDuration(ANIMATION_DURATION);
	}

	public int getTravelHeight() {
		return travelHeight;
	}

}
