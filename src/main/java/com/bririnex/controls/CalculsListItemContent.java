/*
 * Holds one calculation list entry (group title, text, optional image, optional button title and
 * listener, cross-polarization note, LNB flag) and builds its views on demand. getGenericView
 * inflates a fresh content layout on each call and shows, hides or resizes parts according to
 * which fields are set. Tapping the image opens a zoom dialog through ShowImageDialog, and
 * getButtonView builds the home button. Both need the public activity field to be set first.
 */
package com.bririnex.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririnex.imagezoom.ImageViewTouch;
import com.bririnex.quicksat.R;
import com.bririnex.quicksat.WizardActivity;
import com.bririnex.quicksat.fragments.BaseFragment;
import com.bririnex.quicksat.fragments.CalculsFragment;
import com.bririnex.quicksat.utils.DebugLog;

/**
 * 
 * This class is used for All Calculus list items
 * 
 */
public class CalculsListItemContent extends View implements ICalculsListItemContent {

	private String groupTitle;
	private String text;
	private Bitmap image;
	private Context context;
	private String buttonTitle;
	private OnClickListener buttonOnClickListener;

	/**
	 * Hosts the image dialog and, in the home button, is cast to WizardActivity; it must be
	 * assigned before either is used.
	 */
	public Activity activity;
	/**
	 * At most one dialog is kept; each ShowImageDialog call replaces it.
	 */
	private Dialog imageDialog;

	private String contraPolarizationDesc;
    /**
     * Never set by a constructor, only through this public field; it affects padding only when
     * there is no cross-polarization note.
     */
    public boolean itemForCrossPolarization;
	/**
	 * Defaults to true but is overwritten by the full constructor; getGenericView's branches on it
	 * lead to the same result.
	 */
	public boolean activeElevation  = true;
    public boolean itemForLNB;

	private Typeface regularFontType;
	private Typeface mediumFontType;

	/**
	 * Leaves every content field and both typefaces null, so the views built afterwards show
	 * defaults.
	 */
	public CalculsListItemContent(Context context) {
		super(context);
		this.context = context;
	}

	// the second argument is not used
	public CalculsListItemContent(Context _context, String _title,
			String _text, Bitmap _image, String _buttonTitle,
			OnClickListener _buttonOnClickListener, String _groupTitle,
			String contraPolarizationDesc, 
			boolean activeElevation, boolean itemForLNB) {
		super(_context);
		this.groupTitle = _groupTitle;
		this.text = _text;
		this.image = _image;
		this.context = _context;
		this.buttonTitle = _buttonTitle;
		this.buttonOnClickListener = _buttonOnClickListener;
		this.contraPolarizationDesc = contraPolarizationDesc;
		this.activeElevation = activeElevation;
		this.itemForLNB = itemForLNB;

        // Each item loads its own copies of the fonts from the asset paths stored in string
        // resources.
        regularFontType = Typeface.createFromAsset(_context.getAssets(),
                _context.getResources().getString(R.string.FONT_REGULAR));
        mediumFontType = Typeface.createFromAsset(_context.getAssets(),
				context.getResources().getString(R.string.FONT_MEDIUM));
	}

	@Override
	public String getGroupTitle() {
		return groupTitle;
	}

	@Override
	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public Bitmap getImage() {
		return image;
	}

	@Override
	public void setImage(Bitmap image) {
		this.image = image;
	}

	@Override
	public Context getTheContext() {
		return context;
	}

	@Override
	public void setTheContext(Context context) {
		this.context = context;
	}

	@Override
	public String getButtonTitle() {
		return buttonTitle;
	}

	@Override
	public void setButtonTitle(String buttonTitle) {
		this.buttonTitle = buttonTitle;
	}

	@Override
	public OnClickListener getButtonOnClickListener() {
		return buttonOnClickListener;
	}

	@Override
	public void setButtonOnClickListener(OnClickListener buttonOnClickListener) {
		this.buttonOnClickListener = buttonOnClickListener;
	}

