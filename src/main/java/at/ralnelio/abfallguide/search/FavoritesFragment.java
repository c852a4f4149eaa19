/*
 * Shows the user's favorite Abfall entries in a list backed by a database cursor, with an ad
 * banner and a custom title font. refreshList fetches the cursor from the activity's DB on every
 * onResume and after a favorite is toggled. The adapter's bindView turns each row into an Abfall
 * and fills in the name, address, state icon, preview image, icon strip and distance. A tap opens
 * the entry through the activity, a long press offers a popup that flips the favorite flag, and
 * taps on a row's state or icon strip open info dialogs. onAttach must run before onCreateView
 * because the adapter and listeners use the cached MainActivity.
 */
package at.ralnelio.abfallguide.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.ralnelio.abfallguide.App;
import at.ralnelio.abfallguide.BaseFragment;
import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.model.MediaElement;
import at.ralnelio.abfallguide.support.Util;

import com.smartadserver.android.library.SASBannerView;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public class FavoritesFragment extends BaseFragment {

	/**
	 * Cached in onAttach; the list listeners, the adapter and refreshList all reach the DB and the
	 * layout inflater through it.
	 */
	private MainActivity mActivity;
	private ListView mListView;
	private FavoritesListAdapter mFavoritesAdapter;
	private SASBannerView mBannerView;
	
	/**
	 * Both are set from the same dimension in onCreateView, so the icons in a row's strip are
	 * square; bindView uses them as the layout size of each icon view.
	 */
	private int mIconWidth;
	private int mIconHeight;
	
	
	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// id is the row id that CursorAdapter reads from the cursor's _id column, so the
			// activity receives the database id of the tapped favorite.
			mActivity.showFavorite(id);
		}
		
	};
	
	private final View.OnClickListener mStateClickListener = (v) -> showStateInfoDialog();
	/**
	 * The tag is the Abfall that bindView stored on the icon container, so the dialog describes
	 * the icons of that exact row.
	 */
	private final View.OnClickListener mIconsClickListener = (v) -> showIconInfoDialog((Abfall) v.getTag());
		
	private final AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			PopupMenu popup = new PopupMenu(mActivity, view);
			popup.inflate(R.menu.popup_favorites);
			// The listener ignores which menu item was chosen: any selection reloads the entry,
			// inverts its favorite flag, writes it back and reloads the list.
			popup.setOnMenuItemClickListener((item) -> {
                Abfall abfall = mActivity.DB.getAbfall(id);
                abfall.setFavorite(!abfall.isFavorite());
                mActivity.DB.insertOrUpdateAbfall(abfall);
                refreshList();
                return true;
            });
			popup.show();
			
			// Returning true consumes the long press, so the item click listener does not also
			// open the favorite.
			return true;
		}
		
	};
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		mActivity = (MainActivity) a;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_favorites, container, false);
		
		mIconWidth = mIconHeight = (int) getResources().getDimension(R.dimen.search_result_icon_height);
		
		mListView = (ListView) v.findViewById(R.id.listview);
		// The adapter starts with no cursor; the first cursor arrives from refreshList in
		// onResume.
		mFavoritesAdapter = new FavoritesListAdapter(mActivity, null, 0);
		
		mListView.setAdapter(mFavoritesAdapter);
		
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setOnItemLongClickListener(mItemLongClickListener);
		
		mBannerView = (SASBannerView) v.findViewById(R.id.banner);
		Util.initAdBanner(mBannerView, "(ros)");
		
		Util.applyCustomFont(App.sRobotoSlabLight, v, R.id.main_title);

		return v;
	}
		
	@Override
	public void onResume() {
		super.onResume();

		refreshList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {	
		super.onDestroy();
		
		// changeCursor(null) closes the cursor the adapter currently holds before the fragment
		// goes away.
		mFavoritesAdapter.changeCursor(null);
		
		mBannerView.onDestroy();
	}
	
	private void refreshList() {
		// changeCursor closes the previous cursor, so repeated refreshes do not leave old cursors
		// open.
		mFavoritesAdapter.changeCursor(mActivity.DB.findFavorites("last_name"));
		// Jumps back to the top of the list after each reload.
		mListView.setSelectionAfterHeaderView();
	}
	
	@Override
	public boolean backToSearch() {
		return true;
	}
	
	@Override
	public boolean isSubFragment() {
		return false;
	}
	
	class FavoritesListAdapter extends CursorAdapter {

		public FavoritesListAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mActivity.getLayoutInflater().inflate(R.layout.item_list_result, parent, false);
			// Listeners are attached once per inflated row, and rows are recycled, so the per-item
			// data the icon listener needs comes from the tag that bindView sets.
			v.findViewById(R.id.status).setOnClickListener(mStateClickListener);
			v.findViewById(R.id.icon_container).setOnClickListener(mIconsClickListener);
			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			final ImageView state = (ImageView) v.findViewById(R.id.status);
			final TextView name = (TextView) v.findViewById(R.id.name);
			final TextView address = (TextView) v.findViewById(R.id.address);
			final TextView distance = (TextView) v.findViewById(R.id.distance);
			final ImageView image = (ImageView) v.findViewById(R.id.image);
			final ImageView imageOverlay = (ImageView) v.findViewById(R.id.image_overlay);
			final ViewGroup icons = (ViewGroup) v.findViewById(R.id.icon_container);
			
			Abfall abfall = new Abfall(cursor, 1);
			
			// The state is computed for the current moment, so the same entry can show a different
			// state icon each time it is rebound.
			state.setImageResource(Abfall.getStateDrawableId(abfall.getState(new Date())));
			
			name.setText(abfall.getAppellation());
			address.setText(abfall.getAddress());
			
			List<MediaElement> mediaElements = abfall.getMediaElements();
			// With no media, the image and overlay are GONE so the row collapses; otherwise the
			// first element's preview is loaded, and the play overlay is visible only when that
			// first element is a video.
			if (!mediaElements.isEmpty()) {
				image.setVisibility(View.VISIBLE);
				
				Picasso.with(getActivity())
					.load(Uri.parse(mediaElements.get(0).getPreviewUrl()))
					.resize((int) getResources().getDimension(R.dimen.image_in_search_result_list_width), (int) getResources().getDimension(R.dimen.image_in_search_result_list_height))
					.centerInside()
					.into(image);
				
				if (mediaElements.get(0).isVideo()) {
					imageOverlay.setVisibility(View.VISIBLE);
				} else {
					imageOverlay.setVisibility(View.INVISIBLE);
				}
			} else {
				image.setVisibility(View.GONE);
				imageOverlay.setVisibility(View.GONE);
			}
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mIconWidth, mIconHeight);
			
			// A recycled row still holds the previous entry's icons, so the strip is cleared
			// before refilling, and the tag is replaced with the current Abfall.
			icons.removeAllViews();
			icons.setTag(abfall);
			
			for (String icon : abfall.getIcons()) {
				
				// Icon names map to drawables by naming convention, so an icon "Abc" looks up
				// ic_icon_abc; getIdentifier returns 0 when no such drawable exists, which selects
				// the unknown-icon fallback.
				int resId = getResources().getIdentifier("ic_icon_" + icon.toLowerCase(), "drawable", mActivity.getApplication().getPackageName());
				
				if (resId == 0) {
					resId = R.drawable.ic_icon_unknown;
				}
				
				ImageView iconView = new ImageView(mActivity);
				iconView.setImageResource(resId);
				iconView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.info_window_image_on_map_right_padding), 0);
				
				icons.addView(iconView, params);
			}
			
			// A distance of -1 means none is known; the distance is also hidden when the fine
			// location permission has been denied.
			if (abfall.getDistance() != -1 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {
				distance.setVisibility(View.VISIBLE);
				distance.setText(Util.getReadableDistance(abfall.getDistance()));
			} else {
				distance.setVisibility(View.GONE);
			}
			
			Util.applyCustomFont(App.sSourceSansProBold, v, R.id.name, R.id.distance);
			Util.applyCustomFont(App.sSourceSansProSemiBold, v, R.id.address);
		}
		
	}
}
