/*
 * Shows an elevation gauge: a bitmap sized by screen density is rotated about the view's center by
 * fRotation, and the matching angle is written into an external TextView on each draw. Callers set
 * the rotation, the landscape flag and the text view. None of these setters invalidates the view,
 * so changes appear at the next redraw.
 */
package com.bririnex.quicksat.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.ScalingUtilities;

public class ElevationView extends View {
    private String currentElevation;
    private String targetElevation;
    /**
     * Read only by initElevationView during construction, so setting a different id later does not
     * change the decoded bitmap.
     */
    private int elevationImageId = R.drawable.elevation;
    private Boolean isLandscape;

    public ElevationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initElevationView();
        isLandscape = false;
    }

    public ElevationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initElevationView();
        isLandscape = false;
    }

    public ElevationView(Context context) {
        super(context);
        initElevationView();
        isLandscape = false;
    }

    private Bitmap fBitmap;
    private float fRotation;
    private String degreeSymbol;

    /**
     * The bitmap's side is 435 px below DENSITY_XHIGH, 640 px exactly at it and 960 px above it.
     * Errors are logged and leave fBitmap unset.
     */
    protected void initElevationView() {
        try {
            degreeSymbol = getContext().getString(R.string.degrees_symbol);
            int density = this.getContext().getResources().getDisplayMetrics().densityDpi;
            int width = 435;
            int height = 435;
            if (density == DisplayMetrics.DENSITY_XHIGH) {
                width = 640;
                height = 640;
            } else if (this.getContext().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH) {
                width = 960;
                height = 960;
            }
            Bitmap bitmapHelper = ScalingUtilities.decodeResource(this.getContext().getResources(), elevationImageId,
                    width, height, ScalingUtilities.ScalingLogic.FIT);
            fBitmap = ScalingUtilities.createScaledBitmap(bitmapHelper, width, height, ScalingUtilities.ScalingLogic.FIT);
            bitmapHelper.recycle();
        } catch (Exception e) {
            DebugLog.LOGD("Error initElevationView. " + e.getMessage());
        }
    }

    private TextView infoText;

    public TextView getInfoText() {
        return infoText;
    }

    public void setInfoText(TextView infoText) {
        this.infoText = infoText;
    }

    public String getCurrentElevation() {
        return currentElevation;
    }

    public void setTargetElevation(String pTargetElevation) {
        targetElevation = pTargetElevation;
    }

    public String getTargetElevation() {
        return targetElevation;
    }

    public void setCurrentElevation(String pCurrentElevation) {
        this.currentElevation = pCurrentElevation;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int X = width / 2;
        int Y = height / 2;

        Point point = new Point(X, Y);

        canvas.save();
        Paint paint = new Paint();
        if (fRotation > 90) {
            // Angles above 90 are shown as their supplement, so 120 reads "60.00" followed by the
            // degree symbol; the format uses two decimals and locale grouping. infoText must be
            // set before the first draw.
            infoText.setText(String.format("%1$,.2f", (180f - fRotation)) + degreeSymbol);
        } else {
            infoText.setText(String.format("%1$,.2f", fRotation) + degreeSymbol);
        }

        // In landscape the image is turned an extra 90 degrees on top of fRotation. isLandscape
        // must not be null, because it is unboxed here.
        int landscapeCorrection = 0;
        if (isLandscape)
            landscapeCorrection = 90;

        // The rotation pivots on the view center and the bitmap is drawn centered there, so it
        // spins in place; restore then undoes the rotation.
        canvas.rotate(fRotation + landscapeCorrection, point.x, point.y);
        canvas.drawBitmap(fBitmap, X - fBitmap.getWidth() / 2, Y - fBitmap.getHeight() / 2, paint);

        canvas.restore();

    }

    /**
     * Stores the angle in degrees that onDraw uses; it does not trigger a redraw.
     */
    public void SetRotation(float pRotation) {
        fRotation = pRotation;
    }

    public int getElevationImageId() {
        return elevationImageId;
    }

    public void setElevationImageId(int elevationImageId) {
        this.elevationImageId = elevationImageId;
    }

    public Boolean getIsLandscape() {
        return isLandscape;
    }

    public void setIsLandscape(Boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

}
