/*
 * Static helpers for an Android app. The first group hides the keyboard, range-checks coordinates,
 * reads asset text, unescapes a string, checks connectivity, reads the device id, opens an HTTP
 * GET stream, shows alert dialogs and pushes fragments into R.id.fragment_container. The image
 * builders share one pattern: pick a target size from the screen density, decode and fit a
 * drawable through ScalingUtilities, and copy it into a mutable ARGB_8888 bitmap. Each then draws
 * a formatted angle on a Canvas with a Paint set up by preparePaintInstance, and most add red
 * rules around the text with paintLineTopBottomText. createLNBImage instead composes LNB glyphs
 * from the active installation's preferences and writes the result to private storage through
 * saveCanvasToDevice. No mutable state is shared between calls; only the kFACTOR constant is
 * common.
 */
package com.bririnex.quicksat.utils;

import static android.util.TypedValue.applyDimension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.LNB;
import com.bririnex.quicksat.entity.Satellite;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class Util {

	/**
	 * Fixed offset used in two ways: subtracted as raw pixels from the elevation label's Y, and
	 * doubled (40) as a dp value for the angle gire label's X offset.
	 */
	private static final int kFACTOR = 20;

	public static void hideKeyboard(Activity activity, View view) {
		// A null view or activity makes this a no-op, and any failure from the input method
		// service is only printed, so callers never see an exception.
		if (view != null) {
			if (activity != null) {
				try {
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean isValidLocation(LatLng latLng) {
		// Bounds are inclusive, so exactly ±90 and ±180 pass; a NaN component fails every
		// comparison and yields false, while a null latLng throws.
		if (!(latLng.latitude >= -90 && latLng.latitude <= 90 && latLng.longitude >= -180 && latLng.longitude <= 180)) {
			return false;
		}
		return true;
	}

	public static String getHtlmString(String path, Application application) {
		InputStream inputStream = null;
		String text = null;
		try {
			inputStream = application.getAssets().open(path);
			// The buffer is sized by available() and filled with a single read, then decoded with
			// the platform default charset; on IOException the method logs and returns null.
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			text = new String(buffer);
		} catch (IOException e) {
			DebugLog.LOGE(e.getMessage());
		}
		return text;
	}

	public static String getHtmlEncodedFromASCIIString(String asciiString) {
		try {
			return asciiString.replaceAll("\\x5c\\x5c\\x5c\"", "&quote").replaceAll("u003c", "<").replaceAll("u003e", ">")
					.replaceAll("u0027", "'").replaceAll("\"\\{", "{").replaceAll("\\}\"", "}").replaceAll("\\\\n", "")
					.replaceAll("\\\\", "");
		} catch (Exception e) {

		}
		// Reached only when replaceAll throws, for example on a null input, which is then returned
		// unchanged as null.
		return asciiString;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts a network that is still connecting as online; with no active network
		// getActiveNetworkInfo returns null and the result is false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public static String getDeviceId(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm!=null)
				id = tm.getDeviceId();
		} catch (Exception e) {
			DebugLog.LOGE("Can't read imei number");
			// A failure such as a missing telephony permission, or a null id at the check below,
			// yields the same fixed placeholder, so callers cannot tell a real id from the
			// fallback by null.
			return "000-000-000";
		}
		if (id == null) {
			return "000-000-000";
		}
		return id;
	}

	public static InputStream retrieveStream(String url) {

		InputStream stream = null;

		try {

			URLConnection connection = new URL(url).openConnection();
			// Non-HTTP schemes such as file: are rejected by throwing into the IOException handler
			// below, so they end in a null return like any other failure.
			if (!(connection instanceof HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}

			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setAllowUserInteraction(false);
			httpConnection.setInstanceFollowRedirects(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();

			// Any status other than 200, including redirects that were not followed, leaves stream
			// null; the caller owns and must close a non-null stream.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				stream = httpConnection.getInputStream();
			}

		} catch (MalformedURLException e) {
			DebugLog.LOGE(e.getMessage());
		} catch (IOException e) {
			DebugLog.LOGE(e.getMessage());
		}

		return stream;
	}

	/**
	 * Whichever way the button is pressed, it ends the whole process with status 1 through
	 * System.exit, so this is meant only for unrecoverable states.
	 */
	public static void showAlertDialogAndExit(Context context, String message) {
		AlertDialog.Builder builder = new Builder(context);
		AlertDialog alert = builder.create();
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.information_alert_title);
        
		alert.setButton(context.getResources().getString(R.string.close) , new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(1);
            }
        });
		alert.setMessage(message);
		alert.show();
	}
	
	/**
	 * Single-button information dialog whose button does nothing beyond the dialog's default
	 * dismissal.
	 */
	public static void showAlertDialog(Context context, String message) {
		AlertDialog.Builder builder = new Builder(context);
		AlertDialog alert = builder.create();
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.information_alert_title);
        
		alert.setButton(context.getResources().getString(R.string.ok_text) , new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //ok
            }
        });
		alert.setMessage(message);
		alert.show();
	}

	/**
	 * Same dialog as above, but the caller's listener runs when the single button is pressed.
	 */
	public static void showAlertDialog(Context context, String message, OnClickListener listener ) {
		AlertDialog.Builder builder = new Builder(context);
		AlertDialog alert = builder.create();
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.information_alert_title);
		
		alert.setButton(context.getResources().getString(R.string.ok_text) , listener);
		alert.setMessage(message);
		alert.show();
	}
	
	/**
	 * Confirmation dialog: the caller's listener is bound to the positive (yes) button, while the
	 * negative (no) button only dismisses; setCancelable(true) also lets the back key close it
	 * without either callback.
	 */
	public static void showAlertDialog(Context context, String titule, String message, OnClickListener listener, String yes, String no ) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(message);
		builder.setTitle(titule);
		builder.setPositiveButton(yes,listener);
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public static void showAlertDialog(Context context, String titule, String message, OnClickListener leftListener, OnClickListener rightListener, String yes, String no ) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(message);
		builder.setTitle(titule);
		// leftListener goes to the positive button and rightListener to the negative one, so both
		// outcomes are handled by the caller.
		builder.setPositiveButton(yes,leftListener);
		builder.setNegativeButton(no, rightListener);
		builder.show();
	}

	public static Bitmap createImageForPolarization(Context appContext, double angle) {
		Bitmap canvasBitmap = null;
		try {
			//set props
			int height = 447;
			int width =  464;
			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
			// Only densities strictly above XHIGH get the larger 670x464-scale target (670x696);
			// XHIGH itself uses 447x464.
			if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
				height = 670;
				width = 696;
			} 
			
			Bitmap decodeBitmap;
			// The sign selects the artwork: negative angles use contra_polarization_rigtht and
			// zero or positive ones use contra_polarization_left. NaN matches neither test, leaves
			// decodeBitmap null, and the method fails at the latest at decodeBitmap.recycle() and
			// logs in the catch block.
			if (angle < 0) {
				int id = R.drawable.contra_polarization_rigtht;
				decodeBitmap = ScalingUtilities.decodeResource(appContext.getResources(), id, width, height, ScalingUtilities.ScalingLogic.FIT);
			} else if (angle >= 0) {
				int id = R.drawable.contra_polarization_left;
				decodeBitmap = ScalingUtilities.decodeResource(appContext.getResources(), id, width, height, ScalingUtilities.ScalingLogic.FIT);
			} else {
				decodeBitmap = null;
			}

			Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(decodeBitmap, width, height, ScalingUtilities.ScalingLogic.FIT);
			// copy() yields a separate mutable bitmap, which is why the decoded and scaled sources
			// can be recycled while the canvas keeps drawing on the copy.
			canvasBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
			decodeBitmap.recycle();

			Canvas canvas = new Canvas(canvasBitmap);
			// The label uses the default locale with grouping and two decimals, so -23.5 becomes
			// -23.50, then the degrees_symbol string and a space.
			Paint paint = new Paint();
			//format text
			String polarizationText = String.format("%1$,.2f" +appContext.getString(R.string.degrees_symbol)+" ", angle);

			int topOffset = 40;
			int fontSize = 20;
			int currentDPI = appContext.getResources().getDisplayMetrics().densityDpi;
			// Only exactly XHIGH shrinks the font and offset; 40 dp becomes 28 dp. Higher
			// densities keep 20 dp text because their bitmap is larger.
			if (currentDPI == DisplayMetrics.DENSITY_XHIGH) {
				fontSize = 12;
				topOffset = (int)(topOffset - (0.3 * topOffset));//28 from 40
			}

			// The paint must be prepared before getTextBounds, because the bounds depend on the
			// text size and typeface it sets.
			preparePaintInstance(Color.RED,paint,fontSize,appContext);

			Rect polarizationTextBounds = new Rect();
			paint.getTextBounds(polarizationText, 0, polarizationText.length(), polarizationTextBounds);
			//center Y - top offset
			int textCenterY = (int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, topOffset, appContext.getResources().getDisplayMetrics());
			// drawText treats Y as the baseline, so the label sits topOffset dp above the vertical
			// centre. At 2.0 density with a 447-high bitmap, 28 dp is 56 px and Y = 223 - 56 =
			// 167.
			int modifiedTopY = (scaledBitmap.getHeight() / 2) - textCenterY;
			// Centres the text horizontally by subtracting half its measured width from the
			// bitmap's middle.
			int modifiedLeftX = (scaledBitmap.getWidth() / 2) - (polarizationTextBounds.width() / 2);

			scaledBitmap.recycle();
			//create
			canvas.drawText(polarizationText, modifiedLeftX, modifiedTopY, paint);
		} catch (Exception e) {
			DebugLog.LOGE("Exception in Util.createImageForPolarization");
		}
		return canvasBitmap;
	}

	public static Bitmap createImageForAzimut(Context appContext, double angle) {
		Bitmap canvasBitmap = null;

		try {
			int height = 357;
			int width =  526;
			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
			// As with polarization, only densities above XHIGH switch from 526x357 to 789x535.
			if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
				height = 535;
				width = 789;
			} 

			int id = R.drawable.azimut_desing;
			Bitmap decodeBitmap = ScalingUtilities.decodeResource(appContext.getResources(), id, width, height, ScalingUtilities.ScalingLogic.FIT);
			Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(decodeBitmap, width, height, ScalingUtilities.ScalingLogic.FIT);
			decodeBitmap.recycle();
			canvasBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(canvasBitmap);
			// The azimuth label is the formatted angle, the degrees_symbol, a space and the
			// cardinal word from getCardinalValue, for example 95.00 then the symbol and the east
			// string.
			Paint paint = new Paint();
			//format text
			String azimutText = String.format("%1$,.2f" + appContext.getString(R.string.degrees_symbol) + " ", angle) + Util.getCardinalValue(appContext, angle);
			
			Rect polarizationTextBounds = new Rect();
			paint.getTextBounds(azimutText, 0, azimutText.length(), polarizationTextBounds);
			
			int leftOffset = (int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, appContext.getResources().getDisplayMetrics());
			int textCenterY = 40;
			int fontSize = 25;
			
			int currentDPI = appContext.getResources().getDisplayMetrics().densityDpi;
			
			// At XHIGH and above, 60 raw pixels are subtracted from the dp-converted offset. At
			// 2.0 density, 60 dp = 120 px becomes 60 px, and the baseline drops from 40 dp to 28
			// dp (56 px).
			if (currentDPI >= DisplayMetrics.DENSITY_XHIGH) {
				leftOffset = leftOffset - 60;
				fontSize = 21;
				textCenterY = (int)(textCenterY - (0.3 * textCenterY));//28 from 40
			}
			
			preparePaintInstance(Color.BLACK,paint, fontSize,appContext);

			// The text starts leftOffset pixels to the right of the bitmap's horizontal centre
			// rather than being centred on it.
			int modifiedLeftX = (scaledBitmap.getWidth() / 2) + leftOffset;
			int modifiedTopY = (int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, textCenterY, appContext.getResources().getDisplayMetrics());

			//free mem
			scaledBitmap.recycle();
			//canvas
			canvas.drawText(azimutText, modifiedLeftX, modifiedTopY, paint);
			// Called after the text is drawn; it recolours the shared paint red and widens its
			// stroke, so any later text drawn with this paint would inherit that state.
			paintLineTopBottomText(azimutText, appContext, canvas, paint, modifiedLeftX, modifiedTopY);
		} catch (Exception e) {
			DebugLog.LOGE("Exception in Util.createImageForAzimut");
		}

		return canvasBitmap;
	}

	public static Bitmap createImageForElevation(Context appContext, double angle) {
		Bitmap canvasBitmap = null;
		try {

			int height = 406;
			int width =  505;

			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

			int leftOffset = 85;
			int fontSize = 25;
			// Only the bitmap size depends on strictly-above-XHIGH; font and offset are adjusted
			// separately below with >=, so XHIGH itself gets the smaller font.
			if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
				height = 609;
				width = 757;
			}

			int id = R.drawable.elevation_desing;
			Bitmap decodeBitmap = ScalingUtilities.decodeResource(appContext.getResources(), id, width, height, ScalingUtilities.ScalingLogic.FIT);
			Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(decodeBitmap, width, height, ScalingUtilities.ScalingLogic.FIT);

			canvasBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
			decodeBitmap.recycle();
			Canvas canvas = new Canvas(canvasBitmap);
			Paint paint = new Paint();
			//format text
			String elevationText = String.format("%1$,.2f" + appContext.getString(R.string.degrees_symbol), angle);

			int currentDPI = appContext.getResources().getDisplayMetrics().densityDpi;
			
			// At XHIGH and above, the font is 22 dp and leftOffset becomes 85 - 17 = 68 dp.
			if (currentDPI >= DisplayMetrics.DENSITY_XHIGH) {
				fontSize = 22;
				leftOffset = (int)(leftOffset - (0.2 * leftOffset));//68 from 85
			}
			
			preparePaintInstance(Color.BLACK,paint, fontSize,appContext);

			Rect polarizationTextBounds = new Rect();
			paint.getTextBounds(elevationText, 0, elevationText.length(), polarizationTextBounds);
			// Subtracting the text width right-aligns the label so it ends at leftOffset dp. At
			// 2.0 density, 68 dp = 136 px, and a 60 px wide label starts at x = 76.
			int modifiedLeftX = (int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftOffset, appContext.getResources().getDisplayMetrics()) - polarizationTextBounds.width();
			// kFACTOR is applied here as raw pixels: on a 406-high bitmap the baseline is 203 - 20
			// = 183.
			int modifiedTopY = (canvasBitmap.getHeight() / 2) - kFACTOR;

			scaledBitmap.recycle();
			//main canvas

			canvas.drawText(elevationText, modifiedLeftX, modifiedTopY, paint);
			paintLineTopBottomText(elevationText, appContext, canvas, paint, modifiedLeftX, modifiedTopY);

		} catch (Exception e) {
			DebugLog.LOGE("Exception in Util.createImageForElevation");
		}
		return canvasBitmap;

	}

	public static Bitmap createImageForAngleGire(Context appContext, double angle) {
		Bitmap canvasBitmap = null;

		try {
			int height = 464;
			int width =  696;

			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

			// The width and height set above are overwritten here, so the target is always square,
			// 696 or 464. That is why the height-then-width argument order in the decode calls
			// below makes no difference.
			if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
				height = 696;
				width = 696;
			} else {
				height = 464;
				width = 464;
			}

			Bitmap decodeBitmap = null;

			int fontYMove = 100;
			int xMove = 0;
			int factor = 0;
			int xOffset = kFACTOR * 2;

			// factor carries the side: -1 for negative angles, 1 for positive ones. Zero, and also
			// NaN since both tests fail for it, take the centre artwork with factor 0 and a 50 dp
			// baseline instead of 100 dp.
			if (angle < 0) {
				int id = R.drawable.angle_gire_left;
				decodeBitmap = ScalingUtilities.decodeResource(appContext.getResources(), id, height, width, ScalingUtilities.ScalingLogic.FIT);
				factor = -1;
			} else if (angle > 0) {
				int id = R.drawable.angle_gire_rigth;
				decodeBitmap = ScalingUtilities.decodeResource(appContext.getResources(), id, height, width, ScalingUtilities.ScalingLogic.FIT);
				factor = 1;
			} else {
				int id = R.drawable.angle_gire_center;
				decodeBitmap = ScalingUtilities.decodeResource(appContext.getResources(), id, height, width, ScalingUtilities.ScalingLogic.FIT);
				fontYMove = 50;
			}

			Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(decodeBitmap, height, width, ScalingUtilities.ScalingLogic.FIT);
			canvasBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);

			decodeBitmap.recycle();
			scaledBitmap.recycle();


			Canvas canvas = new Canvas(canvasBitmap);

			Paint paint = new Paint();

			//format text
			String gireText = String.format("%1$,.2f" + appContext.getString(R.string.degrees_symbol) + " ", angle);

			preparePaintInstance(Color.BLACK,paint, 20,appContext);

			Rect polarizationTextBounds = new Rect();
			paint.getTextBounds(gireText, 0, gireText.length(), polarizationTextBounds);

			int currentDPI = appContext.getResources().getDisplayMetrics().densityDpi;
			
			// Only exactly XHIGH is adjusted: the baseline becomes 75 dp (or 37 dp for the centre
			// case, 50 - 12.5 truncated) and the side offset becomes 30 dp instead of 40.
			if (currentDPI == DisplayMetrics.DENSITY_XHIGH) {
				fontYMove = (int)(fontYMove - (0.25 * fontYMove));//75
				xOffset = 30;
			}
			//calculate x,y offset
			int modifiedLeftX = (canvasBitmap.getWidth() / 2) + ((int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, xOffset, appContext.getResources().getDisplayMetrics()) * factor);
			// Negative angles also subtract the text width, so the label ends xOffset dp left of
			// centre. Positive angles subtract xMove (0), so the label starts xOffset dp right of
			// centre. At zero the factor of 0 puts its left edge at the centre.
			modifiedLeftX = modifiedLeftX - ((factor == -1) ? polarizationTextBounds.width() : xMove);//angle - left or right

			int modifiedTopY = (int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontYMove, appContext.getResources().getDisplayMetrics());
			
			//main canvas
			canvas.drawText(gireText, modifiedLeftX, modifiedTopY, paint);
			//draw red lines
			paintLineTopBottomText(gireText, appContext, canvas, paint, modifiedLeftX, modifiedTopY);
		} catch (Exception e) {
			DebugLog.LOGE("Exception in Util.createImageForAngleGire");
		}
		return canvasBitmap;

	}

	/**
	 * Prepara el paint en la configuracion con el color y size dados
	 * @param color
	 * @param paint
	 * @param size
	 * @param appContext
	 */
	private static void preparePaintInstance(int color, Paint paint, int size,
			Context appContext) {
		// Text size is given in dp, converted to pixels and truncated: 20 dp at 2.0 density gives
		// 40 px. The typeface is loaded from the asset path in the FONT_BOLD string on every call.
		paint.setColor(color);
		paint.setTextSize((int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, appContext.getResources().getDisplayMetrics()));
		paint.setTypeface(Typeface.createFromAsset(appContext.getAssets(), appContext.getResources().getString(R.string.FONT_BOLD)));
		paint.setTextAlign(Align.LEFT);
	}

	/**
	 * Prepara el paint en la configuracion con el color y size dados
	 * @param color
	 * @param paint
	 * @param size
	 * @param appContext
	 */
	private static void preparePaintInstance(int color, Paint paint, int size, Typeface typeFace,
			Context appContext) {
		// Same setup as the overload above, but takes an already created typeface instead of
		// loading FONT_BOLD.
		paint.setColor(color);
		paint.setTextSize((int) applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, appContext.getResources().getDisplayMetrics()));
		paint.setTypeface(typeFace);
		paint.setTextAlign(Align.LEFT);
	}
	
	/**
	 * Dibuja las lineas rojas superior e inferior del texto
	 * @param text
	 * @param appContext
	 * @param canvas
	 * @param paint
	 * @param modifiedLeftX
	 * @param modifiedTopY
	 */
	private static void paintLineTopBottomText(String text, Context appContext, Canvas canvas, Paint paint, int modifiedLeftX, int modifiedTopY) {
		//get text bounds
		Rect rect = new Rect();
		// The bounds are re-measured with the paint the caller just used for drawText, so the
		// rules match the drawn text's size.
		paint.getTextBounds(text, 0, text.length(), rect);
		//draw red line
		paint.setStrokeWidth(4);
		paint.setColor(Color.RED);
		// factor is 5 dp in pixels. Worked at 2.0 density with text at (100, 200), bounds 80x30:
		// factor 10, x from 95 to 195, top rule at 200 - 40 = 160, bottom rule at 30 + 20 + 160 +
		// 4 = 214.
		int factor = (int) applyDimension(TypedValue.COMPLEX_UNIT_DIP,5, appContext.getResources().getDisplayMetrics());
		int heightOffset = (factor / 2);
		int xAxeOffset = modifiedLeftX - heightOffset;
		int topYAxeOffset = (modifiedTopY - (rect.height() + factor));
		// Both rules extend factor pixels past the text on each side. The bottom rule lies the
		// text height plus two factors, plus a fixed 4 px, below the top one.
		int botYAxeOffset = (rect.height() + factor * 2 + topYAxeOffset) + 4;//ajuste de las lineas
		canvas.drawLine(
				xAxeOffset  /* startX sobra mas de un lado*/,
				topYAxeOffset /* startY */,
				(rect.width() + factor * 2 + xAxeOffset) /* stopX sobra mas del otro lado*/,
				topYAxeOffset /* stopY */,
				paint);

		canvas.drawLine(
				xAxeOffset,
				botYAxeOffset,
				(rect.width() + factor * 2 + xAxeOffset),
				botYAxeOffset,
				paint);
	}
	
	/**
	 * Provee lado orientacion
	 * @param angle
	 * @param appContext 
	 * @return
	 */
	public static String getCardinalValue(Context appContext,double angle) {
		// Each quadrant is half-open, so 90 is east and 180 south. Anything outside 0 to 270,
		// including negatives, 360 and above, and NaN, falls through to west.
		if (angle >= 0 && angle < 90) {
			return appContext.getString(R.string.cardinal_north);
		} else if (angle >= 90 && angle < 180) {
			return appContext.getString(R.string.cardinal_east);
		} else  if (angle >= 180 && angle < 270) {
			return appContext.getString(R.string.cardinal_south);
		} 
		return appContext.getString(R.string.cardinal_west);
	}
	
	
	/** 
	 * Guarda el Canvas en el dispositivo para redimensionado y creacion de snapshot
	 * @param context
	 * @param canvasImage
	 * @param fileName
	 * @param asketchFile
	 */
	public static void saveCanvasToDevice(final Context context, final Bitmap canvasImage, final String fileName, boolean asketchFile) {

		 String path = "";

		 // asketchFile selects the external storage root. Otherwise the file goes to the
		 // app-private directory named by images_folder, which getDir creates if absent. Either
		 // way ".png" is appended, so fileName must not carry its own extension.
		 if (asketchFile) {
			 path= Environment.getExternalStorageDirectory() +"/"+ fileName + ".png";
		 } else {
			 path  = context.getDir(context.getString(R.string.images_folder), Context.MODE_PRIVATE) +"/"+ fileName + ".png";
		 }

		OutputStream outStream = null;
		try {
			outStream = new FileOutputStream(path);
			// PNG is lossless, so the quality argument of 100 has no effect. Failures are only
			// printed and the method returns nothing, so callers cannot detect an unsaved file.
			canvasImage.compress(Bitmap.CompressFormat.PNG, 100, outStream);

			outStream.close();
			

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Crea la imagen de los lnb con el settings
	 * @param application
	 */
	public static Bitmap createLNBImage(Application application) {
		// canvasBitmap is assigned before any drawing, so an exception later in the try still
		// returns a partly drawn canvas rather than null.
		Bitmap canvasBitmap = null;
		try {

			System.gc();
			int height = 464;
			int width =  925;

			// The canvas is a fixed 925x464 pixels regardless of density, and the LNB glyph sizes
			// below are likewise fixed in pixels.
			canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(canvasBitmap);

			Paint paint = new Paint();
			
			//sat name offsets
	    	int xyAxeModifier = -14;
			int estimateFontSize = 23;
			int yAxeMod = -7;
			//LNB sizes
			int lnbWidth = 70;
			int miniLnbWidth = 43;
			int lnbHeight = 135;
			int miniLnbHeight = 98;

			Bitmap decodeBitmap;
			Bitmap scaledBitmap = null;

			decodeBitmap = ScalingUtilities.decodeResource(application.getResources(), R.drawable.lnb_big, lnbWidth, lnbHeight, ScalingUtilities.ScalingLogic.FIT);
			scaledBitmap = ScalingUtilities.createScaledBitmap(decodeBitmap, lnbWidth, lnbHeight, ScalingUtilities.ScalingLogic.FIT);
			//deallocate heap mem
			decodeBitmap.recycle();
			Bitmap lnbLocalBitmap = scaledBitmap;

			decodeBitmap = ScalingUtilities.decodeResource(application.getResources(), R.drawable.lnb_mini_big, miniLnbWidth, miniLnbHeight, ScalingUtilities.ScalingLogic.FIT);
			scaledBitmap = ScalingUtilities.createScaledBitmap(decodeBitmap, miniLnbWidth, miniLnbHeight, ScalingUtilities.ScalingLogic.FIT);
			//deallocate heap mem
			decodeBitmap.recycle();
			Bitmap lnbMiniLocalBitmap = scaledBitmap;

			// Reads the active installation's selected emplacement twice, once for its LNB list
			// and once for the satellite being pointed at. A null anywhere in that chain ends in
			// the catch block.
			List<LNB> lnbs = AppPreferenceManager.getInstance(application).getActiveInstallation().getSelectedEmplacement().lnbs;
			Satellite pointingSatellite = AppPreferenceManager.getInstance(application).getActiveInstallation().getSelectedEmplacement().getSatPointage();

			for (int i = 0; i < lnbs.size(); i++) {

				// Only each LNB's first satellite places it; an LNB with no satellites throws here
				// and aborts the remaining drawing. posX and posY are scaled by the canvas size:
				// posX 0.5 gives 925 * 0.5 - 35 = 427, and posY 0.5 gives 232 - 162 + 50 = 120.
				int estPosX = (int) (width * Double.valueOf(lnbs.get(i).satellites.get(0).getSatellite().posX) - 35);
				int estPosY = (int) (height * Double.valueOf(lnbs.get(i).satellites.get(0).getSatellite().posY) - (lnbHeight * 1.2) + 50);

				// X is clamped into 0 to width - 70 using the big glyph's width for both kinds; Y
				// is not clamped.
				if ((estPosX + lnbWidth) > width) {
					estPosX = width - lnbWidth;
				}

				if (estPosX < 0) {
					estPosX = 0;
				}

				// Big LNBs are drawn 10 px above estPosY. Their label sits at estPosX + 11 and
				// estPosY - 14 after adding the -14 and -7 modifiers.
				if (!lnbs.get(i).isMiniLNB()) {
					//big LNB
					int defaultYAxe = estPosY - 10;
					canvas.drawBitmap(lnbLocalBitmap, estPosX, defaultYAxe, paint);

					//sat name
					int xPosSat = estPosX + 25;
					int yPosSat = estPosY - 7;
					int color = Color.BLACK;
					// The label uses the colour parsed from the fixed hex string when this
					// satellite's title equals the pointed satellite's title, and black otherwise.
					if (lnbs.get(i).satellites.get(0).getSatellite().getTitle().compareTo(pointingSatellite.getTitle()) == 0) {
						color = Color.parseColor("#f00a24");
					}
					preparePaintInstance(color, paint, estimateFontSize,
							Typeface.createFromAsset(application.getAssets(), application.getResources().getString(R.string.FONT_REGULAR)),
							application.getApplicationContext());
					// Labels are S followed by the loop index, so they number LNBs in list order
					// starting at S0.
					canvas.drawText("S"+String.valueOf(i),
							xPosSat + xyAxeModifier,
							yPosSat + yAxeMod,
							paint);
				} else {
					//draw minilnb img
					double posY = Double.valueOf(lnbs.get(i).satellites.get(0).getSatellite().posY);
					// Mini LNBs get their own vertical formula plus 15 px. With posY 0.5 this is
					// (int)(232 - 162 + 50 + 5) + 15 = 140, and their label sits at estPosX - 4, 7
					// px above the glyph.
					int heightMini = (int) (height * posY - (lnbHeight * 1.2) + 50 + posY * 10.0) + 15;
					//offsetmini lnb

					canvas.drawBitmap(lnbMiniLocalBitmap, estPosX, heightMini, paint);
					//sat name
					int xPosSat = estPosX + 10;

					int estSatYPos = heightMini + yAxeMod;

					int color = Color.BLACK;
					if (lnbs.get(i).satellites.get(0).getSatellite().getTitle().compareTo(pointingSatellite.getTitle()) == 0) {
						color = Color.parseColor("#f00a24");
					}
					preparePaintInstance(color, paint, estimateFontSize,
							Typeface.createFromAsset(application.getAssets(), application.getResources().getString(R.string.FONT_REGULAR)),
							application.getApplicationContext());
					canvas.drawText("S"+String.valueOf(i),
							(xPosSat + xyAxeModifier),
							(estSatYPos),
							paint);

				}
			}
			//free mem
			lnbLocalBitmap.recycle();
			// Both glyph bitmaps are recycled only after the loop, because every iteration draws
			// from them.
			lnbMiniLocalBitmap.recycle();
			
			//antenna base on top
			Bitmap bitmap = ScalingUtilities.decodeResource(application.getResources(), R.drawable.lnb_antenna_base, width, height, ScalingUtilities.ScalingLogic.FIT);
			// The antenna base is drawn last, stretched to the full canvas, so it covers the LNB
			// glyphs and labels where they overlap.
			scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, width, height, ScalingUtilities.ScalingLogic.FIT);
			//deallocate heap mem
			bitmap.recycle();
			//paint antenna base
			canvas.drawBitmap(scaledBitmap,0,0, paint);
			scaledBitmap.recycle();

			// The composed image is saved privately as LNBImage.png and also returned. A save
			// failure is only printed inside saveCanvasToDevice and does not affect the return.
			Util.saveCanvasToDevice(application.getApplicationContext(), canvasBitmap, "LNBImage",false);
		} catch (Exception e) {
			DebugLog.LOGE("Exception in createLNBImage");
		}
		return canvasBitmap;
	}

	public static void addFragmentToStack(FragmentActivity activity, String fragmentClassName, boolean toStack, Bundle data) {
		// The class name doubles as the tag, so an existing instance is reused when data is null.
		// New data gets a new instance, because a fragment the manager holds refuses new arguments.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentClassName);
		if (fragment == null || data != null) {
			fragment = Fragment.instantiate(activity, fragmentClassName);
		}
		// With null data a reused fragment keeps whatever arguments it was created with.
		if(data!=null)
			fragment.setArguments(data);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack so the user can navigate back
		transaction.replace(R.id.fragment_container, fragment, fragmentClassName);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// With toStack false, Back does not undo the replace, so the previous fragment is gone for
		// good.
		if (toStack)
			transaction.addToBackStack(null);
		// Commit the transaction
		transaction.commit();
	}

	/**
	 * Unlike addFragmentToStack, this uses add: the current fragment stays in fragment_container
	 * underneath. Repeated calls can leave several fragments with the same tag, of which
	 * findFragmentByTag returns only one.
	 */
	public static void addThisFragmentToStack(FragmentActivity activity, String fragmentClassName, boolean toStack, Bundle data) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentClassName);
		if (fragment == null || data != null) {
			fragment = Fragment.instantiate(activity, fragmentClassName);
		}
		// As in addFragmentToStack, fresh data always forces a new instance, because arguments are
		// set only on a newly instantiated fragment.
		if(data!=null)
			fragment.setArguments(data);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// Add this fragment to the fragment_container view,
		// and add the transaction to the back stack so the user can navigate back
		transaction.add(R.id.fragment_container, fragment, fragmentClassName);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Without the back-stack entry, Back does not remove the added fragment, and it stays
		// layered over the earlier ones.
		if (toStack)
			transaction.addToBackStack(null);
		// Commit the transaction
		transaction.commit();
	}
}
