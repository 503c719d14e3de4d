/*
 * Settings fragment whose final onCreatePreferences does nothing, so no preferences are added.
 */
package com.calvotia.rezpectordev;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings fragment.
 * <p/>
 * Extends PreferenceFragmentCompat.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
