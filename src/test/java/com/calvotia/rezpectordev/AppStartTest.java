/*
 * Starts HomeActivity under Robolectric and checks the launcher list, the store entry's links for
 * each store and the about screen. startHome runs the full lifecycle, and clickEntry finds an
 * entry by its title through the list adapter and clicks it. The store tests read the started
 * intent from the activity shadow. For Amazon and the alternative store they switch the static
 * StoreLauncher.store and restore GOOGLE in finally, so later tests see the default.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    static HomeActivity startHome()
    {
        // setup() runs create, start and resume and makes the window visible, so the list and the
        // action bar exist.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Clicks the launcher entry with the given title. */
    static void clickEntry(HomeActivity home, String title)
    {
        // Titles are compared with the adapter's items, so the adapter must hold strings.
        // performItemClick with a null view still reaches the list's item listener.
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (title.equals(list.getAdapter().getItem(i)))
            {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing title fails the test instead of quietly clicking nothing.
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void startShowsTheLauncherList()
    {
        // Confirms that Robolectric built the manifest's application class before any screen
        // starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        HomeActivity home = startHome();
        ListView list = (ListView) home.findViewById(R.id.list);
        // The store entry must be the first row.
        assertEquals(home.getString(R.string.Market101499_title), list.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
    }

    @Test
    public void storeEntryOpensThePlayStoreInTheBrowserWhenNoStoreAppTakesIt()
    {
        HomeActivity home = startHome();
        clickEntry(home, home.getString(R.string.Market101499_title));
        // No resolver is registered for the market uri in this test, so openMarketLink falls back
        // to the browser link.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.calvotia.rezpectordev", started.getDataString());
    }

    @Test
    public void storeEntryOpensThePlayStoreAppWhenOneIsInstalled()
    {
        HomeActivity home = startHome();
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.calvotia.rezpectordev"));
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registering a resolve result for exactly this market intent makes resolveActivity
        // non-null, so the market uri is kept.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(market, store);
        // runIntent is called directly rather than through a click, with the home screen as
        // context.
        new Market101499().runIntent(home);
        assertEquals("market://details?id=com.calvotia.rezpectordev", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonAndAlternativeStoreBranches()
    {
        HomeActivity home = startHome();
        try
        {
            // A static switch for every caller; the finally block puts it back.
            StoreLauncher.store = StoreLauncher.AMAZON;
            new Market101499().runIntent(home);
            assertEquals("http://www.amazon.com/gp/mas/dl/com.calvotia.rezpectordev", shadowOf(home).getNextStartedActivity().getDataString());
            // A developer page names no app: a toast instead of a link.
            new Market101499().runIntent(withSublink(home, "developer?id=Calvotia"));
            assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity consumes the shadow's queue as it reads, so null means this
            // call started nothing new.
            assertEquals(null, shadowOf(home).getNextStartedActivity());

            StoreLauncher.store = StoreLauncher.ALTERNATIVE;
            new Market101499().runIntent(home);
            assertEquals("appmarket://details?id=com.calvotia.rezpectordev", shadowOf(home).getNextStartedActivity().getDataString());
            new Market101499().runIntent(withSublink(home, "developer?id=Calvotia"));
            // No start is expected here either; unlike the Amazon branch, this branch is not
            // checked for a toast.
            assertEquals(null, shadowOf(home).getNextStartedActivity());
        }
        finally
        {
            StoreLauncher.store = StoreLauncher.GOOGLE;
        }
    }

    /** A context whose application resources hold another store sublink. */
    private static android.content.Context withSublink(android.content.Context base, final String sublink)
    {
        final android.content.res.Resources res = base.getResources();
        // Built on the same assets, metrics and configuration, these resources answer every string
        // as before except the sublink.
        final android.content.res.Resources changed = new android.content.res.Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
        {
            @Override
            public String getString(int id)
            {
                return id == R.string.Market101499_sublink ? sublink : super.getString(id);
            }
        };
        return new android.content.ContextWrapper(base)
        {
            @Override
            public android.content.Context getApplicationContext()
            {
                // Returning the wrapper itself means code that reaches for the application context
                // still sees the changed resources.
                return this;
            }

            @Override
            public android.content.res.Resources getResources()
            {
                return changed;
            }
        };
    }

    @Test
    public void aboutFromTheMenuShowsTheAppFiguresAndUpClosesIt()
    {
        HomeActivity home = startHome();
        shadowOf(home).clickMenuItem(R.id.about);
        // The about item starts its screen by intent; the test builds that screen from the same
        // intent so any extras carry over.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<AndromoAboutActivity> about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup();
        AndromoAboutActivity activity = about.get();
        // These are fixed literals, so they must follow any change to the app's name, developer,
        // version or build figures.
        assertEquals("About Rezpector", activity.getSupportActionBar().getTitle());
        assertEquals("Version 5.0.8", text(activity, R.id.app_version));
        assertEquals("Developed by indonesia", text(activity, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(activity, R.id.build_version));
        assertEquals("Copyright © 2017", text(activity, R.id.copyright));
        // Up is shown as home-as-up, and clicking android.R.id.home must finish the screen.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    static String text(android.app.Activity activity, int id)
    {
        // Throws if the id is absent or not a TextView, which fails the calling test.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
