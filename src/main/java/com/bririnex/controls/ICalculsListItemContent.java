package com.bririnex.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * 
 * This interface contains the functions that is needed to be present on all
 * Calculus list items
 * 
 */
public interface ICalculsListItemContent {

	String getGroupTitle();

	void setGroupTitle(String groupTitle);

	String getText();

	void setText(String text);

	Bitmap getImage();

	void setImage(Bitmap image);

	/**
	 * A getContext here would clash with View's final getContext in CalculsListItemContent.
	 */
	Context getTheContext();

	void setTheContext(Context context);

	String getButtonTitle();

	void setButtonTitle(String buttonTitle);

	View.OnClickListener getButtonOnClickListener();

	void setButtonOnClickListener(View.OnClickListener buttonOnClickListener);

	/**
	 * Builds the content view shown as a group's child.
	 */
	View getGenericView();

	/**
	 * Builds the view shown as the child of the last group.
	 */
	View getButtonView();

}
