/*
 * Robolectric tests for the idiom list screens, driven through the navigation drawer with
 * AppLauncher. Each test opens a section and waits with shown until loading ends, also checking
 * the ad container. It then reads rows by calling the adapter's getView directly through row and
 * titles. Queries go into the toolbar SearchView and row buttons are clicked. Results are checked
 * against the visible list, the toolbar title, AppUtils.database and the Idioms table.
 * checkSimpleList holds the shared checks for the proverb and slang screens.
 */
package app.idioms;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.ixtebex.englishidioms.AppLauncher;
import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.idioms2.AppUtils;
import model.Idiom;

@RunWith(RobolectricTestRunner.class)
public class IdiomListsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh activity for every test, so fragments and menu state do not carry over between
        // tests.
        activity = AppLauncher.launch();
    }

    @Test
    public void categoriesFilterByNameAndOpenTheTappedCategory() throws Exception {
        AppLauncher.openSection(activity, R.id.nav_categories);
        ListView list = shown(true);
        assertEquals("Idiom Categories", activity.getSupportActionBar().getTitle());
        assertEquals(asList("Animals", "Body", "Food", "Money", "Weather"), titles(list));
        // "OO" matches only Food, which shows that the search ignores case.
        search("OO");
        assertEquals(asList("Food"), titles(list));
        // A single space counts as blank and restores all five categories.
        search(" ");
        assertEquals(5, list.getCount());
        // "o" matches Body, Food and Money but not Animals or Weather.
        search("o");
        assertEquals(asList("Body", "Food", "Money"), titles(list));

        // Clicks position 1 of the filtered list, which is Food, and expects that category to open
        // under its own title.
        list.performItemClick(row(list, 1), 1, 1);
        AppLauncher.idle();
        list = shown(true);
        assertEquals("Food", activity.getSupportActionBar().getTitle());
        assertEquals(asList("spill the beans", "piece of cake", "bring home the bacon",
                "cry over spilt milk", "a hot potato"), titles(list));
    }

    @Test
    public void allIdiomsLoadOnWorkerThenShowSortedRowsAndFilterByTitle() throws Exception {
        List<Runnable> jobs = new ArrayList<>();
        // AsyncTask jobs are captured instead of run, so the screen can be checked while loading
        // is still pending.
        ShadowPausedAsyncTask.overrideExecutor(jobs::add);
        AppLauncher.openSection(activity, R.id.nav_all_idioms);
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        ListView list = root.findViewById(R.id.lstList);
        assertEquals(View.VISIBLE, root.findViewById(R.id.loading).getVisibility());
        assertNull(list.getAdapter());
        // The first captured job runs on a real worker thread, with a five-second join limit,
        // before the list is checked.
        Thread worker = new Thread(jobs.get(0));
        worker.start();
        worker.join(5000);

        list = shown(true);
        assertEquals("All Idioms", activity.getSupportActionBar().getTitle());
        List<String> titles = titles(list);
        List<String> sorted = new ArrayList<>(titles);
        Collections.sort(sorted);
        assertEquals(25, titles.size());
        // The titles must already come out in sorted order.
        assertEquals(sorted, titles);
        View first = row(list, 0);
        assertEquals("a fish out of water", text(first, R.id.txtTitle));
        assertEquals("someone who feels uncomfortable in an unfamiliar place or situation", text(first, R.id.txtDefinition));
        assertEquals("At the fancy dinner he felt like a fish out of water.", text(first, R.id.txtExample));

        // Uppercase "BREAK" still matches the two lowercase titles.
        search("BREAK");
        assertEquals(asList("break the bank", "break the ice"), titles(list));
        // An empty query brings back all 25 rows.
        search("");
        assertEquals(25, list.getCount());
    }

    @Test
    public void bookmarkButtonTogglesFavoriteAndTheBookmarksList() throws Exception {
        AppLauncher.openSection(activity, R.id.nav_all_idioms);
        // Bookmarks the first row of All Idioms, then reads the result back from the Idioms table
        // through favorites.
        View button = row(shown(true), 0).findViewById(R.id.btn_bookmark);
        button.performClick();
        assertEquals(R.drawable.favorite, icon(button));
        assertEquals("a fish out of water", favorites());

        AppLauncher.openSection(activity, R.id.nav_bookmarks);
        // shown(false) expects no ad view in the bookmarks screen's container.
        ListView list = shown(false);
        assertEquals("Bookmarks", activity.getSupportActionBar().getTitle());
        assertEquals(asList("a fish out of water"), titles(list));
        button = row(list, 0).findViewById(R.id.btn_bookmark);
        button.performClick();
        assertEquals(R.drawable.infavorite, icon(button));
        // With no favourite rows left, group_concat returns null.
        assertNull(favorites());

        // Leaving and reopening rebuilds the bookmarks list from the database, which must now be
        // empty.
        AppLauncher.openSection(activity, R.id.nav_home);
        AppLauncher.openSection(activity, R.id.nav_bookmarks);
        assertEquals(0, shown(false).getCount());
    }

    @Test
    public void rememberMarksOneRowAndIsRestoredOnReopenAndByGoToTop() throws Exception {
        AppLauncher.openSection(activity, R.id.nav_all_idioms);
        ListView list = shown(true);
        // Remembering row 0 and then row 2 checks that only the latest row stays enabled and that
        // its id is the one stored.
        list.getChildAt(0).findViewById(R.id.btn_remember).performClick();
        list.getChildAt(2).findViewById(R.id.btn_remember).performClick();
        AppLauncher.idle();
        assertEquals("Position Remembered", ShadowToast.getTextOfLatestToast());
        assertEquals(((Idiom) list.getItemAtPosition(2)).id, AppUtils.database.getLastLesson("IDIOM_99990"));
        // Only visible children are checked; the redraw after the second tap must have cleared row
        // 0's enabled icon.
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(i == 2 ? R.drawable.rememberpos_enabled : R.drawable.rememberpos, rememberIcon(list, i));

        // Tapping the same row again must clear the stored id to -1.
        list.getChildAt(2).findViewById(R.id.btn_remember).performClick();
        AppLauncher.idle();
        assertEquals("Position Removed", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, AppUtils.database.getLastLesson("IDIOM_99990"));
        assertEquals(R.drawable.rememberpos, rememberIcon(list, 2));

        // Row 20 is remembered through a detached row view. The section is then reopened, so the
        // position must be restored from the database and scrolled to.
        row(list, 20).findViewById(R.id.btn_remember).performClick();
        AppLauncher.openSection(activity, R.id.nav_home);
        AppLauncher.openSection(activity, R.id.nav_all_idioms);
        checkGoToTop(shown(true), 20);
    }

    @Test
    public void proverbsListCategory200UnderProverbKey() throws Exception {
        // Proverbs have no example, so the example line must be hidden.
        checkSimpleList(R.id.nav_proverbs, "Proverbs", 200, "PROVERB",
                "People who start early have the best chance of success.", null);
    }

    @Test
    public void slangListCategory201UnderSlangKey() throws Exception {
        // Slang rows carry an example that must be visible.
        checkSimpleList(R.id.nav_slang, "Slang", 201, "SLANG",
                "bad-tempered because you are hungry", "Let's eat now before the kids get hangry.");
    }

    private void checkSimpleList(int navId, String title, int catId, String key, String definition,
                                 String example) throws Exception {
        AppLauncher.openSection(activity, navId);
        ListView list = shown(true);
        assertEquals(title, activity.getSupportActionBar().getTitle());
        // Each simple list holds six entries, all in the given category.
        assertEquals(6, list.getCount());
        for (int i = 0; i < 6; i++)
            assertEquals(catId, ((Idiom) list.getItemAtPosition(i)).catId);
        View first = row(list, 0);
        assertEquals(definition, text(first, R.id.txtDefinition));
        TextView exampleView = first.findViewById(R.id.txtExample);
        assertEquals(example == null ? View.GONE : View.VISIBLE, exampleView.getVisibility());
        if (example != null)
            assertEquals(example, exampleView.getText().toString());

        first.findViewById(R.id.btn_bookmark).performClick();
        assertEquals(((Idiom) list.getItemAtPosition(0)).getTitle(), favorites());
        // Remembering row 1 must store that row's id under the screen's own key.
        row(list, 1).findViewById(R.id.btn_remember).performClick();
        assertEquals(((Idiom) list.getItemAtPosition(1)).id, AppUtils.database.getLastLesson(key));

        // In bookmarks mode the same screen lists only the bookmarked entries.
        Bundle bookmarks = new Bundle();
        bookmarks.putInt("bookmarks", 1);
        // The fragment class is taken from the current screen, so the same check works for
        // proverbs and slang.
        activity.openFragment(activity.getSupportFragmentManager().findFragmentById(R.id.frame).getClass(), "", bookmarks);
        AppLauncher.idle();
        assertEquals("Bookmarks", activity.getSupportActionBar().getTitle());
        // Only the entry bookmarked above must be listed; favorites() holds that one title here.
        assertEquals(asList(favorites()), titles(shown(true)));

        AppLauncher.openSection(activity, R.id.nav_home);
        AppLauncher.openSection(activity, navId);
        checkGoToTop(list = shown(true), 1);
        // Child 0 is the first visible row, which after the scroll is remembered row 1, so it
        // shows the enabled icon.
        assertEquals(R.drawable.rememberpos_enabled, rememberIcon(list, 0));
        String wanted = ((Idiom) list.getItemAtPosition(2)).getTitle();
        // An uppercased title must still find exactly that one entry.
        search(wanted.toUpperCase());
        assertEquals(asList(wanted), titles(list));
    }

    /**
     * The first go-to-top press must reach position 0 and show the remember icon. The second must
     * return to the remembered position and show the up arrow. remembered is the expected adapter
     * position.
     */
    private void checkGoToTop(ListView list, int remembered) {
        AppLauncher.idle();
        // A selection set before the first layout is not kept (-1), so read the row scrolled to the top.
        assertEquals(remembered, list.getFirstVisiblePosition());
        MenuItem goToTop = menuItem(R.id.menu_gototop);
        shadowOf(activity).clickMenuItem(R.id.menu_gototop);
        AppLauncher.idle();
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(R.drawable.rememberpos_white, shadowOf(goToTop.getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.menu_gototop);
        AppLauncher.idle();
        assertEquals(remembered, list.getFirstVisiblePosition());
        assertEquals(R.drawable.arrowup, shadowOf(goToTop.getIcon()).getCreatedFromResId());
    }

    /** Waits until a loading label is gone and checks the screen's ad: hidden stand-in, or none. */
    private ListView shown(boolean withAd) throws InterruptedException {
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        View loading = root.findViewById(R.id.loading);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper between
        // sleeps so that background loads can post back.
        for (int i = 0; i < 500 && loading != null && loading.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            AppLauncher.idle();
        }
        LinearLayout ads = root.findViewById(R.id.adViewContainer);
        assertEquals(withAd ? 1 : 0, ads.getChildCount());
        if (withAd) {
            assertTrue(ads.getChildAt(0) instanceof AdView);
            assertEquals(View.GONE, ads.getChildAt(0).getVisibility());
        }
        return root.findViewById(R.id.lstList);
    }

    private View row(ListView list, int i) {
        // A null convertView makes getView inflate a fresh row each time, so this works for
        // positions that are not on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(text(row(list, i), R.id.txtTitle));
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View button) {
        // Robolectric records the resource each drawable was created from, so icons are compared
        // by resource id.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static int rememberIcon(ListView list, int child) {
        return icon(list.getChildAt(child).findViewById(R.id.btn_remember));
    }

    private String favorites() {
        return DatabaseUtils.stringForQuery(AppUtils.database.getReadableDatabase(),
                "SELECT group_concat(Idiom, '|') FROM Idioms WHERE favorite = 1", null);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void search(String query) {
        ((SearchView) menuItem(R.id.menu_search).getActionView()).setQuery(query, false);
    }
}
