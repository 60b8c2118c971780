/*
 * ImageView that places and zooms a page bitmap through a matrix. The displayed matrix is
 * baseMatrix followed by suppMatrix, and every pan and zoom changes only suppMatrix. Setting a
 * bitmap recomputes three fit-to-screen scale rates from imageWidth and imageHeight, centers the
 * image, then zooms to the rate chosen by MyViewPager.zoomStep. After each zoom the image is
 * pulled back against the screen edges from AppConfig. Animations are posted to a Handler created
 * on the thread that built the view.
 */
package net.nornevo.reader.show;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.nornevo.reader.util.AppConfig;

public class MyImageView extends ImageView {
  protected Matrix baseMatrix = new Matrix();
  protected Matrix suppMatrix = new Matrix();
  private final Matrix displayMatrix = new Matrix();
  /**
   * Reused buffer for Matrix.getValues, so getMatrixValue allocates nothing on each call.
   */
  private final float[] matrixValues = new float[9];

  private float scaleRateMin; // 适合屏幕尺寸的最小缩放系数
  private float scaleRateMid; // 适合屏幕尺寸的中间缩放系数
  private float scaleRateMax; // 适合屏幕尺寸的最大缩放系数

  protected Bitmap bitmap = null;

  public int imageHeight;
  public int imageWidth;

  int prevWidth = -1;
  int prevHeight = -1;
  float maxScale = 2;
  float minScale = 1;
  /** UI线程Handler */
  protected Handler handler = new Handler();

  /**
   * animateScaleReset resets this to 0 just before it posts its animation.
   */
  float animProgress = 0;

  public MyImageView(Context context) {
    super(context);
    initScaleType();
  }

  public MyImageView(Context context, AttributeSet attributeSet, int imgWidth,
      int imgHeight) {
    super(context, attributeSet);
    this.imageHeight = imgHeight;
    this.imageWidth = imgWidth;
    initScaleType();
  }

  public MyImageView(Context context, int imgWidth, int imgHeight) {
    super(context);
    this.imageHeight = imgHeight;
    this.imageWidth = imgWidth;
    initScaleType();
  }

