/*
 * Renders an ad payload as a scaled stack of image layers and turns taps on action areas into web
 * links. bind picks the landscape or portrait layout from the Body and derives scaleX and scaleY
 * from the fill mode. It then builds one image per resource layer through addLayers and
 * loadResource, and keeps the action layers in the layers list. onTouchEvent later divides tap
 * positions by the same scale factors and tests them against those layers' frames in layout units,
 * so bind must run before taps are handled. body and basePath are kept for resource lookup and
 * action matching.
 */
package net.nornevo.reader.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.model.ad.Payload.Action;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.Layout;
import net.nornevo.reader.model.ad.Payload.LayoutLayer;
import net.nornevo.reader.model.ad.Payload.Resource;

public class AdView extends FrameLayout {

    /**
     * Holds only layers whose content type is "action", in payload order; the hit test walks them
     * in this order.
     */
    private List<LayoutLayer> layers = new ArrayList<LayoutLayer>();
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    /**
     * Layout-to-view scale factors set by bind, equal to each other except in stretch mode; they
     * size the children and map touch points back to layout units.
     */
    private float scaleX;
    private float scaleY;
    private String basePath;
    private Body body;
    /**
     * Tap tracking state: where ACTION_DOWN happened, and whether a later ACTION_MOVE went more
     * than 10 px from it.
     */
    private PointF downPoint = new PointF();
    private boolean moved = false;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet atr) {
        super(context, atr);
    }

    public AdView(Context context, AttributeSet atr, int defStyle) {
        super(context, atr, defStyle);
    }

    /**
     * Returns at once on a null body, but keeps body and basePath even when there are no layouts.
     * Landscape uses layouts[0] and portrait uses layouts[1], so portrait needs at least two
     * layouts. fillMode must be non-null because it is compared with equals.
     */
    @SuppressLint("RtlHardcoded")
    public void bind(Body body, String basePath, String fillMode, int targetWidth, int targetHeight, boolean isPortrait, boolean showCloseButton) {
        if (body == null)
            return;
        this.body = body;
        this.basePath = basePath;
        if (body.layouts == null || body.layouts.size() == 0)
            return;
        if (body.layouts.size() < 2 && isPortrait)
            return;
        Layout layout;
        if (!isPortrait)
            layout = body.layouts.get(0);
        else {
            layout = body.layouts.get(1);
        }
        int layoutWidth = layout.size.x;
        int layoutHeight = layout.size.y;
        // Example with target 1080x1920 and layout 540x800, giving ratios 2.0 and 2.4: "fill"
        // takes the larger, 2.4, so the layout covers the target; "stretch" keeps 2.0 and 2.4
        // separately; any other mode takes the smaller, 2.0, so the whole layout fits.
        if (fillMode.equals("fill")) {
            if ((float) targetWidth / layoutWidth > (float) targetHeight / layoutHeight) {
                scaleX = scaleY = (float) targetWidth / layoutWidth;
            } else {
                scaleX = scaleY = (float) targetHeight / layoutHeight;
            }
        } else if (fillMode.equals("stretch")) {
            scaleX = (float) targetWidth / layoutWidth;
            scaleY = (float) targetHeight / layoutHeight;
        } else {
            if ((float) targetWidth / layoutWidth > (float) targetHeight / layoutHeight) {
                scaleX = scaleY = (float) targetHeight / layoutHeight;
            } else {
                scaleX = scaleY = (float) targetWidth / layoutWidth;
            }
        }
        // With no layers the scale is already set, but no children or layout params are added.
        if (layout.layers == null || layout.layers.size() == 0)
            return;
        addLayers(layout, layoutWidth, layoutHeight);
        // This view is sized to the scaled layout, e.g. 540x800 at 2.4 gives 1296x1920, and
        // centred through LinearLayout params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (layoutWidth * scaleX), (int) (layoutHeight * scaleY));
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
        // The 60x60 px close button is added after the layers, so it draws above them on the right
        // edge; clicking it hides the whole view with GONE.
        if (showCloseButton) {
            Button closeButton = new Button(getContext());
            closeButton.setText("");
            FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(60, 60, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            closeButton.setBackgroundResource(R.drawable.btn_ad_close);
            addView(closeButton, pa);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AdView.this.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * DOWN and MOVE return true so the view keeps receiving the gesture. A tap counts only when UP
     * is within 10 px of DOWN and no MOVE went beyond 10 px.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
                PointF upPoint = new PointF(event.getX(), event.getY());
                if (distance(downPoint, upPoint) < 10 && !moved) {
                    // Example: at scale 2.0, a tap at (300, 100) maps to (150, 50). A layer with
                    // origin (100, 0) and size (200, 80) spans x 100..300 and y 0..80, so it is
                    // hit.
                    int screenX = (int) event.getX();
                    int screenY = (int) event.getY();
                    int realX = (int) (screenX / scaleX);
                    int realY = (int) (screenY / scaleY);
                    for (int i = 0; i < layers.size(); i++) {
                        LayoutLayer layer = layers.get(i);
                        // frame[0] is the origin and frame[1] the size, as in addLayers; a layer
                        // without exactly two frame points is skipped.
                        if (layer != null && layer.frame != null && layer.frame.size() == 2) {
                            int rangeXBegin = layer.frame.get(0).x;
                            int rangeXEnd = rangeXBegin + layer.frame.get(1).x;
                            int rangeYBegin = layer.frame.get(0).y;
                            int rangeYEnd = rangeYBegin + layer.frame.get(1).y;
                            if (isInRange(realX, rangeXBegin, rangeXEnd)
                                    && isInRange(realY, rangeYBegin, rangeYEnd)) {
                                if (layer.content != null) {
                                    if (!TextUtils.isEmpty(layer.content.actionId)) {
                                        if (body.actions != null) {
                                            // Looks for the action whose id equals the layer's
                                            // actionId. A matching action with no behavior type
                                            // ends with false. A jump_web action opens its URL
                                            // through an ACTION_VIEW intent and returns true, or
                                            // returns false when the URL is empty. Other types
                                            // keep the scan going.
                                            for (int j = 0; j < body.actions.size(); j++) {
                                                Action action = body.actions.get(j);
                                                if (action != null && !TextUtils.isEmpty(action.id)) {
                                                    if (action.id.equals(layer.content.actionId)) {
                                                        if (action.behavior == null || TextUtils.isEmpty(action.behavior.type))
                                                            return false;
                                                        if (action.behavior.type.equals("jump_web")) {
                                                            if (!TextUtils.isEmpty(action.behavior.jumpUrl)) {
                                                                Uri uri = Uri.parse(action.behavior.jumpUrl);
                                                                Intent netIntent = new Intent(Intent.ACTION_VIEW, uri);
                                                                getContext().startActivity(netIntent);
                                                                return true;
                                                            }
                                                            return false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // The first layer containing the tap ends the search even when no
                                // action ran, so a later overlapping layer never gets that tap.
                                return false;
                            }
                        }
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                PointF movePoint = new PointF(event.getX(), event.getY());
                if (distance(downPoint, movePoint) > 10) {
                    moved = true;
                }
                break;
        }
        return true;
    }

    /**
     * Straight-line distance in pixels between the two points.
     */
    @SuppressLint("FloatMath")
    private float distance(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Inclusive at both ends and order-independent, so a frame with a negative size still forms a
     * range: begin 100 and end 40 accept 40 through 100.
     */
    private boolean isInRange(int number, int begin, int end) {
        if (begin < end) {
            if (number >= begin && number <= end) {
                return true;
            }
        } else {
            if (number >= end && number <= begin) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips layers without a two-point frame or a usable content type. A "resource" layer gets an
     * image inside a positioned wrapper, an "action" layer is stored for the hit test, and any
     * other type is ignored. Children are added in list order, so later layers draw above earlier
     * ones.
     */
    private void addLayers(Layout layout, int layoutWidth, int layoutHeight) {
        for (int i = 0; i < layout.layers.size(); i++) {
            LayoutLayer layer = layout.layers.get(i);
            if (layer == null || layer.frame == null || layer.frame.size() != 2)
                continue;
            if (layer.content == null || AppUtils.isNullOrNotAvailable(layer.content.type))
                continue;
            if (layer.content.type.equals("resource")) {
                FrameLayout contentWrapper = new FrameLayout(getContext());
                // The wrapper is MATCH_PARENT (-1) in both directions and is placed only by its
                // scaled margins.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                params.leftMargin = (int) (layer.frame.get(0).x * scaleX);
                params.topMargin = (int) (layer.frame.get(0).y * scaleY);
                // frame[0] is the origin and frame[1] the size. The right and bottom margins are
                // set only when origin plus size is smaller than the layout dimension; otherwise
                // they stay 0. Example: width 540, frame[0].x 0, frame[1].x 400, scale 2.0 gives a
                // right margin of 280.
                if (layoutWidth - (layer.frame.get(0).x + layer.frame.get(1).x) > 0) {
                    params.rightMargin = (int) ((layoutWidth - (layer.frame.get(0).x + layer.frame.get(1).x)) * scaleX);
                }
                if (layoutHeight - (layer.frame.get(0).y + layer.frame.get(1).y) > 0) {
                    params.bottomMargin = (int) ((layoutHeight - (layer.frame.get(0).y + layer.frame.get(1).y)) * scaleY);
                }
                addView(contentWrapper, params);
                // The image size is the scaled layout size minus the margins; in the width example
                // above, 1080 minus 0 and 280 gives 800. When a frame passes the layout edge, the
                // margin there stays 0 and the image runs to this view's edge.
                int imageWidth = (int) (layoutWidth * scaleX - (params.leftMargin + params.rightMargin));
                int imageHeight = (int) (layoutHeight * scaleY - (params.topMargin + params.bottomMargin));
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
                ImageView imageView = new ImageView(getContext());
                contentWrapper.addView(imageView, imageParams);
                // fit_top maps to FIT_START and fit_bottom to FIT_END. Every fill_* mode maps to
                // CENTER_CROP and stretch to FIT_XY. An empty or unknown mode falls back to
                // FIT_CENTER.
                if (!TextUtils.isEmpty(layer.contentMode)) {
                    if ("fit_top".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.FIT_START);
                    else if ("fit_bottom".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.FIT_END);
                    else if ("fit_center".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.FIT_CENTER);
                    else if ("fill_top".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                    else if ("fill_left".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                    else if ("fill_bottom".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                    else if ("fill_right".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                    else if ("fill_center".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                    else if ("stretch".equals(layer.contentMode))
                        imageView.setScaleType(ScaleType.FIT_XY);
                    else
                        imageView.setScaleType(ScaleType.FIT_CENTER);
                } else
                    imageView.setScaleType(ScaleType.FIT_CENTER);
                // Without a usable resourceId, the empty ImageView still takes up its frame.
                if (!AppUtils.isNullOrNotAvailable(layer.content.resourceId))
                    loadResource(imageView, layer.content.resourceId);
            } else if (layer.content.type.equals("action")) {
                layers.add(layer);
            }
        }
    }

    /**
     * Uses the url of the first non-null resource whose id equals id, and does nothing when there
     * are no resources or no url is found. The bitmap comes from FileUtil.loadBitmapFromZip, using
     * basePath and url. Only views that got a bitmap are recorded in imageViews.
     */
    private void loadResource(ImageView view, String id) {
        if (body.resources == null)
            return;
        String url = null;
        for (int i = 0; i < body.resources.size(); i++) {
            Resource resource = body.resources.get(i);
            if (resource == null)
                continue;
            if (id.equals(resource.id)) {
                url = resource.url;
                break;
            }
        }
        if (!TextUtils.isEmpty(url)) {
            view.setImageBitmap(FileUtil.loadBitmapFromZip(new File(basePath), url));
            imageViews.add(view);
        }
    }
}
