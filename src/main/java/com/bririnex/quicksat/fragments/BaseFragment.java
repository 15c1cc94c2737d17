package com.bririnex.quicksat.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the wizard's screens: mCallback is the hosting activity, which moves between them.
 */
public class BaseFragment extends Fragment {

	/**
	 * The screens of the wizard.
	 */
	public enum NavigationItem {
		ZERO_POS, CHOICE_SAT, SAT_LIST, PRECAUTION, CAULCULUS, ELEVATION_TOOL, COMPASS_TOOL, UTILS, UTILS_CHECKING, HELP
	}

	/**
	 * Implemented by the activity that hosts the screens.
	 */
	public interface NavigationCallback {
		/**
		 * Shows item; from is the screen that asks, or null.
		 */
		void onNext(NavigationItem item, NavigationItem from);

		void onBack(NavigationItem item);
	}

	public NavigationCallback mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (NavigationCallback) activity;
	}
}
