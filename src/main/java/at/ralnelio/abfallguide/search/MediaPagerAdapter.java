/*
 * Pager adapter that shows one page per media element, each a preview image with a play overlay
 * for videos. setElements replaces the backing list and notifies the pager. instantiateItem
 * inflates a page, loads its preview and wires a tap to open the element, and destroyItem removes
 * the page again. Each page's view is also its key object, which isViewFromObject checks by
 * identity.
 */
package at.ralnelio.abfallguide.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.model.Image;
import at.ralnelio.abfallguide.model.MediaElement;
import at.ralnelio.abfallguide.model.Video;
import at.ralnelio.abfallguide.videos.VideoActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

class MediaPagerAdapter extends PagerAdapter {
	
	private static final String TAG = "MediaPagerAdapter";

    private static Picasso sPicasso;

    /**
     * The adapter owns this copy of the elements; setElements clears and refills it rather than
     * keeping the caller's list.
     */
    private List<MediaElement> mElements = new ArrayList<>();
    private Context mContext;

    private LayoutInflater mLayoutInflater;

    public MediaPagerAdapter(Context context) {
        mContext = context;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setElements(List<MediaElement> elements) {
        mElements.clear();
        mElements.addAll(elements);
        // Makes the ViewPager query getCount again and rebuild its pages.
        notifyDataSetChanged();
    }

    public MediaElement getElement(int position) {
        return mElements.get(position);
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final MediaElement element = mElements.get(position);

        // The page is inflated without a parent and then added to the container by hand, because
        // instantiateItem must attach the page itself.
        View view = mLayoutInflater.inflate(R.layout.media_pager_item, null);

        container.addView(view, 0);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        ImageView imageOverlay = (ImageView) view.findViewById(R.id.image_overlay);

        // A page whose element has no preview URL keeps an empty image but can still be tapped.
        if (element.getPreviewUrl() != null) {
            // One Picasso instance, built on first use and shared by all pages, prints load failures.
            if (sPicasso == null) {
                sPicasso = new Picasso.Builder(mContext)
                    .listener(new Picasso.Listener() {
						
						@Override
						public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
							exception.printStackTrace();
						}
					})
                    .build();
            }

            sPicasso.load(element.getPreviewUrl()).into(image);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMediaElement(element);
            }
        });

        if (element.isVideo()) {
            imageOverlay.setVisibility(View.VISIBLE);
        } else {
            imageOverlay.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so it can be cast and removed directly.
        container.removeView((View) object);
    }

    private void viewMediaElement(MediaElement element) {
        // The casts rely on isVideo() being true exactly for Video elements and false for Image
        // elements; any other pairing throws a ClassCastException.
        if (element.isVideo()) {
            // Wir starten ein VideoActivity das uns das gewünschte Video abspielt.
            Intent intent = new Intent(mContext, VideoActivity.class);
            intent.putExtra("Url", ((Video) element).getUrl());

            mContext.startActivity(intent);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(((Image) element).getUrl()), "image/*");
            mContext.startActivity(i);
        }
    }
}
