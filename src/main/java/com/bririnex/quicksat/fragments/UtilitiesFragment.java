/*
 * Shows the utilities menu, with three buttons that lead to the compass tool and to the elevation
 * tool. The elevation tool is reached from two buttons, each naming a different origin. Each click
 * asks the host, through mCallback, to move to a target NavigationItem and names the screen it
 * came from. The elevation entry is hidden for a single-mode antenna whose alpha is zero.
 * onCreateView builds the fragment's own layout, while onStart rewrites the title and the Next and
 * Back buttons that live in the activity layout. addFragmentTransition offers a fade replacement
 * of fragment_container.
 */
package com.bririnex.quicksat.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Installation;

public class UtilitiesFragment extends BaseFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.utils_main, container, false);

        Button buttonCompass = (Button) v.findViewById(R.id.buttonCompass);
        buttonCompass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The second argument tells the destination which screen it was opened from, here
                // the plain utilities menu.
                mCallback.onNext(NavigationItem.COMPASS_TOOL, NavigationItem.UTILS);
            }

        });

        Button buttonElevation = (Button) v.findViewById(R.id.buttonElevation);
        TextView txtElevationText = (TextView) v.findViewById(R.id.txtElevation);
        // Both conditions read the selected antenna of the Installation singleton, so one must
        // already be chosen. In MONO mode with alpha exactly 0, the elevation button and its label
        // are removed from the layout and never get a listener.
        if ((Installation.getInstance().getSelectedAnntena().getMode() == Antenna.CahorsMode.MONO) && (Installation.getInstance().getSelectedAnntena().getAlpha() == 0)) {
            buttonElevation.setVisibility(View.GONE);
            txtElevationText.setVisibility(View.GONE);
        } else {
            buttonElevation.setVisibility(View.VISIBLE);
            txtElevationText.setVisibility(View.VISIBLE);
            buttonElevation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onNext(NavigationItem.ELEVATION_TOOL, NavigationItem.UTILS);
                }
            });
        }

        Button buttonLevel = (Button) v.findViewById(R.id.buttonLevel);
        buttonLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level reuses the elevation tool. Only the origin UTILS_CHECKING sets it apart
                // from the elevation button, which passes UTILS.
                mCallback.onNext(NavigationItem.ELEVATION_TOOL, NavigationItem.UTILS_CHECKING);
            }
        });
        
        // Font asset paths come from string resources. The regular face goes on the three labels,
        // and the medium face at 17 sp goes on the three buttons, including the elevation button
        // even when it is hidden.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_REGULAR));
        ((TextView) v.findViewById(R.id.txtLevel)).setTypeface(font);
        ((TextView) v.findViewById(R.id.txtElevation)).setTypeface(font);
        ((TextView) v.findViewById(R.id.txtCompass)).setTypeface(font);
        
        Typeface fontMed = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_MEDIUM));
        Button btnDialog = (Button) v.findViewById(R.id.buttonLevel);
        btnDialog.setTypeface(fontMed);
        btnDialog.setTextSize(17);
        btnDialog = (Button) v.findViewById(R.id.buttonElevation);
        btnDialog.setTypeface(fontMed);
        btnDialog.setTextSize(17);
        btnDialog = (Button) v.findViewById(R.id.buttonCompass);
        btnDialog.setTypeface(fontMed);
        btnDialog.setTextSize(17);

        return v;
    }

    /**
     * Swaps the activity's fragment_container for newFragment with a fade. When inBackStack is
     * true, an unnamed back-stack entry lets Back restore the previous fragment. commit only
     * schedules the change, so it takes effect after this returns.
     */
    void addFragmentTransition(Fragment newFragment, boolean inBackStack) {

        // Create the transaction
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and optionally add the transaction to the back stack
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        if (inBackStack) {
            transaction.addToBackStack(null);
        }

        // Commit the transaction
        transaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // These views belong to the host activity, not to this fragment, and other screens use
        // them too. Setting them in onStart reapplies this screen's title and buttons each time it
        // becomes visible, replacing whatever another screen left there.
        TextView txtTitle = (TextView) getActivity().findViewById(R.id.viewTxt);
        txtTitle.setText(getString(R.string.utilities_fragment_title));

        Button btnNext = (Button) getActivity().findViewById(R.id.nextBtn);
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText(getString(R.string.next_txt));
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Next goes to help with no origin, while Back calls onBack toward CAULCULUS.
                mCallback.onNext(NavigationItem.HELP, null);
            }
        });

        Button btnBack = (Button) getActivity().findViewById(R.id.backBtn);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setText(getString(R.string.back_txt));
        btnBack.setTextSize(14);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallback.onBack(NavigationItem.CAULCULUS);
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

}
