/*
 * Dialog that lists each icon of one Abfall with its image and a readable label. newInstance
 * copies the icon names and sizes a parallel bitmap array. onCreateDialog decodes one bitmap per
 * name into the same index, and IconAdapter then pairs mIcons[i] with mIconBitmaps[i]. onAttach
 * must have run first because decoding and inflation go through the cached MainActivity.
 */
package at.ralnelio.abfallguide.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ralnelio.abfallguide.App;
import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.support.Util;

public class IconsInfoFragment extends DialogFragment {
	
	private MainActivity mMain;
	/**
	 * The empty defaults give a zero-row list when the Abfall has no icons; mIconBitmaps always
	 * has the same length as mIcons.
	 */
	private String[] mIcons = new String[0];
	private Bitmap[] mIconBitmaps = new Bitmap[0];
	private IconAdapter mIconAdapter;
	
	public static IconsInfoFragment newInstance(Abfall abfall) {
		IconsInfoFragment f = new IconsInfoFragment();
		
		// When getIcons() is null the empty defaults remain, and the dialog shows an empty list.
		if (abfall.getIcons() != null) {
			f.mIcons = new String[abfall.getIcons().length];
			f.mIconBitmaps = new Bitmap[abfall.getIcons().length];
			System.arraycopy(abfall.getIcons(), 0, f.mIcons, 0, f.mIcons.length);
		}
		
		return f;
	}
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		mMain = (MainActivity) a;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

		// Decodes every icon at half its width and half its height, a quarter of the pixels, which
		// keeps the list's bitmaps small.
		decodeOptions.inSampleSize = 2;
		
		for (int i = 0; i < mIcons.length; i++) {
			// Uses the same naming rule as the favorites list, the lower-cased name prefixed with
			// ic_icon_; a result of 0 means no matching drawable, so ic_icon_unknown is decoded
			// instead.
			int resId = Util.getDrawableResourceId(mMain, "ic_icon_" + mIcons[i].toLowerCase());
			
			if (resId != 0) {
				mIconBitmaps[i] = BitmapFactory.decodeResource(mMain.getResources(), resId, decodeOptions);
			} else {
				mIconBitmaps[i] = BitmapFactory.decodeResource(mMain.getResources(), R.drawable.ic_icon_unknown, decodeOptions);
			}
		}
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    View dialog = inflater.inflate(R.layout.dialog_icons_info, null);
	    
	    ListView listview = (ListView) dialog.findViewById(R.id.listview);
	    listview.setAdapter(mIconAdapter = new IconAdapter());
	    
	    builder
	    		.setView(dialog)
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IconsInfoFragment.this.dismiss();
                    }

                });
	    
	    return builder.create();
	}
	
	public class IconAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return mIcons[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The font is set only when a row is first inflated, because recycled rows keep it.
			if (convertView == null) {
				convertView = mMain.getLayoutInflater().inflate(R.layout.item_icons_info, parent, false);
				Util.applyCustomFont(App.sSourceSansProRegular, convertView, R.id.label);
			}
			
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView label = (TextView) convertView.findViewById(R.id.label);
			
			// The label comes from a string resource named label_icon_ plus the lower-cased icon;
			// when none exists the raw icon name is shown, so "Abc" appears as "Abc".
			int resId = Util.getStringResourceId(mMain, "label_icon_" + mIcons[position].toLowerCase());
			
			icon.setImageBitmap(mIconBitmaps[position]);
			
			if (resId == 0) {
				label.setText(mIcons[position]);
			} else {
				label.setText(resId);
			}
			
			return convertView;
		}

	}
}
