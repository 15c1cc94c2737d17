/*
 * Overlays satellite markers on a camera-style view. setParameters supplies the field-of-view
 * angles and per-satellite offsets, and onDraw maps each offset to screen pixels, labels it, and
 * highlights a marker near the screen center once fS0Detected is set. When nothing is detected, an
 * arrow rotated from fAzimuth and the target azimuth points the way; otherwise a sight image is
 * drawn at the center. Nothing is drawn until setExecuteOnDraw(true) is called.
 */
package com.bririnex.quicksat.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.fragments.ARViewFragment;

import java.util.ArrayList;
import java.util.List;

public class POIsView extends View {
    ARViewFragment fParent;
    Paint fPaint;
    Paint fSatellitePaint;
    Paint fTextPaint;
    Bitmap fSatellite;
    Bitmap fSatelliteSelected;
    private float fVerticalViewAngle;
    private float fHorizontalViewAngle;
    private float fAzimuth;
    private float f0SatelliteAzimuth;
    private List<Float> fXDistance;
    private List<Float> fYDistance;
    private List<PointF> fPOICenters;
    private List<String> fNames;
    private boolean fExecuteOnDraw;
    private int fScreenHeight;
    private int fScreenWidth;
    private Bitmap fSight;
    private Bitmap fArrow;
    private boolean fS0Detected;
    private float fdensity;

    public POIsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public void Init() {
        fPOICenters = new ArrayList<PointF>();
        fPaint = new Paint();
        fSatellite = BitmapFactory.decodeResource(getResources(), R.drawable.ar_satellite_no_selected);
        fSatelliteSelected = BitmapFactory.decodeResource(getResources(), R.drawable.ar_satellite_selected);
        fS0Detected = false;
        fArrow = BitmapFactory.decodeResource(getResources(), R.drawable.ar_pointer);
        fSight = BitmapFactory.decodeResource(getResources(), R.drawable.ar_sight);
        fPaint = new Paint();
        fSatellitePaint = new Paint();
        fSatellitePaint.setAntiAlias(false);
        fSatellitePaint.setDither(false);
        fTextPaint = new Paint();
        fTextPaint.setColor(Color.GRAY);
        // The label text size is a quarter of the unselected satellite bitmap's height.
        fTextPaint.setTextSize(fSatellite.getHeight() / 4);
        fTextPaint.setFakeBoldText(true);
        fTextPaint.setTextAlign(Align.CENTER);
        fTextPaint.setAntiAlias(true);
        fTextPaint.setDither(true);
        fExecuteOnDraw = false;
        fNames = new ArrayList<String>();
        fdensity = getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centers are rebuilt on every draw, so the list holds only positions from the latest
        // frame and is empty while drawing is disabled.
        fPOICenters.clear();
        if (fExecuteOnDraw) {
            int h = getMeasuredHeight();
            int w = getMeasuredWidth();
            int x = w / 2;
            int y = h / 2;
            // fNames drives the loop, so fXDistance and fYDistance need at least as many entries.
            for (int i = 0; i < fNames.size(); i++) {
                PointF _poiCenter = new PointF();
                // Offsets are scaled to pixels per field-of-view unit: with a horizontal FOV of
                // 60, an offset of 30 and a width of 1080, x is 540, which is the screen center.
                _poiCenter.x = fXDistance.get(i) * w / fHorizontalViewAngle;
                _poiCenter.y = fYDistance.get(i) * h / fVerticalViewAngle;
                boolean inCenterWidth = false;
                boolean inCenterHeight = false;
                // A marker counts as centered when it is within 163/2 dp horizontally and 161/2 dp
                // vertically; at density 2.0 that is 163 px and 161 px. Negative coordinates are
                // measured against the mirrored center (-x, -y).
                if ((_poiCenter.x > 0 && Math.abs(_poiCenter.x - x) < fdensity * 163 / 2) || (_poiCenter.x < 0 && Math
                        .abs(_poiCenter.x + x) < fdensity * 163 / 2))
                    inCenterWidth = true;
                if ((_poiCenter.y > 0 && Math.abs(_poiCenter.y - y) < fdensity * 161 / 2) || (_poiCenter.y < 0 && Math
                        .abs(_poiCenter.y + y) < fdensity * 161 / 2))
                    inCenterHeight = true;

                fPOICenters.add(_poiCenter);
                fPaint.setStyle(Style.FILL);
                fPaint.setARGB(192, 255, 255, 128);

                if (inCenterWidth && inCenterHeight && fS0Detected)
                    fTextPaint.setARGB(255, 0, 60, 0);
                else
                    fTextPaint.setARGB(255, 118, 118, 118);

                // The label sits two thirds of the satellite height above the marker center. Both
                // bitmaps are placed using fSatellite's width and height.
                canvas.drawText(fNames.get(i), _poiCenter.x, _poiCenter.y - 2 * fSatellite.getHeight() / 3, fTextPaint);

                if (inCenterWidth && inCenterHeight && fS0Detected) {
                    canvas.drawBitmap(fSatelliteSelected, (_poiCenter.x - fSatellite.getWidth() / 2),
                            _poiCenter.y - fSatellite.getHeight() / 2, fSatellitePaint);
                } else {
                    canvas.drawBitmap(fSatellite, (_poiCenter.x - fSatellite.getWidth() / 2), _poiCenter.y
                            - fSatellite.getHeight() / 2, fSatellitePaint);
                }
            }
            if (!fS0Detected) {
                // The arrow angle is the target azimuth minus the device azimuth plus 45, so 100 -
                // 70 + 45 = 75 degrees. The rotation is not restored, but nothing is drawn after
                // it.
                canvas.rotate(f0SatelliteAzimuth - fAzimuth + 45, x, y);
                canvas.drawBitmap(fArrow, x - fArrow.getWidth() / 2, y - fArrow.getHeight() / 2, fPaint);
            } else {
                canvas.drawBitmap(fSight, x - fSight.getWidth() / 2, y - fSight.getHeight() / 2, fPaint);
            }
        }
    }

    /**
     * Keeps the caller's list references rather than copies, so later changes to those lists
     * appear in the next draw; this call also requests a redraw.
     */
    public void setParameters(float pVerticalFOV, float pHorizontalFOV, List<Float> pXDistance, List<Float> pYDistance,
            List<String> pNames) {
        fHorizontalViewAngle = pHorizontalFOV;
        fVerticalViewAngle = pVerticalFOV;
        fNames = pNames;
        fXDistance = pXDistance;
        fYDistance = pYDistance;
        invalidate();
    }

    public void setScreenDimensions(int pWidth, int pHeight) {
        fScreenHeight = pHeight;
        fScreenWidth = pWidth;

    }

    public boolean isExecuteOnDraw() {
        return fExecuteOnDraw;
    }

    public void setExecuteOnDraw(boolean fExecuteOnDraw) {
        this.fExecuteOnDraw = fExecuteOnDraw;
    }

    public void setParentInstance(ARViewFragment pParent) {
        fParent = pParent;
    }

    /**
     * Target azimuth used to aim the arrow while no satellite is detected; setting it does not
     * request a redraw.
     */
    public void setF0(float pF0Azimuth) {
        f0SatelliteAzimuth = pF0Azimuth;
    }

    public void setAzimuth(float pAzimuth) {
        fAzimuth = pAzimuth;
    }

    public void setS0Detected(boolean pS0Detected) {
        fS0Detected = pS0Detected;
    }

}
