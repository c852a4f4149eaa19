/*
 * Robolectric tests for the search form, the result list and the detail and favourite screens.
 * They also cover how opening hours and vacations give an entry's state and drive the open-at
 * filter. pickKeyword, search and at are static so other test classes can drive a search or build
 * a time the same way. Data comes from the database the splash imports, with entries 101 to 104.
 * 103 is Gratkorn and 104 has no opening hours.
 */
package at.ralnelio.abfallguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.model.DBUtil;
import at.ralnelio.abfallguide.search.AbfallDetailFragment;
import at.ralnelio.abfallguide.search.SearchResultFragment;
import at.ralnelio.abfallguide.support.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    /** Picks a keyword suggestion as AutoCompleteTextView does: text first, then the item listener. */
    static void pickKeyword(MainActivity main, String keyword) {
        AutoCompleteTextView keywords = main.findViewById(R.id.keywords);
        // The listener gets a bare TextView holding the keyword as its row, with a null parent and
        // zero position and id. Here only that row and the field's text carry the keyword.
        TextView row = new TextView(main);
        row.setText(keyword);
        keywords.setText(keyword);
        keywords.getOnItemClickListener().onItemClick(null, row, 0, 0);
    }

    static ListView search(MainActivity main) throws Exception {
        // populateItems makes Robolectric create the rows, so getChildAt works on the returned
        // list. Header and footer views count among its children and adapter items.
        main.findViewById(R.id.bt_search).performClick();
        idle(100);
        ListView list = main.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aKeywordSearchListsTheCategoryWithHeaderFooterAndLegend() throws Exception {
        MainActivity main = startApp();
        assertActionBarFits(main);
        // Picking a keyword also fills the category that matches it.
        pickKeyword(main, "Zeitung");
        assertEquals("Altpapier", text(main, R.id.category));

        ListView list = search(main);
        assertTrue(main.getActiveFragment() instanceof SearchResultFragment);
        assertActionBarFits(main);
        TextView header = main.findViewById(R.id.category_description);
        assertTrue(header.getText().toString().startsWith("Papiercontainer"));
        assertEquals(0xFFD11414, header.getCurrentTextColor());
        assertEquals(main.getString(R.string.category_paper_add),
                text(main, R.id.category_waste_add_description));
        // Three hits once the category header and the footer are taken off the adapter count.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // Sorted by name: Altstoffsammelzentrum Graz, Papiercontainer Bahnhof Leibnitz, Recyclinghof Gratkorn
        View first = list.getChildAt(1);
        assertEquals("Altstoffsammelzentrum Graz", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("Sturzgasse 8, 8020 Graz", ((TextView) first.findViewById(R.id.address)).getText().toString());
        // The first row shows its image, two icons and a translucent colour background.
        assertEquals(0x26E6D200, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(2, ((android.view.ViewGroup) first.findViewById(R.id.icon_container)).getChildCount());
        assertEquals(View.VISIBLE, first.findViewById(R.id.image).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.image_overlay).getVisibility());
        View leibnitz = list.getChildAt(2);
        // The Leibnitz entry has no opening hours, so it shows the unknown state and no image.
        assertEquals(R.drawable.ic_state_unknown, shadowOf(((android.widget.ImageView) leibnitz.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, leibnitz.findViewById(R.id.image).getVisibility());

        // The state legend shows on the first results only
        AlertDialog legend = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(legend.findViewById(R.id.state_will_open));
        legend.dismiss();

        // The icon legend lists the row's icons
        first.findViewById(R.id.icon_container).performClick();
        idle(100);
        // The icon dialog is a DialogFragment found by its "icon_info" tag. It lists one entry per
        // icon in the row, two here.
        android.app.Dialog icons = ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("icon_info")).getDialog();
        assertEquals(2, ((ListView) icons.findViewById(R.id.listview)).getAdapter().getCount());
        icons.dismiss();

        // Position 1 is the first hit, because position 0 is the header.
        shadowOf(list).performItemClick(1);
        idle(100);
        assertTrue(main.getActiveFragment() instanceof AbfallDetailFragment);
        assertEquals("Altstoffsammelzentrum Graz", text(main, R.id.name));
        // The details cover the list underneath, and the action bar still fits
        assertEquals(PixelFormat.OPAQUE, main.getActiveFragment().getView().getBackground().getOpacity());
        assertActionBarFits(main);

        // A later search with hits shows no legend
        main.findViewById(R.id.ab_search).performClick();
        idle(100);
        // Returning to the form clears the keyword's category from the filter.
        assertNull(main.filter.category);
        // Resetting first means the null check below sees only dialogs made by this search.
        ShadowAlertDialog.reset();
        // Five hits with no category and no header.
        assertEquals(5, search(main).getAdapter().getCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.findViewById(R.id.ab_search).performClick();
        idle(100);
        ((TextView) main.findViewById(R.id.district)).performClick();
        // District item 2 with category item 5 (Problemstoffe) gives no hits, so the no-hits info
        // shows.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        main.findViewById(R.id.category).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 0);
        assertEquals("Problemstoffe", main.filter.category);
        assertEquals(0, search(main).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_hits_info).getVisibility());
        // With no hits and no known location the map opens and keeps its camera
        main.findViewById(R.id.ab_maplist_toggle).performClick();
        idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_container).getVisibility());

        // A saved category that the category table no longer holds searches with no header
        main.findViewById(R.id.ab_search).performClick();
        idle(100);
        // The category is set directly on the filter, so no picker checks it against the category
        // table.
        main.filter.category = "Sperrmüll";
        assertEquals(0, search(main).getHeaderViewsCount());
    }

    @Test
    public void anotherOpeningTimeIsPickedAsDateThenTime() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.office_hours).performClick();
        // Item 3 of the office hours list asks for another time. This opens the date picker first
        // and the time picker after it.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 0);
        idle(100);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog)
                ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("datepicker")).getDialog();
        date.updateDate(2026, Calendar.DECEMBER, 29);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The time picker outlives a rotation and still reports to the form
        mainController.recreate();
        main = mainController.get();
        idle(100);
        android.app.TimePickerDialog time = (android.app.TimePickerDialog)
                ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("timepicker")).getDialog();
        time.updateTime(15, 0);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(DBUtil.SearchFilter.OFFICE_HOURS_OTHER, main.filter.openAtType);
        // Times are compared in whole minutes (divided by 60000), so seconds and milliseconds from
        // the picker don't matter.
        assertEquals(at(2026, Calendar.DECEMBER, 29, 15, 0).getTime() / 60000, main.filter.openAt.getTime() / 60000);
        assertEquals(Util.formatDateTime(main, main.filter.openAt), text(main, R.id.office_hours));
        // Gratkorn is closed for its vacation then
        assertEquals(2, search(main).getAdapter().getCount());
    }

    @Test
    public void freeTextThatIsNoKeywordIsRefused() throws Exception {
        MainActivity main = startApp();
        ((TextView) main.findViewById(R.id.keywords)).setText("Sperrmüll");
        main.findViewById(R.id.bt_search).performClick();

        // Text that was not picked from the suggestions gives an error dialog and clears the
        // field. No search runs, so there is no result cursor.
        assertEquals("Ungültiger Suchbegriff", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", text(main, R.id.keywords));
        assertNull(main.searchResultCursor);
    }

    @Test
    public void detailsShowTheEntryAndKeepTheFavorite() throws Exception {
        MainActivity main = startApp();
        // The Picasso thread count is taken before the details load, so later images can be
        // checked against it.
        long loaders = picassoDispatchers();
        main.showDetails(101);
        idle(100);

        // Entry 101's areas are joined with commas. Each weekday's ranges are joined with ", ",
        // and a day without hours reads "geschlossen".
        assertEquals("Altglas, Altpapier, Metallverpackungen, Problemstoffe", text(main, R.id.areas));
        assertEquals("07:00 - 12:00, 13:00 - 18:00", text(main, R.id.monday));
        assertEquals("08:00 - 12:00", text(main, R.id.saturday));
        assertEquals("geschlossen", text(main, R.id.sunday));
        assertEquals("An Feiertagen geschlossen.", text(main, R.id.opening_hours_addition));
        assertEquals(View.GONE, main.findViewById(R.id.no_opening_hours_message).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.additional_lines_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gallery).getVisibility());

        main.findViewById(R.id.bt_call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals("tel:+43316000301", dial.getDataString());

        TextView label = main.findViewById(R.id.bt_toggle_favorite_label);
        assertEquals("Merken", label.getText().toString());
        // The toggle writes the favourite flag to the database straight away and switches the
        // label.
        main.findViewById(R.id.bt_toggle_favorite).performClick();
        assertEquals("Von Merkliste entfernen", label.getText().toString());
        DBUtil db = new DBUtil();
        assertTrue(db.getAbfall(101).isFavorite());
        assertEquals(2, db.getImages(db.getAbfall(101)).size() + db.getVideos(db.getAbfall(101)).size());

        main.findViewById(R.id.bt_add_contact).performClick();
        assertEquals("Altstoffsammelzentrum Graz", shadowOf(main).getNextStartedActivity().getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
        main.findViewById(R.id.bt_navigate).performClick();
        // No location is known in this test, so navigation only shows a toast.
        assertEquals("Position nicht bekannt, Routing nicht möglich.", ShadowToast.getTextOfLatestToast());

        // The first image has a title and copyright, so its info button shows at once
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_mediainfo).getVisibility());
        // Pages are added at index 0, so the first page (the image) is the last child; its image
        // is loaded from the stand-in server's stubs/media/asz.jpg, 64 x 48
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.pager);
        // The child index counts back from the end because pages are added at index 0.
        ImageView first = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.image);
        // Picasso loads on its own threads, so the test idles until the drawable arrives or 10
        // seconds of wall-clock time (10_000_000_000 ns) pass.
        for (long end = System.nanoTime() + 10_000_000_000L; first.getDrawable() == null && System.nanoTime() < end; ) {
            idle(100);
        }
        // The height of 48 shows the bitmap came from the server's 64 x 48 image.
        assertEquals(48, ((BitmapDrawable) first.getDrawable()).getBitmap().getHeight());
        // Both pages' previews share one image loader
        assertTrue(picassoDispatchers() - loaders <= 1);
        // The gallery's second page is the video, which plays in VideoActivity
        pager.setCurrentItem(1);
        idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_mediainfo).getVisibility());
        main.findViewById(R.id.bt_mediainfo).performClick();
        assertEquals("Stadt Graz", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.copyright)).getText().toString());
        // Each page's image click starts an activity. The recorded intents are then drained in
        // order until none is left.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).findViewById(R.id.image).performClick();
        }
        List<String> urls = new ArrayList<>();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // The video carries its address in a "Url" extra and the image in the intent data. The
            // order of pages is not fixed, so only membership is checked.
            urls.add(i.hasExtra("Url") ? i.getStringExtra("Url") : i.getDataString());
        }
        assertTrue(urls.toString(), urls.contains("https://guideadmin.example/media/asz.mp4"));
        assertTrue(urls.toString(), urls.contains("https://guideadmin.example/media/asz.jpg"));
    }

    @Test
    public void favoritesOpenAndAreRemovedByLongPress() throws Exception {
        MainActivity main = startApp();
        DBUtil db = new DBUtil();
        // The flag is set on the loaded row and written back, the same way the detail toggle
        // changes it.
        for (long id : new long[]{103, 101}) {
            Abfall a = db.getAbfall(id);
            a.setFavorite(true);
            db.insertOrUpdateAbfall(a);
        }
        main.findViewById(R.id.ab_favorites).performClick();
        idle(100);
        ListView list = main.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        // by last name: Gratkorn before Sammelzentrum
        assertEquals("Recyclinghof Gratkorn", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // The long-click listener is called directly with row 0. The first popup item removes the
        // favourite, and the adapter drops the row at once.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertFalse(db.getAbfall(103).isFavorite());
        assertEquals(1, list.getAdapter().getCount());

        // After removal the remaining row 0 is the Graz entry.
        shadowOf(list).performItemClick(0);
        idle(100);
        assertEquals("Altstoffsammelzentrum Graz", text(main, R.id.name));
    }

    @Test
    public void openingStateAndOpenAtFilterFollowHoursAndVacations() throws Exception {
        runSplash();
        DBUtil db = new DBUtil();
        Abfall gratkorn = db.getAbfall(103);
        // Tuesdays 14:00 to 18:00, closed from 2026-12-24 to 2027-01-06
        assertEquals(Abfall.State.OPEN, gratkorn.getState(at(2026, Calendar.DECEMBER, 22, 14, 0)));
        // The end time is exclusive: at 18:00 the entry is closed.
        assertEquals(Abfall.State.CLOSED, gratkorn.getState(at(2026, Calendar.DECEMBER, 22, 18, 0)));
        // WILL_OPEN covers the hour before opening. At 13:00 it applies, and one minute earlier
        // the entry is still CLOSED.
        assertEquals(Abfall.State.WILL_OPEN, gratkorn.getState(at(2026, Calendar.DECEMBER, 22, 13, 0)));
        assertEquals(Abfall.State.CLOSED, gratkorn.getState(at(2026, Calendar.DECEMBER, 22, 12, 59)));
        // A week later, inside the vacation, the same Tuesday hours give CLOSED.
        assertEquals(Abfall.State.CLOSED, gratkorn.getState(at(2026, Calendar.DECEMBER, 29, 15, 0)));
        // An entry without opening hours has state UNKNOWN whatever the time.
        assertEquals(Abfall.State.UNKNOWN, db.getAbfall(104).getState(new Date()));

        // The database filter follows the same rules. Gratkorn is among the entries open in the
        // first week and dropped in the vacation week.
        assertEquals(List.of(101L, 102L, 103L), openAt(db, at(2026, Calendar.DECEMBER, 22, 15, 0)));
        assertEquals(List.of(101L, 102L), openAt(db, at(2026, Calendar.DECEMBER, 29, 15, 0)));
    }

    /**
     * Runs findAbfall with only openAt set and orders by "_id", so the ids come back in a fixed
     * order. The cursor is closed before returning.
     */
    private static List<Long> openAt(DBUtil db, Date date) {
        DBUtil.SearchFilter filter = new DBUtil.SearchFilter();
        filter.openAt = date;
        List<Long> ids = new ArrayList<>();
        Cursor c = db.findAbfall(filter, "_id");
        while (c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
        }
        c.close();
        return ids;
    }

    /**
     * Counts live threads named "Picasso-Dispatcher". Each Picasso instance starts one, so a rise
     * of more than one means more than one loader was built.
     */
    private static long picassoDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /**
     * clear() zeroes seconds and milliseconds and every other field, so the result is exact to the
     * minute in the default time zone. Months use Calendar's zero-based constants.
     */
    static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTime();
    }
}
