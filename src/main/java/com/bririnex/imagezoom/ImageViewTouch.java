package com.bririnex.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView of the picture dialog. Its caller turns zooming and double tap off, so it only
 * keeps those settings and fits the whole image in the view.
 */
public class ImageViewTouch extends ImageView {

	protected float fMinZoom = 1.0f;
	protected boolean fDoubleTapEnabled = true;
	protected boolean fScaleEnabled = true;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Removes the image shown.
	 */
	public void clear() {
		setImageBitmap(null);
	}

	public void setMinZoom(float minZoom) {
		fMinZoom = minZoom;
	}

	/**
	 * With true the whole image is shown, its aspect kept.
	 */
	public void setFitToScreen(boolean fitToScreen) {
		setScaleType(fitToScreen ? ScaleType.FIT_CENTER : ScaleType.MATRIX);
	}

	public void setDoubleTapEnabled(boolean doubleTapEnabled) {
		fDoubleTapEnabled = doubleTapEnabled;
	}

	public void setScaleEnabled(boolean scaleEnabled) {
		fScaleEnabled = scaleEnabled;
	}
}
