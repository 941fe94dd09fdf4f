/*
 * Shows the last guide page's layout and records that page's number each time the page's view is
 * built.
 */
package pdam.eoffice.sim.eofficebaru.intro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;

/**
 * Guide page 5 of 5 (draft). It stores its page number in PARAM_INTRO, which MainIntro's buttons read
 * on each click to choose the next or previous page; "5" makes LANJUT open LoginPage.
 */
public class FragmentIntroDraft extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The number is written on every view creation, so coming back to this page sets it to "5"
        // again. getActivity is attached at this point.
        PDAMHelpers.SF_SetValue(getActivity(), "PARAM_INTRO", "5");
        return inflater.inflate(R.layout.fragment_intro_draft, container, false);
    }
}
