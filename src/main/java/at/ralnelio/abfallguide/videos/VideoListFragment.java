/*
 * Shows the top videos from the main activity's database as a list of titles and preview images. A
 * tap builds a VideoInfo from the chosen video, with its external link and Abfall id, and passes
 * it to the inherited playVideo. The list is read once, when the view is built.
 */
package at.ralnelio.abfallguide.videos;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ralnelio.abfallguide.App;
import at.ralnelio.abfallguide.BaseFragment;
import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.model.TopVideo;
import at.ralnelio.abfallguide.support.Util;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists the top videos; a tap plays one.
 */
public class VideoListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_videos, container, false);

        // Final so the click listener can capture it; the adapter holds this same list, so a
        // position maps to the same video in both.
        final List<TopVideo> videos = ((MainActivity) getActivity()).DB.getTopVideos();
        ListView listView = (ListView) v.findViewById(R.id.listview);
        // getView inflates its own row layout, so the resource id 0 passed here is not used for
        // rows.
        listView.setAdapter(new ArrayAdapter<TopVideo>(getActivity(), 0, videos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused: the font is set once when a row is inflated, while title and
                // image are set on every call.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_list_video, parent, false);
                    Util.applyCustomFont(App.sSourceSansProBold, convertView, R.id.title);
                }
                TopVideo video = getItem(position);
                ((TextView) convertView.findViewById(R.id.title)).setText(video.getTitle());
                Picasso.with(getActivity()).load(Uri.parse(video.getPreviewUrl()))
                        .into((ImageView) convertView.findViewById(R.id.image));
                return convertView;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TopVideo video = videos.get(position);
            playVideo(new VideoInfo(video.getTitle(), video.getUrl(), video.getPreviewUrl(), null,
                    video.getExternalLink(), video.getAbfallId()));
        });

        Util.applyCustomFont(App.sRobotoSlabLight, v, R.id.main_title);
        return v;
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