  public MyImageView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    initScaleType();
  }

  /**
   * 计算图片合适屏幕的基本缩放
   */
  private void computeScaleRates() {
    // Example: a 480x800 screen and a 960x1280 image give widthRate 0.5 and heightRate 0.625. Min
    // 0.5 fits the whole page, mid 0.625 fills the height, and max is 1.25. A zero width or height
    // divides a float by zero, which yields infinity instead of throwing.
    float widthRate = ((float)AppConfig.screenWidth) / imageWidth;
    float heightRate = ((float)AppConfig.screenHeight) / imageHeight;

    scaleRateMin = Math.min(widthRate, heightRate);
    scaleRateMid = Math.max(widthRate, heightRate);
    scaleRateMax = scaleRateMid * 2;
  }

  private void initScaleType() {
    setScaleType(ScaleType.MATRIX);
  }

  protected float getMatrixScaleX(Matrix matrix) {
    return getMatrixValue(matrix, Matrix.MSCALE_X);
  }

  protected float getMatrixValue(Matrix matrix, int whichValue) {
    matrix.getValues(matrixValues);
    return matrixValues[whichValue];
  }

  /**
   * Rebuilds the shared displayMatrix on each call, so a caller must not keep the returned matrix
   * across a later call.
   */
  protected Matrix getImageViewMatrix() {
    displayMatrix.set(baseMatrix);
    displayMatrix.postConcat(suppMatrix);
    return displayMatrix;
  }

  /**
   * Reads only suppMatrix's x scale. This class leaves baseMatrix as identity, so the value equals
   * the displayed scale.
   */
  protected float getScale() {
    return getMatrixScaleX(suppMatrix);
  }

  public void translateImage(float dx, float dy) {
    suppMatrix.postTranslate(dx, dy);
    setImageMatrix(getImageViewMatrix());
  }

  protected void animateScaleReset(float dis, float time) {
    animProgress = 0;
    long startTime = System.currentTimeMillis();
    handler.post(new ResetAnimation(this, time, startTime, dis / time));
  }

  /**
   * Divides the target by the current scale because postScale multiplies. Example: current 0.5 and
   * target 1.25 give a factor of 2.5 about the focus point, after which the image is clamped
   * again.
   */
  protected void zoomImageAround(float toScale, float focusX, float focusY) {
    float scale = toScale / getScale();
    suppMatrix.postScale(scale, scale, focusX, focusY);
    setImageMatrix(getImageViewMatrix());
    constrainImage(true, true);
  }

  /**
   * acceler is the scale change per time unit over animDuring. Example: 0.5 to 1.25 over 250 gives
   * 0.003, passed to ZoomAnimation together with the start scale and time.
   */
  protected void animateZoom(float toScale, float focusX, float focusY,
      float animDuring) {
    float acceler = (toScale - getScale()) / animDuring;
    float fromScale = getScale();
    long startTime = System.currentTimeMillis();
    handler.post(new ZoomAnimation(this, animDuring, startTime, fromScale,
        acceler, focusX, focusY));
  }

  /**
   * 设置图片尺寸
   */
  public void setImageSize(int width, int height) {
    this.imageHeight = height;
    this.imageWidth = width;
  }

  /**
   * Returns early without a bitmap, since the bounds come from the bitmap's size mapped through
   * the current matrix. On each enabled axis, an image smaller than the screen is centered, and a
   * larger one has any gap closed by moving its near edge to the screen edge. Example: screen
   * height 800, mapped height 600 and top 50 give deltaY = 100 - 50 = 50.
   */
  protected void constrainImage(boolean horizontal, boolean vertical) {
    if (bitmap == null)
      return;
    Matrix m = getImageViewMatrix();
    float deltaX = 0, deltaY = 0;
    RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    m.mapRect(rect);

    float height = rect.height();
    float width = rect.width();

    if (vertical) {
      int screenHeight = AppConfig.screenHeight;
      if (height < screenHeight)
        deltaY = (screenHeight - height) / 2 - rect.top;
      else if (rect.top > 0)
        deltaY = -rect.top;
      else if (rect.bottom < screenHeight)
        deltaY = screenHeight - rect.bottom;
    }

    if (horizontal) {
      int screenWidth = AppConfig.screenWidth;
      if (width < screenWidth)
        deltaX = (screenWidth - width) / 2 - rect.left;
      else if (rect.left > 0)
        deltaX = -rect.left;
      else if (rect.right < screenWidth) {
        deltaX = screenWidth - rect.right;
      }
    }
    translateImage(deltaX, deltaY);
    setImageMatrix(getImageViewMatrix());
  }

  protected void zoomImage(float f, float centerX, float centerY) {
    float scale = f / getScale();
    suppMatrix.postScale(scale, scale, centerX, centerY);
    setImageMatrix(getImageViewMatrix());
    constrainImage(true, true);
  }

  /**
   * 居中模式
   */
  public void centerImage() {
    // Uses imageWidth and imageHeight, not the bitmap, so setImageSize must have been given
    // matching numbers. Only a dimension smaller than the screen is moved, by half the spare room.
    float scaleW = getScale() * imageWidth;
    float scaleH = getScale() * imageHeight;
    float midW = AppConfig.screenWidth - scaleW;
    float midH = AppConfig.screenHeight - scaleH;
    float transX = 0;
    float transY = 0;
    if (midW > 0) {
      transX = midW / 2;
    }
    if (midH > 0) {
      transY = midH / 2;
    }
    translateImage(transX, transY);
    setImageMatrix(getImageViewMatrix());
  }

  public int getImageHeight() {
    return imageHeight;
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public float getScaleRate() {
    return scaleRateMin;
  }

  public float getScaleRate2() {
    return scaleRateMid;
  }

  public float getScaleRate3() {
    return scaleRateMax;
  }

  /**
   * Order matters: the bitmap is stored before zoomImage because the clamp returns early on null,
   * and the rates are computed before one is picked. zoomStep 1 picks the fit rate, 2 the fill
   * rate, and any other value the doubled rate, centered on the screen middle.
   */
  @Override
  public void setImageBitmap(Bitmap bmp) {
    super.setImageBitmap(bmp);
    bitmap = bmp;
    computeScaleRates();
    centerImage();
    float rate = scaleRateMax;
    switch (MyViewPager.zoomStep) {
    case 1:
      rate = scaleRateMin;
      break;
    case 2:
      rate = scaleRateMid;
      break;
    }
    zoomImage(rate, AppConfig.screenWidth / 2.0F,
        AppConfig.screenHeight / 2.0F);
  }

  public void setImageHeight(int imageHeight) {
    this.imageHeight = imageHeight;
  }

  public void setImageWidth(int imageWidth) {
    this.imageWidth = imageWidth;
  }
}
