/*
 * Stand-in for Google Play services maps (com.google.android.gms), which is not served from a
 * public Maven repository and needs Google Play services on the device. Written for this app:
 * it holds only the members the app calls, plus what the stand-in itself needs.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A view showing its GoogleMap: a plain background and each visible marker as a dot, with the
 * title and snippet of a marker whose info window is shown. There are no tiles. Positions follow
 * Web Mercator: the world is 256 px wide at zoom 0 and 2^zoom times that at a zoom, and the
 * camera target sits at the view centre. A long press hands the map's long-click listener the
 * point under the press.
 */
public class MapView extends FrameLayout {
    private static final double TILE_SIZE = 256.0;
    private static final int BACKGROUND_COLOR = 0xFFE5E3DF;
    private static final int MARKER_COLOR = 0xFFDB4437;

    private final GoogleMap fMap = new GoogleMap(this);
    private final Handler fMainHandler = new Handler(Looper.getMainLooper());
    private Paint fDotPaint;
    private Paint fTextPaint;
    private float fDensity;
    // Where the current touch went down, or NaN when no touch is under way (then a long press
    // counts as being at the centre).
    private float fDownX = Float.NaN;
    private float fDownY = Float.NaN;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        fDensity = getResources().getDisplayMetrics().density;
        fDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fDotPaint.setColor(MARKER_COLOR);
        fTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fTextPaint.setColor(Color.BLACK);
        fTextPaint.setTextSize(14 * fDensity);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                GoogleMap.OnMapLongClickListener listener = fMap.getOnMapLongClickListener();
                if (listener == null) {
                    return false;
                }
                listener.onMapLongClick(pointAt(fDownX, fDownY));
                return true;
            }
        });
    }

    /** The stand-in keeps no state, so there is nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Drops a getMapAsync hand-over still waiting. */
    public void onDestroy() {
        fMainHandler.removeCallbacksAndMessages(null);
    }

    /** Hands the callback this view's map on the main thread, later. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        fMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(fMap);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fDownX = event.getX();
                fDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The long click, if any, fired before this.
                fDownX = Float.NaN;
                fDownY = Float.NaN;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        float radius = 6 * fDensity;
        float lineHeight = fTextPaint.getFontSpacing();
        for (Marker marker : fMap.getMarkers()) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            float[] xy = screenPoint(marker.getPosition());
            canvas.drawCircle(xy[0], xy[1], radius, fDotPaint);
            if (marker.isInfoWindowShown()) {
                float textX = xy[0] + 2 * radius;
                if (marker.getTitle() != null) {
                    canvas.drawText(marker.getTitle(), textX, xy[1], fTextPaint);
                }
                if (marker.getSnippet() != null) {
                    canvas.drawText(marker.getSnippet(), textX, xy[1] + lineHeight, fTextPaint);
                }
            }
        }
    }

    /** The point under view pixel (x, y); the camera target when x or y is NaN or the view has no size. */
    private LatLng pointAt(float x, float y) {
        CameraPosition camera = fMap.getCameraPosition();
        int width = getWidth();
        int height = getHeight();
        if (Float.isNaN(x) || Float.isNaN(y) || width == 0 || height == 0) {
            return camera.target;
        }
        double worldSize = worldSize(camera.zoom);
        double worldX = worldX(camera.target, worldSize) + (x - width / 2.0);
        double worldY = worldY(camera.target, worldSize) + (y - height / 2.0);
        double longitude = worldX / worldSize * 360.0 - 180.0;
        double n = Math.PI * (1.0 - 2.0 * worldY / worldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        // LatLng wraps a longitude beyond the world's edge.
        return new LatLng(latitude, longitude);
    }

    /** Where a point is drawn in the view, on the world copy nearest the camera target. */
    private float[] screenPoint(LatLng point) {
        CameraPosition camera = fMap.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        double dx = worldX(point, worldSize) - worldX(camera.target, worldSize);
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = worldY(point, worldSize) - worldY(camera.target, worldSize);
        return new float[] { (float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy) };
    }

    private static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double worldX(LatLng point, double worldSize) {
        return (point.longitude + 180.0) / 360.0 * worldSize;
    }

    private static double worldY(LatLng point, double worldSize) {
        // Mercator runs to infinity at the poles; keep to the map's latitude band (about 85°).
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
