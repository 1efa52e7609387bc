/*
 * Tests MainActivity the way a user drives it. Each test launches through AppLauncher, picks
 * drawer items, clicks views, presses back or feeds permission results, then drains the main
 * looper before checking. assertScreen is the shared check: it waits for loading to end, then
 * compares the fragment in R.id.frame, its sorted arguments, the title, the up and drawer
 * indicators and the checked drawer item against CLASSES and ARGS. Both tables are indexed by
 * section number. Database facts are read straight from the Idioms table.
 */
package com.ixtebex.englishidioms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TreeSet;

import app.idioms.HomeFragment;
import app.idioms.IdiomCategoriesFragment;
import app.idioms.IdiomListFragment;
import app.idioms.PhrasalVerbsFragment;
import app.idioms.ProverbsFragment;
import app.idioms.SlangFragment;
import app.idioms2.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sections 1 and 3 share a fragment class, as do 2 and 7; only their entries in ARGS tell them
     * apart.
     */
    private static final Class<?>[] CLASSES = {HomeFragment.class, IdiomCategoriesFragment.class,
            IdiomListFragment.class, IdiomCategoriesFragment.class, PhrasalVerbsFragment.class, ProverbsFragment.class,
            SlangFragment.class, IdiomListFragment.class};
    /**
     * Each entry is the arguments as assertScreen renders them: keys sorted, key=value pairs
     * joined by spaces, and an empty string for none. Section 7, for example, expects bookmarks=1
     * category_id=99999.
     */
    private static final String[] ARGS = {"", "list_type=0", "bookmarks=0 category_id=99990", "list_type=1", "",
            "bookmarks=0 category_id=99999", "bookmarks=0 category_id=99999", "bookmarks=1 category_id=99999"};

    private static Fragment shown(MainActivity a) throws InterruptedException {
        View loading = a.findViewById(R.id.loading);
        // Polls at most 500 times with 10 ms sleeps (about five seconds) until the loading view is
        // gone or absent. The sleep lets work on other threads finish, and idle then runs what
        // that work posted to the main thread. When the limit runs out the loop just ends, and the
        // checks that follow fail.
        for (int i = 0; i < 500 && loading != null && loading.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            AppLauncher.idle();
        }
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Section s (MainActivity's numbering) is shown, and drawer item checkedItem is checked. */
    private static void assertScreen(MainActivity a, int s, int checkedItem) throws InterruptedException {
        Fragment f = shown(a);
        assertEquals(CLASSES[s], f.getClass());
        String args = "";
        Bundle b = f.getArguments();
        // The TreeSet fixes the key order, so a bundle with category_id=99999 and bookmarks=0
        // renders as bookmarks=0 category_id=99999 once the trailing space is trimmed. A null
        // bundle renders as an empty string.
        for (String k : b == null ? new TreeSet<String>() : new TreeSet<>(b.keySet())) args += k + "=" + b.get(k) + " ";
        assertEquals(ARGS[s], args.trim());
        assertEquals(a.getResources().getStringArray(R.array.nav_item_activity_titles)[s], a.getSupportActionBar().getTitle());
        // Only home (section 0) lacks the up indicator and shows the drawer arrow instead.
        assertEquals(s != 0, (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(s == 0, ((Toolbar) a.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable);
        // checkedItem is separate from s because screens opened from home panels or the bookmarks
        // button leave drawer item 0 checked.
        assertTrue(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().getItem(checkedItem).isChecked());
    }

    private static boolean drawerOpen(DrawerLayout drawer) {
        // The close animation only advances when the drawer is drawn: let it run out, then draw once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        AppLauncher.idle();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    private static String idiomColumn(String column, String idiom) {
        try (Cursor c = AppUtils.database.getReadableDatabase()
                .rawQuery("SELECT IFNULL(" + column + ",'0') FROM Idioms WHERE Idiom = ?", new String[]{idiom})) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnHomeWithRandomIdiomFromDatabase() throws Exception {
        MainActivity a = AppLauncher.launch();
        assertScreen(a, 0, 0);
        // Ties both text views to one row: the detail must be exactly the Define column of the
        // idiom shown.
        assertEquals(idiomColumn("Define", text(a, R.id.txtRandomIdiom)), text(a, R.id.txtRandomIdiomDetail));
    }

    @Test
    public void drawerOpensEachSection() throws Exception {
        MainActivity a = AppLauncher.launch();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Home comes last so that it, too, is reached from another section; drawer item s must be
        // the one left checked.
        for (int s : new int[]{1, 2, 3, 4, 5, 6, 7, 0}) {
            AppLauncher.openSection(a, menu.getItem(s).getItemId());
            assertScreen(a, s, s);
        }
    }

    @Test
    public void pickingShownSectionOnlyClosesDrawer() throws Exception {
        MainActivity a = AppLauncher.launch();
        AppLauncher.openSection(a, R.id.nav_slang);
        Fragment slang = shown(a);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is already open when the same item is picked
        // again.
        drawer.openDrawer(GravityCompat.START, false);
        AppLauncher.openSection(a, R.id.nav_slang);
        // The same fragment instance shows that picking the current section did not replace it.
        assertSame(slang, shown(a));
        assertFalse(drawerOpen(drawer));
    }

    @Test
    public void storeLinksStartViewIntentsAndKeepSection() throws Exception {
        MainActivity a = AppLauncher.launch();
        AppLauncher.openSection(a, R.id.nav_proverbs);
        Fragment proverbs = shown(a);
        int[] items = {R.id.nav_more_apps, R.id.nav_rate_us};
        String[] uris = {"market://search?q=pub:Example Studio", "market://details?id=com.ixtebex.englishidioms"};
        for (int i = 0; i < items.length; i++) {
            AppLauncher.openSection(a, items[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own pick started.
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
        }
        // Neither store link replaced the proverbs fragment or changed its title and checked item.
        assertSame(proverbs, shown(a));
        assertScreen(a, 5, 5);
    }

    @Test
    public void backClosesDrawerThenGoesHomeThenAsksBeforeExit() throws Exception {
        MainActivity a = AppLauncher.launch();
        AppLauncher.openSection(a, R.id.nav_quizzes);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back only closes the open drawer and leaves the quizzes section (3) shown.
        a.onBackPressed();
        AppLauncher.idle();
        assertFalse(drawerOpen(drawer));
        assertScreen(a, 3, 3);

        // From any section other than home, back returns home instead of exiting.
        a.onBackPressed();
        AppLauncher.idle();
        assertScreen(a, 0, 0);

        // On home, back only shows the toast and keeps the activity running.
        a.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // After 2000 ms of looper time the earlier press no longer counts, so the next press shows
        // the toast again (count 2). The press right after that finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        a.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeBookmarkButtonTogglesFavorite() throws Exception {
        MainActivity a = AppLauncher.launch();
        String idiom = text(a, R.id.txtRandomIdiom);
        View button = a.findViewById(R.id.btn_bookmark_random);
        // Pass 0 checks the start, pass 1 follows one click and pass 2 a second click. The
        // favorite value goes 0, 1, 0 and the background follows it, which relies on the random
        // idiom starting unbookmarked.
        for (int i = 0; i < 3; i++) {
            if (i > 0) button.performClick();
            assertEquals(i == 1 ? "1" : "0", idiomColumn("favorite", idiom));
            assertEquals(i == 1 ? R.drawable.favorite : R.drawable.infavorite,
                    shadowOf(button.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void homePanelsOpenScreensOnBackStack() throws Exception {
        MainActivity a = AppLauncher.launch();
        // One view per panel (sections 1 to 6), covering the panel, its child, its icon and its title.
        int[] views = {R.id.relLeftPanel1, R.id.relRightPanelChild1, R.id.btnLeftIcon2, R.id.txtRightTitle2,
                R.id.relLeftPanelChild4, R.id.relRightPanel4};
        // Panel p opens section p + 1 on the back stack without the drawer, so item 0 stays
        // checked. Back pops that entry and returns home with an empty stack.
        for (int p = 0; p < views.length; p++) {
            a.findViewById(views[p]).performClick();
            AppLauncher.idle();
            assertScreen(a, p + 1, 0);
            assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
            a.onBackPressed();
            AppLauncher.idle();
            assertScreen(a, 0, 0);
            assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void bookmarksMenuItemOpensBookmarkList() throws Exception {
        MainActivity a = AppLauncher.launch();
        // The bookmark list is section 7, which differs from section 2 only by bookmarks=1. It is
        // pushed on the back stack and leaves drawer item 0 checked.
        a.findViewById(R.id.action_bookmarks).performClick();
        AppLauncher.idle();
        assertScreen(a, 7, 0);
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void requestsStoragePermissionAndRecordsGrant() throws Exception {
        // The static flag keeps its value from earlier tests in the same JVM, so it is cleared
        // before launch.
        AppUtils.permissionGranted = false;
        MainActivity a = AppLauncher.launch();
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(AppUtils.permissionGranted);
        // A denial leaves the flag false; only a grant for the same request code sets it.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(AppUtils.permissionGranted);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppUtils.permissionGranted);
    }

    @Test
    public void grantedPermissionIsRecordedWithoutRequest() throws Exception {
        AppUtils.permissionGranted = false;
        // The permission is granted before launch, so the activity records the grant without ever
        // requesting it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = AppLauncher.launch();
        assertTrue(AppUtils.permissionGranted);
        assertNull(shadowOf(a).getLastRequestedPermission());
    }
}
