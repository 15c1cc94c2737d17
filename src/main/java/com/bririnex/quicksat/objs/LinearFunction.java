/*
 * Represents the straight line through two points as a slope and an intercept, both computed once
 * in the constructor. It evaluates y from x and x from y, and tests membership with exact float
 * equality.
 */
package com.bririnex.quicksat.objs;

import android.graphics.PointF;

public class LinearFunction {
    
    private float slope;
    private float intercept;
    
    public LinearFunction(PointF p0, PointF p1) {
        float delta_x = p1.x - p0.x;
        float delta_y = p1.y - p0.y;
        slope = delta_y/delta_x;
        intercept = (p0.y - slope*p0.x);
    }
    
    public boolean BelongsTo(PointF p) {
        return (p.y == (slope*p.x + intercept));
    }
    
    public float getValueY(float x) {
        float y = (slope*x + intercept);
        return y;
    }
    
    public float getValueX(float y) {
        float x = ((y - intercept)/slope);
        return x;
    }

}
