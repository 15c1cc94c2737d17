/*
 * Lays out children like a RelativeLayout and draws itself between a save and a restore with a
 * zero-degree rotation, so its output matches the base layout.
 */
package com.bririnex.quicksat.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ElevationContainerView extends RelativeLayout {

    public ElevationContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
