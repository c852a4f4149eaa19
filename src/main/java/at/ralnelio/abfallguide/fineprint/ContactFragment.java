/*
 * Shows a fixed contact screen. onCreateView inflates the contact layout, wires the call button
 * and sets typefaces on the text views. Tapping the button passes the number stored in the
 * button's tag to the hosting MainActivity. That activity is captured in onAttach, so a tap works
 * only after onAttach has run.
 */
package at.ralnelio.abfallguide.fineprint;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.ralnelio.abfallguide.App;
import at.ralnelio.abfallguide.BaseFragment;
import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.support.Util;

public class ContactFragment extends BaseFragment {

    private MainActivity mActivity;

    /**
     * The number comes from the clicked view's tag, not its text, so the layout must give bt_call
     * a String tag or the cast fails.
     */
    private final View.OnClickListener mCallNumberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String number = (String) v.getTag();
            mActivity.callPhoneNumber(number);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any other host, so this fragment may only be
        // attached to a MainActivity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        View btCall = root.findViewById(R.id.bt_call);
        btCall.setOnClickListener(mCallNumberClickListener);

        // Each call applies one typeface to every listed view id under root, so the groups here
        // decide which texts share a font.
        Util.applyCustomFont(App.sRobotoSlabLight, root, R.id.main_title, R.id.title_kleine_zeitung);
        Util.applyCustomFont(App.sSourceSansProRegular, root, R.id.address_kleine_zeitung, R.id.phone_label, R.id.phone,
                R.id.fax_label, R.id.fax, R.id.fax, R.id.web_label, R.id.web, R.id.email, R.id.email_label);
        Util.applyCustomFont(App.sSourceSansProSemiBold, root, R.id.lbl_kleine_zeitung);
        Util.applyCustomFont(App.sSourceSansProBold, root, R.id.bt_call);
        return root;
    }

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public boolean backToSearch() {
        return true;
    }

    @Override
    public boolean isSubFragment() {
        return false;
    }
}
