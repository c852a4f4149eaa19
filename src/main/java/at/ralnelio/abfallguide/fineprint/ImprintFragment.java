/*
 * Shows the imprint screen with a call button, link-enabled texts and a hidden diagnostics dialog.
 * onAttach keeps the host as a MainActivity. The call button and the long-press dialog both rely
 * on that reference. onCreateView wires the tappable links and fonts. A long press on the main
 * title calls showHiddenInfos. That method reads the push registration id and app version, shows
 * them in a dialog and copies the push id to the clipboard.
 */
package at.ralnelio.abfallguide.fineprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.ralnelio.abfallguide.App;
import at.ralnelio.abfallguide.BaseFragment;
import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.fcm.FcmSupport;
import at.ralnelio.abfallguide.support.Util;

public class ImprintFragment extends BaseFragment {

    private MainActivity mActivity;

    /**
     * Uses the clicked view's tag as the number, so bt_call needs a String tag in the layout.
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
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_imprint, container, false);
        View btCall = root.findViewById(R.id.bt_call);
        btCall.setOnClickListener(mCallNumberClickListener);

        TextView furtherInfos = (TextView) root.findViewById(R.id.further_infos);
        // The string resource holds HTML. fromHtml turns its anchors into link spans, and
        // LinkMovementMethod makes those spans respond to taps.
        furtherInfos.setText(Html.fromHtml(getString(R.string.imprint_further_infos)));
        furtherInfos.setMovementMethod(LinkMovementMethod.getInstance());

        TextView termsConditions = (TextView) root.findViewById(R.id.terms_conditions);
        // These two texts come from the layout as given. The movement method only makes any links
        // already in their text tappable.
        termsConditions.setMovementMethod(LinkMovementMethod.getInstance());
        TextView privacyPolicy = (TextView) root.findViewById(R.id.privacy_policy);
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        // Returning true consumes the long press, so no ordinary click follows it.
        root.findViewById(R.id.main_title).setOnLongClickListener(v -> {
            showHiddenInfos();
            return true;
        });

        Util.applyCustomFont(App.sRobotoSlabLight, root, R.id.main_title, R.id.title_kleine_zeitung);
        Util.applyCustomFont(App.sSourceSansProRegular, root, R.id.address_kleine_zeitung, R.id.phone_label, R.id.phone,
                R.id.fax_label, R.id.fax, R.id.web_label, R.id.web, R.id.further_infos, R.id.terms_conditions,
                R.id.privacy_policy, R.id.email_label, R.id.email);
        Util.applyCustomFont(App.sSourceSansProSemiBold, root, R.id.lbl_kleine_zeitung);
        Util.applyCustomFont(App.sSourceSansProBold, root, R.id.bt_call);
        return root;
    }

    /**
     * The version falls back to "?" when the package lookup fails. The push id is whatever
     * FcmSupport returns and goes into the dialog message and the clipboard.
     */
    private void showHiddenInfos() {
        FcmSupport fcm = new FcmSupport(mActivity);
        String pushId = fcm.getRegistrationId();
        String versionName = "?";
        try {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            // Do nothing, versionName is set to "?" in this case.
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The format arguments are passed in the order version first, push id second, so the
        // string resource's placeholders must follow that order.
        builder.setMessage(getString(R.string.msg_hidden_infos, versionName, pushId))
                .setPositiveButton("OK", null)
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The message view can only be looked up after show(), because the dialog builds its views
        // then. Before that, findViewById would find nothing. setTextSize(12f) is in sp.
        TextView msg = (TextView) dialog.findViewById(android.R.id.message);
        msg.setTextSize(12f);

        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("pushid", pushId);
        clipboard.setPrimaryClip(clip);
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
