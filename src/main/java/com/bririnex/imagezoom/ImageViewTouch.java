package com.bririnex.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView of the picture dialog. The dialog turns zooming and double tap off, so this view has
 * no gestures: it fits the whole image in the view.
 */
public class ImageViewTouch extends ImageView {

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
	}

	/**
	 * With true the whole image is shown, its aspect kept.
	 */
	public void setFitToScreen(boolean fitToScreen) {
		setScaleType(fitToScreen ? ScaleType.FIT_CENTER : ScaleType.MATRIX);
	}

	public void setDoubleTapEnabled(boolean doubleTapEnabled) {
	}

	public void setScaleEnabled(boolean scaleEnabled) {
	}
}
