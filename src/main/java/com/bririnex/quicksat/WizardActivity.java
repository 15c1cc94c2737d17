package com.bririnex.quicksat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationCallback;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationItem;
import com.bririnex.quicksat.fragments.CalculsFragment;
import com.bririnex.quicksat.fragments.CompassFragment;
import com.bririnex.quicksat.fragments.ElevationFragment;
import com.bririnex.quicksat.fragments.HelpFragment;
import com.bririnex.quicksat.fragments.LocalizationFragment;
import com.bririnex.quicksat.fragments.PrecautionsFragment;
import com.bririnex.quicksat.fragments.SatelliteListFragment;
import com.bririnex.quicksat.fragments.UtilitiesFragment;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.Util;

/**
 * Hosts the screens of an installation, from the location to the results and the tools. The
 * screens set up the top bar and move on through onNext and onBack.
 */
public class WizardActivity extends FragmentActivity implements NavigationCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppPreferenceManager.getInstance(getApplication()).setLanguage(AppPreferenceManager.getInstance(getApplication()).getAppLanguage());
		setContentView(R.layout.wizard);

		findViewById(R.id.utilitiesBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNext(NavigationItem.UTILS, null);
			}
		});

		if (savedInstanceState == null) {
			Util.addFragmentToStack(this, LocalizationFragment.class.getName(), false, null);
		}
	}

	public void onNext(NavigationItem item, NavigationItem from) {
		DebugLog.LOGD("Wizard goes to " + item + " from " + from);
		Bundle args = null;
		String fragment;
		switch (item) {
		case ZERO_POS:
			// The home screen resets the installation when it comes back.
			finish();
			overridePendingTransition(R.anim.custom_slide_in_left, R.anim.custom_slide_out_left);
			return;
		case CHOICE_SAT:
			fragment = LocalizationFragment.class.getName();
			break;
		case SAT_LIST:
			fragment = SatelliteListFragment.class.getName();
			break;
		case PRECAUTION:
			fragment = PrecautionsFragment.class.getName();
			break;
		case CAULCULUS:
			fragment = CalculsFragment.class.getName();
			break;
		case UTILS:
			fragment = UtilitiesFragment.class.getName();
			break;
		case HELP:
			fragment = HelpFragment.class.getName();
			break;
		case ELEVATION_TOOL:
			fragment = ElevationFragment.class.getName();
			args = new Bundle();
			if (from == NavigationItem.CAULCULUS) {
				args.putBoolean(Installation.KEY_CALLED_FROM_CALCULS, true);
				args.putBoolean(Installation.KEY_IS_ELEVATION, true);
			} else if (from == NavigationItem.UTILS) {
				args.putBoolean(Installation.KEY_IS_ELEVATION, true);
			} else if (from == NavigationItem.PRECAUTION) {
				args.putBoolean(Installation.KEY_CALLED_FROM_PRECAUTIONS, true);
				args.putFloat("ELEVATION", 90);
			} else if (from == NavigationItem.UTILS_CHECKING) {
				// Mast level: a vertical mast reads 90 degrees once calibrated.
				args.putFloat("ELEVATION", 90);
			}
			break;
		case COMPASS_TOOL:
			fragment = CompassFragment.class.getName();
			args = new Bundle();
			args.putBoolean(Installation.KEY_CALLED_FROM_CALCULS, from == NavigationItem.CAULCULUS);
			break;
		default:
			return;
		}
		// The utilities are entered from the results only.
		findViewById(R.id.utilitiesBtn).setVisibility(item == NavigationItem.CAULCULUS ? View.VISIBLE : View.GONE);
		// No back stack: the support library refuses new arguments on a fragment it still holds.
		Util.addFragmentToStack(this, fragment, false, args);
	}

	public void onBack(NavigationItem item) {
		onNext(item, null);
	}
}
