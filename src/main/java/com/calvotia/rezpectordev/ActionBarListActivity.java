package com.calvotia.rezpectordev;

import android.widget.AdapterView;

/**
 *  Base class for an activity that displays a list with the ActionBar.
 *
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
