// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MapView): a plain ViewGroup that places its child views
// at geo points, draws a background and its overlays, and offers taps to the overlays. No map tiles.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
    private static final int BACKGROUND = 0xFFE8E4D8;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 12;
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private boolean builtInZoomControls;
    private boolean drawOverlayWhenZooming;
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * Only stored, and nothing in this stub reads it, so no zoom buttons ever appear, unlike the
     * SDK map view, which shows them when this is turned on.
     */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public void setDrawOverlayWhenZooming(boolean on) {
        drawOverlayWhenZooming = on;
    }

    /** There are no zoom buttons to show. */
    public void displayZoomControls(boolean takeFocus) {
    }

    /** Centre or zoom changed: children move, overlays redraw. */
    void moved() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.point == null) {
                p.set(getWidth() / 2, getHeight() / 2);
            } else {
                projection.toPixels(lp.point, p);
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = p.x + lp.x;
            int top = p.y + lp.y;
            // Only BOTTOM_CENTER shifts the child here; any other alignment leaves the child's
            // top-left corner on the point, unlike the SDK, which applies the other gravities too.
            if (lp.alignment == LayoutParams.BOTTOM_CENTER) {
                left -= w / 2;
                top -= h;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    /** A tap (up close to where it went down) is offered to the overlays, topmost first. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drags neither pan nor zoom the map in this stub, unlike the SDK map, which scrolls under
        // a finger; only taps reach the overlays.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            return true;
        case MotionEvent.ACTION_UP:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
                List<Overlay> copy = new ArrayList<Overlay>(overlays);
                for (int i = copy.size() - 1; i >= 0; i--) {
                    if (copy.get(i).onTap(p, this)) {
                        break;
                    }
                }
            }
            return true;
        default:
            return true;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
                LayoutParams.BOTTOM_CENTER);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
    }

    /** Places a child at a geo point (null = centre of the view), shifted by x and y pixels. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL: the child's bottom centre sits on the point. */
        public static final int BOTTOM_CENTER = 81;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
