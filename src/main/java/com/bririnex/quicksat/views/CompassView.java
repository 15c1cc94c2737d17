/*
 * Draws a compass image turned by the current azimuth. The drawable is decoded once at
 * construction, at a size chosen from screen density, and onDraw rotates the canvas about the
 * image's center. The setters only store values, so a new azimuth appears at the next redraw,
 * which setSatelliteIs requests.
 */
package com.bririnex.quicksat.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.ScalingUtilities;

import java.util.List;

public class CompassView extends View {
    Bitmap fBitmap;
    private float fAzimuth;
    float fPitch = 0f;
    float fRoll = 0f;
    Paint POIsPaint;

    public CompassView(Context context) {
        super(context);
        initCompassView();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCompassView();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCompassView();
    }

    /**
     * The square bitmap's side is 800 px below DENSITY_XHIGH, 1200 px exactly at it and 1800 px
     * above it. The intermediate bitmap is recycled once the scaled copy exists.
     */
    protected void initCompassView() {
        setFocusable(true);
        POIsPaint = new Paint();
        int density = this.getContext().getResources().getDisplayMetrics().densityDpi;
        int size = 800;
        if (density == DisplayMetrics.DENSITY_XHIGH) {
            size = 1200;
        } else if (this.getContext().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH) {
            size = 1800;
        }
        Bitmap bitmapHelper = ScalingUtilities.decodeResource(this.getContext().getResources(), R.drawable.compass, size,
                size, ScalingUtilities.ScalingLogic.FIT);
        fBitmap = ScalingUtilities.createScaledBitmap(bitmapHelper, size, size, ScalingUtilities.ScalingLogic.FIT);
        bitmapHelper.recycle();
    }

    public void setCurrentDistance(double distance) {
    }

    public void setAzimuth(float azimuth) {
        this.fAzimuth = azimuth;
    }

    public float getAzimuth() {
        return fAzimuth;
    }

    public float getPitch() {
        return fPitch;
    }

    public void setPitch(float pitch) {
        this.fPitch = pitch;
    }

    public float getRoll() {
        return fRoll;
    }

    public void setRoll(float roll) {
        this.fRoll = roll;
    }

    public void setSatelliteIs(List<Satellite> pSatellites) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            int measuredWidth = getMeasuredWidth();
            // Top offset in dp: 20, or 50 at DENSITY_XHIGH and 70 above it. With density 2.0 at
            // XHIGH, 50 dp gives a boxCenterY of 100 px, which is the top edge of the image.
            int displayFactor = 20;
            if (getContext().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                displayFactor = 50;
            } else if (getContext().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH) {
                displayFactor = 70;
            }
            int boxCenterX = measuredWidth / 2;
            int boxCenterY = (int) (displayFactor * getContext().getResources().getDisplayMetrics().density);
            canvas.save();
            // Rotating by the negative azimuth about the image's center turns it in place; an
            // azimuth of 90 turns it 90 degrees counterclockwise. save and restore keep the
            // rotation from affecting later drawing.
            canvas.rotate(-fAzimuth, boxCenterX, boxCenterY + fBitmap.getHeight() / 2);
            canvas.drawBitmap(fBitmap, boxCenterX - fBitmap.getWidth() / 2, boxCenterY, POIsPaint);
            canvas.restore();
        } catch (Exception e) {
            DebugLog.LOGE(e.getMessage());
        }
    }
}
