/*
 * Base class for the app's screens. It keeps the host activity's custom action bar in step with
 * the visible fragment: onResume calls updateMenu, which shows either a sub-screen layout with a
 * back button or a top-level layout with the logo, depending on isSubFragment. Subclasses override
 * isSubFragment and backToSearch. They use the protected helpers to open the icon-info dialog, the
 * state legend dialog or the video player. VideoInfo carries the data for one video.
 */
package at.ralnelio.abfallguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.search.IconsInfoFragment;
import at.ralnelio.abfallguide.support.Util;
import at.ralnelio.abfallguide.videos.VideoActivity;

public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        updateMenu();
    }

    /**
     * Defaults to false; subclasses override it to change the answer.
     */
    public boolean backToSearch() { return false; }

    public boolean isSubFragment() { return true; }

    /**
     * Does nothing while the fragment is detached. Both branches set all five action-bar views, so
     * the bar never keeps state left over from the previous fragment. The spacer and separator are
     * visible in both modes.
     */
    public void updateMenu() {
        Activity act = getActivity();
        if (act == null) return;
        if (isSubFragment()) {
            act.findViewById(R.id.ab_logo).setVisibility(View.GONE);
            act.findViewById(R.id.ab_back).setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the hidden toggle still takes up its space in the
            // sub-screen layout.
            act.findViewById(R.id.ab_maplist_toggle).setVisibility(View.INVISIBLE);
            act.findViewById(R.id.ab_sub_spacer).setVisibility(View.VISIBLE);
            act.findViewById(R.id.ab_sub_separator).setVisibility(View.VISIBLE);
        } else {
            act.findViewById(R.id.ab_logo).setVisibility(View.VISIBLE);
            act.findViewById(R.id.ab_back).setVisibility(View.GONE);
            act.findViewById(R.id.ab_maplist_toggle).setVisibility(View.GONE);
            act.findViewById(R.id.ab_sub_spacer).setVisibility(View.VISIBLE);
            act.findViewById(R.id.ab_sub_separator).setVisibility(View.VISIBLE);
        }
    }

    protected void showIconInfoDialog(Abfall abfall) {
        IconsInfoFragment.newInstance(abfall).show(getFragmentManager(), "icon_info");
    }

    /**
     * Inflates the legend layout with no parent and applies the regular font to its four entries.
     * It must run while attached, because it uses getActivity() without a null check. The button's
     * null listener means a click only dismisses the dialog.
     */
    protected void showStateInfoDialog() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_state_info, null);
        Util.applyCustomFont(App.sSourceSansProRegular, v, R.id.state_open, R.id.state_will_open, R.id.state_closed, R.id.state_unknown);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setPositiveButton("Schlie\u00dfen", null)
                .create();
        dialog.show();
    }

    /**
     * Only videoUrl is passed, under the "Url" extra; the other fields are not sent to the player.
     */
    protected void playVideo(VideoInfo info) {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("Url", info.videoUrl);
        startActivity(intent);
    }


    public static class VideoInfo {
        public String title;
        public String description;
        public String videoUrl;
        public String previewImage;
        public String externalUrl;
        public long abfallId;

        /**
         * The parameter order (previewImage, then description) differs from the field order, so
         * callers must pass arguments in constructor order.
         */
        public VideoInfo(String title, String videoUrl, String previewImage, String description, String externalUrl, long abfallId) {
            this.title = title;
            this.videoUrl = videoUrl;
            this.previewImage = previewImage;
            this.description = description;
            this.externalUrl = externalUrl;
            this.abfallId = abfallId;
        }
    }
}
