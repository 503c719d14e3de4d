package com.calvotia.rezpectordev;

import android.widget.AdapterView;

/**
 *  Base class for an activity that displays the Dashboard along with a list, using the ActionBar.
 *
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