	public String getContraPolarizationDesc() {
		return contraPolarizationDesc;
	}

	public void setContraPolarizationDesc(String contraPolarizationDesc) {
		this.contraPolarizationDesc = contraPolarizationDesc;
	}

	public boolean isActiveElevation() {
		return activeElevation;
	}

	public void setActiveElevation(boolean activeElevation) {
		this.activeElevation = activeElevation;
	}

	@Override
	public View getGenericView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View item = inflater.inflate(R.layout.calculs_list_item_content, null);
		TextView itemText = (TextView) item.findViewById(R.id.CalcItemText);
		ImageView itemImage = (ImageView) item
				.findViewById(R.id.CalcItemImage);
		ImageButton itemButton = (ImageButton) item
				.findViewById(R.id.CalcItemButton);
		TextView itemButtonText = (TextView) item
				.findViewById(R.id.CalcItemButtonText);
		ImageView glassIcon = (ImageView) item.findViewById(R.id.glassIcon);
		RelativeLayout rlImage = (RelativeLayout) item
				.findViewById(R.id.lyrImageDesing);

		itemText.setText(text);
		itemText.setTypeface(regularFontType);

		// With an image, tapping the image area opens the zoom dialog titled with the group title.
		if (image != null) {
			itemImage.setImageBitmap(image);
			rlImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowImageDialog(image, groupTitle);
				}
			});
			itemImage.setVisibility(View.VISIBLE);
			if (glassIcon != null)
				glassIcon.setVisibility(View.VISIBLE);

			// Padding values are raw pixels, not dp.
			item.setPadding(12, 12, 12, 12);
			item.requestLayout();
		} else {
			rlImage.setVisibility(View.GONE);
			itemImage.setVisibility(View.GONE);
			if (glassIcon != null)
				glassIcon.setVisibility(View.GONE);
		}

		// The button label appears only for a non-empty title; the listener is attached only when
		// one was given.
		if (buttonTitle != null && !buttonTitle.isEmpty()) {
			itemButtonText.setText(buttonTitle);
			itemButtonText.setTypeface(mediumFontType);
			if (buttonOnClickListener != null)
				itemButton.setOnClickListener(buttonOnClickListener);

			item.setPadding(12, 12, 12, 12);
			item.requestLayout();
		} else {
			// Without a button title, the button/description row is hidden whatever
			// activeElevation is.
			LinearLayout lyButtonDesc = (LinearLayout) item
					.findViewById(R.id.lyButtonDesc);
			
			if (!activeElevation)
				lyButtonDesc.setVisibility(View.GONE);
			else
				lyButtonDesc.setVisibility(View.GONE);
		}

		// A non-empty note shows its row, drops the bottom padding to 0 and sizes the image area
		// to 260×134 dp.
		if (!TextUtils.isEmpty(contraPolarizationDesc)) {
			LinearLayout ly = (LinearLayout) item
					.findViewById(R.id.lyContraPolMono);
			ly.setVisibility(View.VISIBLE);

			TextView contraPolMonoText = (TextView) item
					.findViewById(R.id.txtContraPolMono);
			contraPolMonoText.setTypeface(regularFontType);
			contraPolMonoText.setText(contraPolarizationDesc);

			item.setPadding(12, 12, 12, 0);
			item.requestLayout();

			// applyDimension converts dp to pixels; for example, at density 2 this gives 520×268
			// px, truncated by the int cast.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									260,
									context.getResources().getDisplayMetrics()),
					(int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									134,
									context.getResources().getDisplayMetrics()));

			rlImage.setLayoutParams(params);
			rlImage.requestLayout();
		} else if (itemForCrossPolarization) {
			item.setPadding(12, 12, 12, -20);
			item.requestLayout();
		}
		
		// The LNB layout runs last, so its padding and image-area size override the note branch.
		// The magnifier stays INVISIBLE so it keeps its space, and the LNB button reuses the
		// button listener.
		if(itemForLNB) {
			glassIcon.setVisibility(View.INVISIBLE);
			
			ImageButton btnLnb = (ImageButton) item.findViewById(R.id.lnbButton);
			btnLnb.setVisibility(View.VISIBLE);
			if (buttonOnClickListener != null)
				btnLnb.setOnClickListener(buttonOnClickListener);
			
			// Image taps are turned off for LNB items, so only the LNB button reacts.
			if (image != null) {
				rlImage.setOnClickListener(null);
			}
			
			// 320×134 dp, which is wider than the 260 dp used for a note.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									320,
									context.getResources().getDisplayMetrics()),
					(int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									134,
									context.getResources().getDisplayMetrics()));

			rlImage.setLayoutParams(params);
			rlImage.requestLayout();
			
			item.setPadding(12, 12, 12, 12);
			item.requestLayout();
		}
		
		return item;

	}

	/**
	 * Builds a new dialog on every call; when one already exists, it is dismissed and dropped
	 * first, so only one dialog is ever tracked.
	 */
	public void ShowImageDialog(Bitmap image, String imageTitle) {

		if (imageDialog == null) {
			imageDialog = new Dialog(activity, R.style.ImageDialogStyle);
			imageDialog.setCanceledOnTouchOutside(true);
			imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			imageDialog.setContentView(R.layout.image_zoom_dialog);
			imageDialog.setTitle(imageTitle);

		} else {
			// Dismissing before the dialog is replaced keeps the old window from staying on screen
			// after the reference is lost.
			imageDialog.dismiss();
			imageDialog.cancel();
			imageDialog = null;

			imageDialog = new Dialog(activity, R.style.ImageDialogStyle);
			imageDialog.setCanceledOnTouchOutside(true);
			imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			imageDialog.setContentView(R.layout.image_zoom_dialog);
			imageDialog.setTitle(imageTitle);
		}

		ImageViewTouch iv = (ImageViewTouch) imageDialog
				.findViewById(R.id.alertDetailsPictureToDialog);
		if (iv != null) {
			int screenWidth = (context.getApplicationContext().getResources()
					.getDisplayMetrics().widthPixels);
			// Dividing before multiplying truncates first; for example, 1920 / 5 = 384, then × 3 =
			// 1152 px.
			int screenHeight = (context.getApplicationContext().getResources()
					.getDisplayMetrics().heightPixels) / 5 * 3;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					screenWidth, screenHeight);
			// Clears the previous state, then fixes the image to fit the screen with no scaling or
			// double-tap zoom.
			iv.clear();
			iv.setLayoutParams(params);
			iv.setAdjustViewBounds(true);
			iv.setMinZoom(1.0f);
			iv.setFitToScreen(true);
			iv.setDoubleTapEnabled(false);
			iv.setScaleEnabled(false);
			iv.setImageBitmap(image);

			// A tap on the picture closes the dialog, in addition to taps outside it.
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DebugLog.LOGD("clicykhtybgn iytiti");
					imageDialog.dismiss();
				}
			});
		}

		imageDialog.show();
	}

	@Override
	public View getButtonView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View button = inflater.inflate(R.layout.calculus_home_button, null);

		// A fresh button is inflated each call, with text size set in dp rather than sp.
		Button btnCalculusHome = (Button) button
				.findViewById(R.id.btnCalculusHome);
		btnCalculusHome.setTypeface(mediumFontType);
		btnCalculusHome.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		

		btnCalculusHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks up the calculation fragment by its class-name tag and asks its callback to
				// move to position ZERO_POS with no extra data.
				WizardActivity wizardActivity = (WizardActivity) activity;

            BaseFragment fragment = (BaseFragment)wizardActivity.getSupportFragmentManager().findFragmentByTag(CalculsFragment.class.getName());
            fragment.mCallback.onNext(BaseFragment.NavigationItem.ZERO_POS, null);

			}
		});

		return button;
	}
}
