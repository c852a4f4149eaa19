/*
 * Builds the search form that edits the search filter object held by the host MainActivity and
 * starts a search with it. Category, district and office-hours choices come from list dialogs and
 * are written to that filter at once. Keywords come from an autocomplete list whose map pairs each
 * keyword with its category. The three text fields are copied into the filter only when the search
 * button is pressed. On resume the filter is pushed back into the views, and while the fragment is
 * in front a layout listener hides the ad banner whenever the view gets shorter.
 */
package at.ralnelio.abfallguide.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import at.ralnelio.abfallguide.App;
import at.ralnelio.abfallguide.BaseFragment;
import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.SplashActivity;
import at.ralnelio.abfallguide.model.DBUtil;
import at.ralnelio.abfallguide.support.Prefs;
import at.ralnelio.abfallguide.support.Util;

import com.smartadserver.android.library.SASBannerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SearchFormFragment extends BaseFragment implements TimePickerFragment.Listener {

    /**
     * Shown as the first entry of each choice list; picking index 0 stores null in the filter
     * instead of this text.
     */
    private static final String ANY_VALUE = "Alle";
    /**
     * The position of each label is the selected index used by the office-hours dialog, and
     * applyFilterToUI also reads labels by openAtType.
     */
    private static final String OFFICE_HOURS_LABELS[] = {ANY_VALUE, "Jetzt geöffnet", "In 1 Stunde geöffnet", "Andere..."};
    private MainActivity mActivity;
    private TextView mCategoryTextView;
    private AutoCompleteTextView mKeywordsACTV;
    private TextView mOfficeHoursTextView;
    private TextView mDistrictTextView;
    private ArrayAdapter<String> mAreaAdapter;
    private ArrayAdapter<String> mDistrictAdapter;
    private ArrayAdapter<String> mOfficeHoursAdapter;

    /**
     * Keyword text mapped to its category; the keys feed the autocomplete list.
     */
    private Map<String, String> mKeywords;

    private EditText mSearchEditText;
    private EditText mZipCityEditText;
    private SASBannerView mBannerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, since its DB, filter and performSearch are used
        // throughout; any other host fails this cast.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View ll = inflater.inflate(R.layout.fragment_search_form, parent, false);

        mCategoryTextView = (TextView) ll.findViewById(R.id.category);
        mKeywordsACTV = (AutoCompleteTextView) ll.findViewById(R.id.keywords);
        mDistrictTextView = (TextView) ll.findViewById(R.id.district);
        mSearchEditText = (EditText) ll.findViewById(R.id.search);
        mZipCityEditText = (EditText) ll.findViewById(R.id.zip_or_city);
        mOfficeHoursTextView = (TextView) ll.findViewById(R.id.office_hours);
        ll.findViewById(R.id.bt_search).setOnClickListener(mSearchButtonListener);

        List<String> areas = mActivity.DB.getCategoriesFromCategoryTree();
        // Index 0 becomes "Alle", so database categories start at index 1 in the dialog.
        areas.add(0, ANY_VALUE);
        mAreaAdapter = new ArrayAdapter<>(mActivity, R.layout.item_list_select, areas);
        mCategoryTextView.setOnClickListener(mCategoryClickListener);

        mKeywords = mActivity.DB.getKeywords();
        ArrayAdapter<String> keywordsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                new ArrayList<>(mKeywords.keySet()));

        mKeywordsACTV.setAdapter(keywordsAdapter);
        mKeywordsACTV.setOnItemClickListener(mOnKeywordItemClickListener);
        mKeywordsACTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing any keyword text drops the chosen category, so a category and a keyword
                // are not both kept; a keyword picked from the list gets its category back in
                // mOnKeywordItemClickListener.
                if (s.length() > 0) {
                    mActivity.filter.category = null;
                    mCategoryTextView.setText(null);
                }
            }
        });

        List<String> officeHours = Arrays.asList(OFFICE_HOURS_LABELS);
        mOfficeHoursAdapter = new ArrayAdapter<>(mActivity, R.layout.item_list_select, officeHours);
        mOfficeHoursTextView.setOnClickListener(mOfficeHoursClickListener);

        List<String> districts = mActivity.DB.getDistricts();
        districts.add(0, ANY_VALUE);
        mDistrictAdapter = new ArrayAdapter<>(mActivity, R.layout.item_list_select, districts);
        mDistrictTextView.setOnClickListener(mDistrictClickListener);

        mBannerView = (SASBannerView) ll.findViewById(R.id.banner);
        Util.initAdBanner(mBannerView, "(home)");

        ll.findViewById(R.id.bt_retrydataimport).setOnClickListener(mRetryDataImportClickListener);

        Util.applyCustomFont(App.sRobotoSlabLight, ll, R.id.main_title, R.id.main_title2);

        return ll;
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        // The listener is added here and removed in onPause, so it only runs while the fragment is
        // resumed.
        if (v != null)
            v.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // The filter may have been changed elsewhere while the fragment was away, so the views are
        // refreshed from it on each resume.
        applyFilterToUI(mActivity.filter);

        // A last-update timestamp of 0 means no data import has finished, so the overlay with the
        // retry button covers the form.
        if (new Prefs().getLastUpdate().timestamp == 0)
            getView().findViewById(R.id.no_data_overlay).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.no_data_overlay).setVisibility(View.GONE);

    }

    @Override
    public void onPause() {
        super.onPause();
        View v = getView();
        if (v != null)
            v.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);

        // close keyboard
        Util.hideKeyboard(getActivity(), mKeywordsACTV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner that was set up in onCreateView.
        mBannerView.onDestroy();
    }

    private final View.OnClickListener mCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(mActivity)
                    .setTitle("kategorie")
                    .setAdapter(mAreaAdapter, mCategorySelectedListener)
                    .create()
                    .show();
        }
    };

    private final DialogInterface.OnClickListener mCategorySelectedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int selected) {
            String category = mAreaAdapter.getItem(selected);
            // Index 0 is the "Alle" entry added in onCreateView, so it stands for no category.
            if (selected == 0) // on "Alle"
                category = null;
            mActivity.filter.category = category;
            // Choosing a category clears the keyword in both the filter and the field, because a
            // keyword carries its own category.
            mActivity.filter.keyword = null;
            mCategoryTextView.setText(category);
            mKeywordsACTV.setText(null);
            dialog.dismiss();
        }
    };

    private final View.OnClickListener mDistrictClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(mActivity)
                    .setTitle("Bezirk")
                    .setAdapter(mDistrictAdapter, mDistrictSelectedListener)
                    .create()
                    .show();
        }
    };

    private final DialogInterface.OnClickListener mDistrictSelectedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int selected) {
            String district = mDistrictAdapter.getItem(selected);
            // As with categories, index 0 is "Alle" and means no district filter.
            if (selected == 0) // on "Alle"
                district = null;
            mActivity.filter.district = district;
            mDistrictTextView.setText(district);
            dialog.dismiss();
        }
    };

    private final View.OnClickListener mOfficeHoursClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(mActivity)
                    .setTitle("Öffnungszeiten")
                    .setAdapter(mOfficeHoursAdapter, mOfficeHoursSelectedListener)
                    .create()
                    .show();
        }
    };

    private final DialogInterface.OnClickListener mOfficeHoursSelectedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int selected) {
            // The label defaults to the entry text; only "Alle" sets it to null, leaving the field
            // empty.
            String label = OFFICE_HOURS_LABELS[selected];
            switch (selected) {
                case 0: // on "Alle"
                    mActivity.filter.openAtType = DBUtil.SearchFilter.OFFICE_HOURS_ANY;
                    mActivity.filter.openAt = null;
                    label = null;
                    break;
                case 1: // on "Jetzt geöffnet"
                    mActivity.filter.openAtType = DBUtil.SearchFilter.OFFICE_HOURS_NOW;
                    mActivity.filter.openAt = new Date();
                    break;
                case 2: // on "In 1 Stunde geöffnet"
                    Calendar c = Calendar.getInstance();
                    // Calendar.add carries over into the date, so 23:30 becomes 00:30 on the next
                    // day.
                    c.add(Calendar.HOUR_OF_DAY, 1);
                    mActivity.filter.openAtType = DBUtil.SearchFilter.OFFICE_HOURS_IN_1_HOUR;
                    mActivity.filter.openAt = c.getTime();
                    break;
                case 3: // on "Andere..."
                    // Filter fields stay unchanged here; the field shows "Andere..." until
                    // onDateTimePicked sets the chosen time.
                    showDateTimePicker();
                    break;
            }
            mOfficeHoursTextView.setText(label);

            dialog.dismiss();
        }
    };

    private void showDateTimePicker() {
        // The date picker starts at the time already in the filter, or at the current time if
        // there is none; this fragment is passed along as the listener.
        DatePickerFragment dlgDate = DatePickerFragment.newInstance(mActivity.filter.openAt != null ? mActivity.filter.openAt : new Date(), this);
        dlgDate.show(getFragmentManager(), "datepicker");
    }

    @Override
    public void onDateTimePicked(Date selected) {
        // Called with the final date and time; this stores it as a custom office-hours filter and
        // shows it formatted instead of a label.
        mActivity.filter.openAtType = DBUtil.SearchFilter.OFFICE_HOURS_OTHER;
        mActivity.filter.openAt = selected;
        mOfficeHoursTextView.setText(Util.formatDateTime(mActivity, selected));
    }

    private final View.OnClickListener mSearchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.hideKeyboard(mActivity, mKeywordsACTV);

            // A blank or whitespace-only keyword skips this check; a non-blank one is accepted
            // only if a category was set for it, which happens when it is picked from the
            // autocomplete list.
            if (!mKeywordsACTV.getText().toString().trim().isEmpty()) {
                if (mActivity.filter.category == null) {
                    // The rejected keyword is cleared before the error dialog so the form does not
                    // keep it.
                    mKeywordsACTV.setText(null);
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Ungültiger Suchbegriff")
                            .setMessage("Ungültiger Suchbegriff. Bitte wählen sie eine Kategorie oder ein neues Stichwort")
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            })
                            .show();
                    return;
                }
            }
            // Values are trimmed, so an empty field is stored as an empty string, not null.
            mActivity.filter.keyword = mKeywordsACTV.getText().toString().trim();
            mActivity.filter.zipOrCity = mZipCityEditText.getText().toString().trim();
            mActivity.filter.search = mSearchEditText.getText().toString().trim();

            // The shared filter object itself is passed, carrying the dialog choices set earlier
            // along with these text values.
            mActivity.performSearch(mActivity.filter);
        }
    };

    @Override
    public boolean isSubFragment() {
        return false;
    }

    // to sync the filter with the UI
    public void applyFilterToUI(DBUtil.SearchFilter filter) {
        // Copies every filter field into its view, so the form shows the filter as it was last
        // used.
        mZipCityEditText.setText(filter.zipOrCity);
        mKeywordsACTV.setText(filter.keyword);
        mSearchEditText.setText(filter.search);
        // A non-empty keyword sets the category from the keyword map and overrides any category
        // stored earlier; a keyword missing from the map sets it to null.
        if (filter.keyword != null && !filter.keyword.equals("")) {
            filter.category = mKeywords.get(filter.keyword);
        }
        mCategoryTextView.setText(filter.category);
        // ANY shows an empty field and OTHER shows the formatted custom time; any other type is
        // used as an index into OFFICE_HOURS_LABELS.
        if (filter.openAtType == DBUtil.SearchFilter.OFFICE_HOURS_ANY) {
            mOfficeHoursTextView.setText(null);
        } else if (filter.openAtType == DBUtil.SearchFilter.OFFICE_HOURS_OTHER) {
            mOfficeHoursTextView.setText(Util.formatDateTime(mActivity, filter.openAt));
        } else mOfficeHoursTextView.setText(OFFICE_HOURS_LABELS[filter.openAtType]);
        mDistrictTextView.setText(filter.district);
    }

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Stays 0 until the first layout with a non-zero height and then keeps that height as the
        // reference, across pause and resume, since the listener is a single field.
        private int initialHeight = 0;

        @Override
        public void onGlobalLayout() {
            View v = getView();
            if (v == null) return;
            int newHeight = v.getHeight();
            if (initialHeight == 0)
                initialHeight = newHeight;
            else {
                // With a reference of 800 px, a layout of 500 px hides the banner and a later one
                // of 800 px shows it again.
                if (newHeight < initialHeight) {
                    // view shrank -> hide banner
                    v.findViewById(R.id.ad_banner).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.ad_banner).setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private final View.OnClickListener mRetryDataImportClickListener = (View v) -> {
        // Opens the splash screen to run the data import again and finishes the current activity
        // so it is not left behind it.
        startActivity(new Intent(getActivity(), SplashActivity.class));
        getActivity().finish();
    };

    private final AdapterView.OnItemClickListener mOnKeywordItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The category comes from the keyword map using the trimmed text of the chosen row.
            String category = mKeywords.get(((TextView) view).getText().toString().trim());
            mActivity.filter.category = category;
            // Keyword and category are stored together here, which lets the search button's check
            // accept this keyword.
            mActivity.filter.keyword = ((TextView) view).getText().toString().trim();
            mCategoryTextView.setText(category);
        }
    };
}
