/*
 * Hosts one content frame and a navigation drawer, and swaps fragments into the frame when the
 * user picks a drawer entry or another screen calls openFragment. The static currentSection and
 * currentTag hold the selected section: drawer clicks set them, and showSelectedFragment reads
 * them to check the menu item, set the title and post a fragment built by createFragment. Back
 * presses first close the drawer, then send non-home sections to home; on home, a second press
 * within two seconds exits. Startup copies the bundled database into internal storage if it is
 * absent, then asks for ad consent and starts ads once they are allowed.
 */
package com.ixtebex.englishidioms;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.idioms.HomeFragment;
import app.idioms.IdiomCategoriesFragment;
import app.idioms.IdiomListFragment;
import app.idioms.PhrasalVerbsFragment;
import app.idioms.ProverbsFragment;
import app.idioms.SlangFragment;
import setup.AppSetup;
import app.idioms2.AppUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Index of the selected section, used by createFragment, the drawer menu position and
     * sectionTitles, so it must be valid for all three. Because it is static, it keeps its value
     * across activity recreation in the same process, and onCreate resets it only when there is no
     * saved state.
     */
    public static int currentSection;
    /**
     * Fragment tag of the current screen. showSelectedFragment skips rebuilding when a fragment
     * with this tag is already attached.
     */
    public static String currentTag = "home";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private View headerView;
    private String[] sectionTitles;
    private ImageView headerImage;
    /**
     * Created in onCreate on the main thread. Fragment transactions are posted through it, so they
     * run after the current callback returns.
     */
    private Handler handler;

    /**
     * Never reassigned. While true, back from a non-home section with an empty back stack returns
     * to home instead of leaving.
     */
    private boolean homeOnBack = true;

    /**
     * Set by the first back press on home and cleared two seconds later. A second press while it
     * is set passes to the default back handling.
     */
    boolean exitPending = false;
    private ConsentInformation consentInformation;
    /**
     * Makes MobileAds.initialize run at most once, since both initConsent and the consent-form
     * callback can ask for it.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);

    /**
     * FileOutputStream without append replaces any existing outFile. Both streams are closed even
     * when the copy fails.
     */
    private void copyAssetToFile(Context ctx, String assetPath, String outFile) throws IOException {
        try (InputStream is = ctx.getAssets().open(assetPath);
             OutputStream os = new FileOutputStream(outFile)) {
            copyStream(is, os);
            os.flush();
        }
    }

    /**
     * Copies in 5 KB chunks. The loop ends on any read count that is not above zero, which
     * includes the -1 end-of-stream result.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte data[] = new byte[5 * 1024];
        int count;
        while ((count = is.read(data)) > 0) {
            os.write(data, 0, count);
        }
    }

    /**
     * Replaces the drawer icon with an up arrow and routes its click to onBackPressed, so the
     * toolbar arrow acts like the system back key.
     */
    private void showBackNavigation() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * syncState redraws the drawer icon to match the drawer's open state, and the click now opens
     * the drawer from the start edge.
     */
    private void showDrawerNavigation() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Returns a new fragment for each call. Sections 1 and 3 share IdiomCategoriesFragment and
     * differ only by list_type (0 or 1). Sections 2 and 7 share IdiomListFragment with bookmarks 0
     * or 1. Any index outside 0 to 7 falls back to home.
     */
    private Fragment createFragment() {
        switch (currentSection) {
            case 0:
                return new HomeFragment();
            case 1: {
                Bundle bundle = new Bundle();
                bundle.putInt("list_type", 0);
                IdiomCategoriesFragment fragment = new IdiomCategoriesFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            case 2: {
                Bundle bundle = new Bundle();
                bundle.putInt("bookmarks", 0);
                bundle.putInt("category_id", 99990);
                IdiomListFragment fragment = new IdiomListFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            case 3: {
                Bundle bundle = new Bundle();
                bundle.putInt("list_type", 1);
                IdiomCategoriesFragment fragment = new IdiomCategoriesFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            case 4:
                return new PhrasalVerbsFragment();
            case 5: {
                Bundle bundle = new Bundle();
                bundle.putInt("bookmarks", 0);
                bundle.putInt("category_id", 99999);
                ProverbsFragment fragment = new ProverbsFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            case 6: {
                Bundle bundle = new Bundle();
                bundle.putInt("bookmarks", 0);
                bundle.putInt("category_id", 99999);
                SlangFragment fragment = new SlangFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            case 7: {
                Bundle bundle = new Bundle();
                bundle.putInt("bookmarks", 1);
                bundle.putInt("category_id", 99999);
                IdiomListFragment fragment = new IdiomListFragment();
                fragment.setArguments(bundle);
                return fragment;
            }

            default:
                return new HomeFragment();
        }
    }

    /**
     * idioms.db is copied only when it is absent, so an existing file is never overwritten. A
     * failed copy is printed and its partial file deleted, so the next start copies again, and
     * startup carries on.
     */
    private void copyDatabaseIfMissing() {
        Context myContext = getApplicationContext();
        // Makes sure a directory named by AppUtils.phrasalVerbsKey exists in the app-specific
        // external files area; mkdirs also creates any missing parents.
        File sdDir = new File(getExternalFilesDir(null), AppUtils.phrasalVerbsKey);
        if (!sdDir.exists()) {
            sdDir.mkdirs();
        }

        // The existence check and the copy both use this one internal-storage path, so they always
        // agree on the file.
        String targetPath = myContext.getFilesDir().getPath() + File.separator + "idioms.db";
        File driveFile = new File(targetPath);
        if (!driveFile.exists()) {
            try {
                copyAssetToFile(myContext, "database/idioms.db", targetPath);
            } catch (IOException ex) {
                ex.printStackTrace();
                driveFile.delete();
            }
        }
    }

    /**
     * getAndSet returns the old flag, so only the first caller sees false and initializes; every
     * later call returns at once.
     */
    private void initMobileAds() {
        if (adsInitialized.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this);
    }

    /**
     * formError is not read; only consentInformation.canRequestAds() decides.
     */
    private void initAdsIfAllowed(FormError formError) {
        if (consentInformation.canRequestAds()) {
            initMobileAds();
        }
    }

    /**
     * The library shows the form only when consent is required, and its callback then rechecks
     * canRequestAds before starting ads.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> initAdsIfAllowed(formError));
    }

    private static void onConsentError(FormError error) {
    }

    /**
     * The menu check and the title are set before the early return, so reselecting the present
     * screen still updates them. If the tagged fragment exists and openFragment has not pushed a
     * screen over it, only the drawer closes. Otherwise the back stack is cleared and a new
     * fragment replaces the frame under currentTag.
     */
    private void showSelectedFragment() {
        checkSelectedMenuItem();
        updateTitle();
        if ((getSupportFragmentManager().findFragmentByTag(currentTag) != null) && !AppUtils.fragmentOpened) {
            drawerLayout.closeDrawers();
            return;
        }
        AppUtils.fragmentOpened = false;
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so screens opened through
        // openFragment do not stay under the new section.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                Fragment fragment = createFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, currentTag);
                fragmentTransaction.commit();
            }
        };
        // The replacement is deferred until after the current click handling, while the drawer
        // starts closing right away.
        handler.post(mPendingRunnable);
        drawerLayout.closeDrawers();
        invalidateOptionsMenu();
        // Home shows the drawer icon; every other section shows an up arrow that acts as back.
        if (currentSection != 0)
            showBackNavigation();
        else
            showDrawerNavigation();
    }

    private void loadNavHeaderImage() {
        headerImage.setImageResource(R.drawable.navheader);
    }

    /**
     * getItem takes a position, so this checks the item at index currentSection in menu order. The
     * drawer menu's order has to line up with the section numbers, e.g. section 7 checks the
     * eighth item.
     */
    private void checkSelectedMenuItem() {
        navigationView.getMenu().getItem(currentSection).setChecked(true);
    }

    /**
     * Uses the same index into nav_item_activity_titles; an index past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private void updateTitle() {
        getSupportActionBar().setTitle(sectionTitles[currentSection]);
    }

    /**
     * Each section item sets currentSection and currentTag before showSelectedFragment runs. The
     * two store items start an ACTION_VIEW intent and return without changing the section. An
     * unknown id sets section 0 but keeps the previous tag.
     */
    private void setupNavigationDrawer() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.nav_home:
                        currentSection = 0;
                        currentTag = "home";
                        break;
                    case R.id.nav_all_idioms:
                        currentSection = 2;
                        currentTag = "all_idioms";
                        break;
                    case R.id.nav_quizzes:
                        currentSection = 3;
                        currentTag = "quizzes";
                        break;
                    case R.id.nav_categories:
                        currentSection = 1;
                        currentTag = "categories";
                        break;
                    case R.id.nav_bookmarks:
                        currentSection = 7;
                        currentTag = "bookmarks";
                        break;
                    case R.id.nav_phrasal_verbs:
                        currentSection = 4;
                        currentTag = "phrasal_verbs";
                        break;
                    case R.id.nav_proverbs:
                        currentSection = 5;
                        currentTag = "proverbs";
                        break;
                    case R.id.nav_slang:
                        currentSection = 6;
                        currentTag = "slang";
                        break;
                    case R.id.nav_more_apps:
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the market: scheme.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://search?q=pub:Example Studio"));
                        startActivity(intent);
                        return true;
                    case R.id.nav_rate_us:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.ixtebex.englishidioms"));
                        startActivity(browserIntent);
                        return true;
                    default:
                        currentSection = 0;
                }

                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }
                menuItem.setChecked(true);

                showSelectedFragment();

                return true;
            }
        });

        // Ties the toolbar icon to the drawer; the two string ids are the accessibility
        // descriptions for opening and closing it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        // As a registered listener, the toggle animates its icon while the drawer slides;
        // syncState then matches the icon to the drawer's current state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * The consent info update runs asynchronously and loads the form on success. canRequestAds is
     * also checked right away, which reflects consent stored from an earlier session, so returning
     * users get ads started without waiting; adsInitialized keeps the two paths from initializing
     * twice.
     */
    private void initConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params, () -> loadConsentForm(), formError -> onConsentError(formError));
        if (consentInformation.canRequestAds()) {
            initMobileAds();
        }
    }

    /**
     * Builds cls through its no-argument constructor, so it must be a Fragment with an accessible
     * no-arg constructor. Otherwise the exception is caught and neither the screen nor the state
     * changes. Unlike showSelectedFragment, the transaction is added to the back stack under tag,
     * so back returns to the previous screen.
     */
    public void openFragment(Class cls, String tag, Bundle bundle) {
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                try {
                    Fragment fragment = (Fragment) cls.newInstance();
                    if (bundle != null) {
                        fragment.setArguments(bundle);
                    }
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    fragmentTransaction.addToBackStack(tag);
                    fragmentTransaction.replace(R.id.frame, fragment, tag);
                    fragmentTransaction.commit();
                    // Only a committed screen changes the state.
                    AppUtils.fragmentOpened = true;
                    currentTag = tag;
                } catch (Exception ex) {
                }
            }
        };
        handler.post(mPendingRunnable);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Checks run in order. An open drawer closes first. With an empty back stack, a non-home
     * section goes to home, and home arms exitPending with a warning on the first press. When back
     * stack entries exist, the default handling pops one.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        if (homeOnBack && getSupportFragmentManager().getBackStackEntryCount() <= 0 && currentSection != 0) {
            currentSection = 0;
            currentTag = "home";
            showSelectedFragment();
            return;
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 0 && currentSection == 0) {
            if (exitPending) {
                super.onBackPressed();
                return;
            }
            exitPending = true;
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
            // Runs on the UI thread, so the new Handler binds to the main looper. After 2000 ms
            // the pending exit lapses, so presses more than two seconds apart only show the toast
            // again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs after every push or pop, so the navigation icon follows the back stack depth.
     */
    @Override
    public void onBackStackChanged() {
        updateNavigationIcon();
    }

    /**
     * Views are looked up before setupNavigationDrawer, which needs toolbar and drawerLayout, and
     * before showSelectedFragment, which needs drawerToggle. With saved state the fragment manager
     * restores fragments itself, so only a fresh start resets to home.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handler = new Handler();
        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);
        headerView = navigationView.getHeaderView(0);
        headerImage = headerView.findViewById(R.id.img_header_bg);
        sectionTitles = getResources().getStringArray(R.array.nav_item_activity_titles);

        loadNavHeaderImage();

        setupNavigationDrawer();

        if (savedInstanceState == null) {
            currentSection = 0;
            currentTag = "home";
            showSelectedFragment();
        }
        // The copy runs before AppUtils.initDatabase is called, so on first launch idioms.db is
        // already in internal storage by then.
        copyDatabaseIfMissing();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        updateNavigationIcon();

        AppUtils.initDatabase(this);

        AppSetup.init(this);

        initConsent();
    }

    /**
     * No menu resource is inflated, so the toolbar shows no option items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first result is read. A grant of the first requested permission sets the shared
     * flag; a denial leaves the flag as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppUtils.permissionGranted = true;
        }
    }

    /**
     * The up arrow shows when any screen is on the back stack or the section is not home. For
     * example, home with one pushed screen shows back, and home with an empty stack shows the
     * drawer icon.
     */
    public void updateNavigationIcon() {
        boolean show = false;
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0) || (currentSection > 0))
            show = true;
        if (show) {
            showBackNavigation();
        } else {
            showDrawerNavigation();
        }
    }
}
