/*
 * Draws a pull-to-refresh header made of a sky background, a spinning rocket and a logo. Each is
 * positioned with a Matrix built from the pull progress and the pull offset. Callers feed
 * setPullOffset and setPullProgress while the user drags. Pull progress also drives the rocket's
 * rotation, because setPullProgress copies it into animProgress. start runs an endless one-second
 * Animation on parentView that pushes values from 0 to 1 into setAnimProgress and spins the rocket
 * the other way. stop ends it and resets both progress values. All sizes come from the screen
 * width read in the constructor.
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

public class RocketRefreshDrawable extends Drawable implements Animatable {

	// 拉动阀值：下拉进度超过此值后开始缩放；
	private static final float PHASE_THRESHOLD = 0.1f;

	/**
	 * The length of one animation cycle in ms. While refreshing, each cycle turns the rocket once.
	 */
	private static final int ANIMATION_DURATION = 1000;

	// 高度比例，天空的高度 = HEIGHT_RATIO * 屏幕宽度；
	private static final float HEIGHT_RATIO = 0.65f;

	// 天空最大缩放比例；
	private static final float MAX_SCALE = 1.05f;

	// Logo初始缩放比例；
	private static final float MIN_SCALE = 0.8f;

	// Logo高度 = ICON_SIZE_RATIO * 屏幕宽度；
	private static final float ICON_SIZE_RATIO = 0.22f;

	// 下拉距离 = Logo高度 * BASE_OFFSET_RATIO
	private static final float BASE_OFFSET_RATIO = 1.3f;

	/**
	 * Used only for skyTop: -skyHeight * (0.75 - 0.47) places the sky's top 28% of its height
	 * above the drawable's origin.
	 */
	private static final float SHIFT_RATIO = 0.75f;

	// 火箭初始旋转系数
	private static final float ROCKET_SCALE = 1.2f;

	private static final float WIDE_RATIO = 1.5f;

	private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

	// 图片
	private Bitmap skyBitmap;
	private Bitmap logoBitmap;
	private Bitmap rocketBitmap;

	// 长宽
	private int viewWidth;
	private int skyHeight;
	private int logoSize;
	/**
	 * The rocket's size is in raw pixels, not dp, so it does not grow with screen size.
	 */
	private int rocketSize = 100;

	// 天空拉伸控制变量
	private float skyTop;
	private float shiftPx;

	// Logo拉伸控制变量
	private float logoStartY;
	private float logoEndY;
	private float logoShiftPx;

	// 火箭移动控制变量
	private float rocketStartX;
	private float rocketBaseY;

	// 属性
	private float pullProgress = 0;
	private float animProgress = 0;
	private boolean isRefreshing = false;
	private int travelHeight;
	private int pullOffset;

	/**
	 * draw writes this canvas shift and drawLogo subtracts it, so draw must set it before drawLogo
	 * runs.
	 */
	private int currentY;

	// Matrix
	private Matrix matrix;

	private Animation animation;
	private Context context;
	private View parentView;

	public RocketRefreshDrawable(Context context, View parentView) {
		this.context = context;
		this.parentView = parentView;
		matrix = new Matrix();
		// Dimensions must be computed first, because loadBitmaps scales each image to them.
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

		// 获得屏幕信息
		viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		// 设置触发刷新的滑动距离
		travelHeight = (int) (viewWidth * ICON_SIZE_RATIO * BASE_OFFSET_RATIO);

		// 设置天空尺寸
		skyHeight = (int) (HEIGHT_RATIO * viewWidth);
		skyTop = -(float) skyHeight * (SHIFT_RATIO - 0.47f);
		shiftPx = PtrLocalDisplay.dp2px(15.0f);

		// 设置Logo尺寸：高度为屏幕宽度的 0.22 倍
		logoSize = (int) (ICON_SIZE_RATIO * viewWidth);
		// With a width of 1080, travelHeight is 308 and logoSize is 237. That gives a start of 308
		// - 189.6 + 129.36 = 247.76 and an end of 308 - 308.1 + 61 = 60.9, where travelHeight / 5
		// uses integer division. The logo therefore rises as the pull grows.
		logoStartY = travelHeight - logoSize * 0.8f + travelHeight * 0.42f;
		logoEndY = travelHeight - logoSize * 1.3f + travelHeight / 5;
		logoShiftPx = PtrLocalDisplay.dp2px(20.0f);

		// 设置火箭起始位置;
		rocketStartX = 0.3f * viewWidth;

		// 控制火箭移动系数
		rocketBaseY = travelHeight * 0.5f;

		// 控制下拉距离
		pullOffset = 0;
	}

	/**
	 * 加载资源图片
	 */
	private void loadBitmaps() {
		skyBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.nornevo_sky);
		// Each decoded resource is replaced by a copy scaled to the sizes from initDimensions.
		skyBitmap = Bitmap.createScaledBitmap(skyBitmap, viewWidth, skyHeight, true);
		logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.nornevo);
		// The logo bitmap spans the full screen width, which lets translateX in drawLogo keep it
		// horizontally centered.
		logoBitmap = Bitmap.createScaledBitmap(logoBitmap, viewWidth, (int) (viewWidth * ICON_SIZE_RATIO), true);
		rocketBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.nornevo_rocket);
		rocketBitmap = Bitmap.createScaledBitmap(rocketBitmap, rocketSize, rocketSize, true);
	}

	public void setPullOffset(int offset) {
		this.pullOffset = offset;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		int count = canvas.save();
		// -------------------初始y坐标-------------------------
		currentY = travelHeight - pullOffset;
		canvas.translate(0, currentY);
		drawSky(canvas);
		drawRocket(canvas);

		// The logo is drawn last, so it sits on top of the sky and the rocket.
		drawLogo(canvas);
		canvas.restoreToCount(count);
	}

	/**
	 * 绘制背景天空<br>
	 * 天空随下拉进度缩放和移动<br>
	 * 
	 * @param canvas
	 */
	private void drawSky(Canvas canvas) {

		// All three draw helpers share this Matrix, so each one resets it first.
		Matrix m = matrix;
		m.reset();

		// ------------------控制天空位置-----------------------
		// 记录当前距离底部的距离
		int currentY = Math.max(0, pullOffset - travelHeight);

		float percent = Math.min(1, Math.abs(pullProgress));
		// 获取当前进度在总进度中占的比率
		float pullPhase = percent - PHASE_THRESHOLD;

		// 缩放比例
		float scale = MAX_SCALE;
		// The scale shrinks from 1.05 at or below the 0.1 threshold to 1.0 at full pull. For
		// example, a percent of 0.55 gives a phase of 0.5 and a scale of 1.025.
		if (pullPhase > 0) {
			float overState = MAX_SCALE - 1;// 最大缩放值和1的差值
			float scalePhase = pullPhase / (1 - PHASE_THRESHOLD); // 百分比
			scale = MAX_SCALE - overState * scalePhase;
		}

		// 更新X坐标
		float translateX = -(viewWidth * scale - viewWidth) / 2;
		// 更新Y坐标
		currentY += 50;
		// Subtracting half the extra height keeps the vertical center fixed. The 50 px and percent
		// * shiftPx (up to 15 dp) then lower the sky a little as the pull grows.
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

		// 计算偏移量
		float curlogoShiftPx = 0;
		float currentLogoY = 0;
		// 默认为0.8f
		float scale = MIN_SCALE;
		if (pullPhase > 0) {

			float overState = 1.3f - MIN_SCALE;
			float scalePhase = (pullPhase) / (1 - PHASE_THRESHOLD);
			// The logo scale grows from 0.8 to 1.3 as percent goes from 0.1 to 1, and its y moves
			// from logoStartY to logoEndY.
			scale = MIN_SCALE + overState * scalePhase;

			// 当前位置y坐标
			float overLogoState = logoEndY - logoStartY;
			currentLogoY = logoStartY + (overLogoState) * scalePhase;

			// 偏移比例在[0-1]之间
			float rate = 1 - scalePhase;
			// The shift rises from 0 to logoShiftPx below the threshold and falls back to 0 above
			// it. Both branches give logoShiftPx at exactly 0.1, so the motion has no jump.
			curlogoShiftPx = rate * logoShiftPx;
		} else {

			currentLogoY = logoStartY;
			// 偏移比例在[0-1]之间
			float rate = percent / PHASE_THRESHOLD;
			curlogoShiftPx = rate * logoShiftPx;
		}

		// 更新X坐标
		float translateX = -(viewWidth * scale - viewWidth) / 2;
		// 更新Y坐标
		float translateY = curlogoShiftPx + (currentLogoY + currentY - this.currentY);

		m.postScale(scale, scale);
		m.postTranslate(translateX, translateY);
		canvas.drawBitmap(logoBitmap, m, null);
	}

	/**
	 * 绘制火箭
	 * 
	 * @param canvas
	 */
	private void drawRocket(Canvas canvas) {
		Matrix m = matrix;
		m.reset();

		// 拉动百分比
		float percent = pullProgress;
		if (percent > 1f) {
			// Pulls past 1 are damped: a progress of 2.0 becomes 1.1.
			percent = (9 + percent) / 10;
		}

		// 初始化Tranlate坐标
		float transXstart = rocketStartX;
		// travelHeight / 2 uses integer division. At percent 0 the rocket sits half a travelHeight
		// below rocketBaseY, and at percent 1 it reaches rocketBaseY.
		float sunCurY = rocketBaseY + travelHeight / 2 * (1 - percent);
		float sunCurX = rocketSize / 2f;
		float sunCurY2 = rocketSize / 2f;

		// 初始化scale
		float scale = 1f;
		float scale2 = ROCKET_SCALE;
		float pullPhase = percent - PHASE_THRESHOLD;
		if (pullPhase > 0) {
			float subScale = pullPhase / (1 - PHASE_THRESHOLD);
			scale = 1 - 0.25f * subScale;
			// Past the threshold the rocket shrinks from 1 to 0.75, and its rotation multiplier
			// grows from 1.2 to about 1.5.
			scale2 = ROCKET_SCALE + 0.29999995f * subScale;

			// preTranslate then preScale scale the bitmap first and then move it. The x term keeps
			// the bitmap's center at rocketStartX + rocketSize / 2. sunCurY below becomes the
			// scaled center, used as the rotation pivot.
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
		// While refreshing, the rocket turns one full negative turn per cycle at a multiplier of
		// 1, whatever the pull.
		if (isRefreshing) {
			rotateSpeed = -360;
			scale2 = 1;
		}

		float rotate = rotateSpeed * animProgress;
		// During a pull animProgress equals pullProgress, so a progress of 0.1 rotates the rocket
		// by 360 * 0.1 * 1.2 = 43.2 degrees about its center.
		m.postRotate(rotate * scale2, sunCurX, sunCurY);
		canvas.drawBitmap(rocketBitmap, m, null);
	}

	/**
	 * ptr是否到达刷新阀值
	 * 
	 * @param pullProgress
	 */
	public void setPullProgress(float pullProgress) {
		this.pullProgress = pullProgress;
		// Copying the pull into animProgress is what makes the rocket turn while the user drags.
		setAnimProgress(pullProgress);
	}

	public void setAnimProgress(float animProgress) {
		this.animProgress = animProgress;
		// Both the host view and this drawable are invalidated, so the frame is redrawn whichever
		// one is on screen.
		parentView.invalidate();
		invalidateSelf();
	}

	public void reset() {
		setPullProgress(0);
		setAnimProgress(0);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// The bottom passed in is ignored. The drawable is always skyHeight tall.
		bottom = top + skyHeight;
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
		// The animation calls setAnimProgress with values from 0 to 1 on every frame and restarts
		// after each second.
		animation.reset();
		isRefreshing = true;
		parentView.startAnimation(animation);
	}

	@Override
	public void stop() {
		parentView.clearAnimation();
		isRefreshing = false;
		// reset sets both progress values to 0, which returns the rocket to its resting angle.
		reset();
	}

	/** 初始化动画 重复模式RESTART 插值器LINEAR_INTERPOLATOR 重复次数为无限INFINITE**/
	private void initAnimation() {
		animation = new Animation() {
			@Override
			public void applyTransformation(float interpolatedTime, Transformation t) {
				RocketRefreshDrawable.this.setAnimProgress(interpolatedTime);
			}
		};
		//设置重复无限次
		animation.setRepeatCount(Animation.INFINITE);
		//设置重复的模式是“RESTART”
		animation.setRepeatMode(Animation.RESTART);
		//设置插值器
		animation.setInterpolator(LINEAR_INTERPOLATOR);
		//设置动画的播放时间
		animation.setDuration(ANIMATION_DURATION);
	}

	public int getTravelHeight() {
		return travelHeight;
	}

}
