/*
 * Shows the detail screen for one Abfall record, looked up by id. onCreateView inflates the
 * layout, wires the click handlers and fonts, and restores a saved id. onResume then loads the
 * record from mActivity.DB and hands it to refreshView, which fills the status image, icons,
 * contact fields, vacation notes, opening hours and media gallery. The id comes from setAbfallId
 * or from the "abfallId" key that onSaveInstanceState writes. The favorite button writes the
 * changed record back and redraws. The other buttons pass the phone number or contact fields to
 * the activity or Util, or start a view intent with a maps route URL. The activity's map/list
 * toggle is hidden while this view exists and shown again in onDestroyView.
 */
package at.ralnelio.abfallguide.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import at.ralnelio.abfallguide.App;
import at.ralnelio.abfallguide.BaseFragment;
import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.model.MediaElement;
import at.ralnelio.abfallguide.model.Vacation;
import at.ralnelio.abfallguide.support.Util;

import com.google.android.gms.maps.model.LatLng;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AbfallDetailFragment extends BaseFragment {

    private static final String TAG = AbfallDetailFragment.class.getSimpleName();

    /**
     * Set in onAttach by casting the host activity, so the fragment only works inside
     * MainActivity; it supplies DB, the toggle view and callPhoneNumber.
     */
    private MainActivity mActivity;

    private ImageView mState;
    private ViewGroup mIcons;
    private View mToggleFavoriteButton;
    private View mCallBtn;

    private View mMediaInfoButton;
    private View mGallery;
    private ViewPager mPager;
    private MediaPagerAdapter mMediaAdapter;

    /**
     * Zero or less means "no record"; onResume only loads when this is positive.
     */
    private long mAbfallId;
    /**
     * Loaded in onResume; the click listeners and refreshView dereference it, so they assume a
     * record was found for mAbfallId.
     */
    private Abfall mAbfall;
    /**
     * Both get the same dimension in onCreateView, so each icon in mIcons is laid out as a square.
     */
    private int mIconHeight, mIconWidth;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Throws ClassCastException if the host is any other activity type.
        mActivity = (MainActivity) a;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_abfall_details, container, false);

        // Hidden here and made visible again in onDestroyView, so the two calls must stay paired.
        mActivity.findViewById(R.id.ab_maplist_toggle).setVisibility(View.INVISIBLE);

        mState = v.findViewById(R.id.status);
        mState.setOnClickListener(view -> showStateInfoDialog());

        mIcons = v.findViewById(R.id.icon_container);
        mIcons.setOnClickListener(view -> showIconInfoDialog(mAbfall));

        mToggleFavoriteButton = v.findViewById(R.id.bt_toggle_favorite);
        mToggleFavoriteButton.setOnClickListener(mToggleFavoriteClickListener);

        mCallBtn = v.findViewById(R.id.bt_call);
        mCallBtn.setOnClickListener(mCallNumberClickListener);

        mIconWidth = mIconHeight = (int) getResources().getDimension(R.dimen.search_result_icon_height);

        v.findViewById(R.id.bt_add_contact)
                .setOnClickListener(mAddContactClickListener);

        v.findViewById(R.id.bt_navigate)
                .setOnClickListener(mNavigateClickListener);

        // getLong returns 0 when the key is absent, and the id > 0 check then keeps an id already
        // given through setAbfallId.
        if (savedInstanceState != null) {
            long id = savedInstanceState.getLong("abfallId");
            if (id > 0) {
                mAbfallId = id;
            }
        }

        Util.applyCustomFont(App.sRobotoSlabLight, v, R.id.main_title);
        Util.applyCustomFont(App.sSourceSansProRegular, v,
                R.id.address,
                R.id.phone_label,
                R.id.fax_label,
                R.id.email_label,
                R.id.web_label,

                R.id.opening_hours_addition,
                R.id.monday,
                R.id.tuesday_label,
                R.id.tuesday,
                R.id.wednesday_label,
                R.id.wednesday,
                R.id.thursday_label,
                R.id.thursday,
                R.id.friday_label,
                R.id.friday,
                R.id.saturday_label,
                R.id.saturday,
                R.id.sunday_label,
                R.id.sunday,

                R.id.additional_lines,

                R.id.vacations,

                R.id.no_opening_hours_message);
        Util.applyCustomFont(App.sSourceSansProSemiBold, v,
                R.id.areas,
                R.id.phone,
                R.id.fax,
                R.id.email,
                R.id.web);
        Util.applyCustomFont(App.sSourceSansProBold, v,
                R.id.name,
                R.id.bt_toggle_favorite_label,
                R.id.office_hours_title,
                R.id.additional_lines_title);

        mGallery = v.findViewById(R.id.gallery);
        mPager = v.findViewById(R.id.pager);
        mMediaAdapter = new MediaPagerAdapter(mActivity);
        mPager.setAdapter(mMediaAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MediaElement el = mMediaAdapter.getElement(position);
                boolean showMediaInfoButton = !TextUtils.isEmpty(el.getTitle())
                        && !TextUtils.isEmpty(el.getCopyright());
                mMediaInfoButton.setVisibility(showMediaInfoButton ? View.VISIBLE : View.GONE);
            }
        });
        CirclePageIndicator indicator = v.findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        mMediaInfoButton = v.findViewById(R.id.bt_mediainfo);
        mMediaInfoButton.setOnClickListener(view -> showMediaInfoDialog());

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before a record is loaded, so a recreated fragment then relies on
        // setAbfallId again.
        if (mAbfall != null) {
            outState.putLong("abfallId", mAbfall.getId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override public void onResume() {
        super.onResume();
        // Reloads from the database on every resume, so changes stored while the screen was hidden
        // appear when it returns.
        if (mAbfallId  > 0) {
            mAbfall = mActivity.DB.getAbfall(mAbfallId);
            refreshView(mAbfall, getView());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mActivity.findViewById(R.id.ab_maplist_toggle).setVisibility(View.VISIBLE);
    }

    /**
     * Takes effect at the next onResume; calling it after resume does not redraw by itself.
     */
    public void setAbfallId(long id) {
        mAbfallId = id;
    }

    /**
     * Rebuilds every part of the view from the record, so it can be called repeatedly (resume,
     * favorite toggle) without leftovers; the state is computed for the current moment.
     */
    private void refreshView(Abfall a, View v) {
        Abfall.State state = a.getState(new Date());
        mState.setImageResource(Abfall.getStateDrawableId(state));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mIconWidth, mIconHeight);
        // Clearing first keeps repeated refreshes from stacking duplicate icons.
        mIcons.removeAllViews();
        for (String icon : a.getIcons()) {
            // An icon "Glas" becomes "ic_icon_glas"; getIdentifier returns 0 when no such drawable
            // exists, and the unknown icon is used instead with a warning logged.
            String resourceName = "ic_icon_"+icon.toLowerCase();
            int drawableId = getResources().getIdentifier(resourceName, "drawable",
                    mActivity.getApplication().getPackageName());
            if (drawableId == 0) {
                drawableId = R.drawable.ic_icon_unknown;
                Log.w(TAG, "Missing drawable "+resourceName);
            }
            ImageView iv = new ImageView(mActivity);
            iv.setImageResource(drawableId);
            iv.setPadding(0, 0,
                    (int) getResources().getDimension(R.dimen.info_window_image_on_map_right_padding), 0);
            mIcons.addView(iv, params);
        }
        mIcons.invalidate();

        setText(v, R.id.name, a.getAppellation());

        setText(v, R.id.areas, Util.buildList(a.getAreas()));
        setText(v, R.id.address, a.getAddress());

        setText(v, R.id.phone, a.getPhone());
        // The number is stored on the button and read back by mCallNumberClickListener, so the
        // listener always uses the number of the last refresh.
        mCallBtn.setTag(a.getPhone());
        mCallBtn.setVisibility(TextUtils.isEmpty(a.getPhone()) ? View.GONE : View.VISIBLE);

        setText(v, R.id.fax, a.getFax());

        setText(v, R.id.email, a.getEmail());

        setText(v, R.id.web, a.getWebSite());

        TextView vacations = v.findViewById(R.id.vacations);
        // Returns "" when no vacation is current or upcoming, which hides the view.
        String vacationText = buildVacationsText(a.getVacations());
        vacations.setVisibility(TextUtils.isEmpty(vacationText) ? View.GONE : View.VISIBLE);
        vacations.setText(vacationText);


        v.findViewById(R.id.office_hours_container).setVisibility(a.hasOpeningHours() ? View.VISIBLE : View.GONE);
        if (a.hasOpeningHours()) {
            // The hours array is read at indices 1 to 7, Sunday to Saturday, the same numbering as
            // Calendar.SUNDAY to Calendar.SATURDAY; index 0 is not used here.
            setText(v, R.id.sunday, Util.formatOpeningHours(a.getOpeningHours()[1]));
            setText(v, R.id.monday, Util.formatOpeningHours(a.getOpeningHours()[2]));
            setText(v, R.id.tuesday, Util.formatOpeningHours(a.getOpeningHours()[3]));
            setText(v, R.id.wednesday, Util.formatOpeningHours(a.getOpeningHours()[4]));
            setText(v, R.id.thursday, Util.formatOpeningHours(a.getOpeningHours()[5]));
            setText(v, R.id.friday, Util.formatOpeningHours(a.getOpeningHours()[6]));
            setText(v, R.id.saturday, Util.formatOpeningHours(a.getOpeningHours()[7]));
        }

        // getOpeningHoursAddition is called with isEmpty directly, so it must not return null.
        v.findViewById(R.id.opening_hours_addition).setVisibility(
                !a.getOpeningHoursAddition().isEmpty() ? View.VISIBLE : View.GONE);
        if (!a.getOpeningHoursAddition().isEmpty()) {
            setText(v, R.id.opening_hours_addition, a.getOpeningHoursAddition());
        }

        // This message is shown only when there are neither regular hours nor an addition text.
        v.findViewById(R.id.no_opening_hours_message).setVisibility(
                !a.hasOpeningHours() && a.getOpeningHoursAddition().isEmpty() ? View.VISIBLE : View.GONE);

        setText(v, R.id.additional_lines, a.getAdditionalLines());
        v.findViewById(R.id.additional_lines_container).setVisibility(
                TextUtils.isEmpty(a.getAdditionalLines()) ? View.GONE : View.VISIBLE);

        // Reads mAbfall rather than the parameter; every caller in this class passes mAbfall, so
        // both are the same record.
        setText(mToggleFavoriteButton, R.id.bt_toggle_favorite_label,
                mAbfall.isFavorite() ? "Von Merkliste entfernen" : "Merken");
        setDrawable(mToggleFavoriteButton, R.id.bt_toggle_favorite_icon,
                mAbfall.isFavorite() ? R.drawable.ic_trash_white : R.drawable.ic_pin_white);

        List<MediaElement> mediaElements = a.getMediaElements();
        // An empty media list hides the whole gallery, pager and indicator included.
        mGallery.setVisibility(mediaElements.size() == 0 ? View.GONE : View.VISIBLE);
        mMediaAdapter.setElements(mediaElements);
    }

    private void setText(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    private void setDrawable(View root, int id, int drawableId) {
        ((ImageView) root.findViewById(id))
                .setImageResource(drawableId);
    }

    /**
     * Builds one German "Geschlossen" line per vacation that has not ended before today. A null
     * array gives "". Example: begin null, end next Friday gives "Geschlossen bis" plus the
     * formatted Friday; begin and end both set gives a "von ... bis ..." line.
     */
    private String buildVacationsText(Vacation[] vacations) {
        if (vacations == null) return "";
        List<String> lines = new ArrayList<>();
        // Comparing against the start of today keeps a vacation that ends today in the list.
        Date today = Util.beginOfDay(new Date());
        for (Vacation v : vacations) {
            // Skip vacations in the past
            if (v.getEndDate() != null && v.getEndDate().before(today)) {
                continue;
            }
            // Skip "empty" vacations
            if (v.getBeginDate() == null && v.getEndDate() == null) {
                continue;
            }
            if (v.getBeginDate() == null && v.getEndDate() != null) {
                lines.add("Geschlossen bis "+Util.formatDay(mActivity, v.getEndDate()));
            } else if (v.getBeginDate() != null && v.getEndDate() != null) {
                lines.add("Geschlossen von "+Util.formatDay(mActivity, v.getBeginDate())+" bis "+Util.formatDay(mActivity, v.getEndDate()));
            } else if (v.getBeginDate() != null && v.getEndDate() == null) {
                lines.add("Geschlossen ab "+Util.formatDay(mActivity, v.getBeginDate()));
            }
        }
        // An empty list joins to "", which refreshView uses to hide the view.
        return TextUtils.join("\n", lines);
    }

    private void showMediaInfoDialog() {
        MediaElement element = mMediaAdapter.getElement(mPager.getCurrentItem());
        View mediaInfoView = getActivity().getLayoutInflater().inflate(R.layout.dialog_mediainfo, null);
        setText(mediaInfoView, R.id.title, element.getTitle());
        setText(mediaInfoView, R.id.copyright, element.getCopyright());
        Util.applyCustomFont(App.sSourceSansProSemiBold, mediaInfoView, R.id.title);
        Util.applyCustomFont(App.sSourceSansProRegular, mediaInfoView, R.id.copyright);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(mediaInfoView)
                .setPositiveButton("Schließen", null)
                .create();
        dlg.show();
    }

    /**
     * Flips the favorite flag, saves the record, then redraws so the button label and icon match
     * the stored state.
     */
    private final View.OnClickListener mToggleFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mAbfall.setFavorite(!mAbfall.isFavorite());
            mActivity.DB.insertOrUpdateAbfall(mAbfall);
            refreshView(mAbfall, getView());
        }

    };

    /**
     * Any exception from Util.addContact is logged and reported with a toast instead of
     * propagating out of the click.
     */
    private final View.OnClickListener mAddContactClickListener = new View.OnClickListener() {

        @Override public void onClick(View v) {
            try {
                Util.addContact(mActivity,
                        mAbfall.getAppellation(),
                        mAbfall.getPhone(),
                        mAbfall.getEmail(),
                        mAbfall.getAddress());
            } catch (Exception e) {
                Log.e(TAG, "Adding contact failed", e);
                Toast.makeText(mActivity, "Übernahme fehlgeschlagen", Toast.LENGTH_LONG).show();
            }
        }

    };

    /**
     * Reads the last known location only if fine location permission is granted; without it, or
     * without a position on the record, a toast is shown instead.
     */
    private final View.OnClickListener mNavigateClickListener = new View.OnClickListener() {

        @Override public void onClick(View v) {
            Location location = null;
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                location = App.getLastKnownLocation();
            }
            LatLng destination = mAbfall.getPosition();
            if (location != null && destination != null) {
                // Locale.ENGLISH forces a dot as decimal separator, so 48.2 is not written as 48,2
                // under a German default locale, which would break the coordinate pairs.
                String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                        location.getLatitude(), location.getLongitude(),
                        destination.latitude, destination.longitude);

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));

                startActivity(intent);
            } else {
                Toast.makeText(mActivity, "Position nicht bekannt, Routing nicht möglich.", Toast.LENGTH_LONG).show();
            }
        }

    };

    private final View.OnClickListener mCallNumberClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // The tag was set in refreshView and may be null or empty, but the button is hidden in
            // that case.
            String num = (String) v.getTag();
            mActivity.callPhoneNumber(num);
        }
    };

}
