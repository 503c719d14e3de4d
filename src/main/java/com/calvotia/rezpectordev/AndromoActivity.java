/*
 * Base activity for the app's screens. onCreate builds the view through the subclass's
 * setContentView(), installs the layout's toolbar when the subclass enables it, and shows the Up
 * arrow only when isParentReachable() returns true. An Up press goes to the first parent class
 * name that loads, and the About item is handled here too. Subclasses supply the parent names and
 * all the flags, and the base keeps no state of its own.
 */
package com.calvotia.rezpectordev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, puts the
 * Toolbar in place as the support action bar, adds the common menu items and navigates Up to the
 * parent named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a parent screen can be reached: one of the activity's parent class names is a
     * class of the app. The key names the navigation style; "material" is the only one used.
     */
    public static class ParentChecker
    {
        /**
         * The key is never read, so the answer depends only on whether a parent class loads. The
         * activity must be an AndromoActivity, or the cast throws ClassCastException.
         */
        public boolean isReachable(Activity activity, String key)
        {
            return parentClass((AndromoActivity) activity) != null;
        }

        /**
         * Returns the first name in the array that loads as a class and skips names that don't
         * load. It returns null when the array is null or empty, or when none of its names loads.
         */
        static Class<?> parentClass(AndromoActivity activity)
        {
            String[] names = activity.getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++)
            {
                try
                {
                    return Class.forName(names[i]);
                }
                catch (ClassNotFoundException e)
                {
                    // try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view must be in place before the findViewById call below, because that call
        // searches the content view for the toolbar.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout with no toolbar view keeps whatever action bar the theme provides, or none.
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow needs both an action bar and a reachable parent, so a screen with no bar
        // shows nothing here.
        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    /** A background and a text colour for the screen's own views became known; -1 is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The framework's entry point always asks for the non-detail version of the menu.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the items every screen shares to the menu; every caller passes false for the last
     * argument.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail)
    {
        inflater.inflate(R.menu.common_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The parent is looked up again on each press, as the first loadable name that
                // getParentClassNamesArray() returns.
                Class<?> parent = ParentChecker.parentClass(this);
                if (parent != null && isParentReachable())
                {
                    // FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the parent in
                    // the task and closes the screens above it, and finish() then ends this screen
                    // as well.
                    startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
                // With no loadable or reachable parent, the press falls through to the
                // superclass's handling.
                break;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
