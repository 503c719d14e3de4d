/*
 * Lists the start screen's entries and, on a tap, shows the interstitial before opening the entry.
 * home_titles and home_classes are parallel arrays: the tapped position picks a name from the
 * second one. A name is either the single store-link entry or the simple name of an activity in
 * the app's package, which is started by reflection.
 */
package com.calvotia.rezpectordev;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen, "activity 000": the Dashboard's list of the app's entries. An entry opens its
 * screen, or runs the store link.
 */
public class HomeActivity extends ActionBarListDashboardActivity
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.home_layout);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The name is read now and captured, so the choice is fixed before the interstitial runs.
        final String name = getResources().getStringArray(R.array.home_classes)[position];
        InterstitialLoader.show(this, new Runnable()
        {
            @Override
            public void run()
            {
                open(name);
            }
        });
    }

    private void open(String name)
    {
        if (name.equals("Market101499"))
        {
            new Market101499().runIntent(this);
            return;
        }
        try
        {
            // A name with no class behind it is rethrown unchecked, so a wrong home_classes entry
            // fails at the tap.
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + name)));
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    /**
     * No parents, together with isParentReachable false below: the start screen is the top of the
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }
}
