/*
 * Keeps the one store in a nested holder class, so it is built only when the holder is first
 * touched.
 */
package com.calvotia.rezpectordev;

/** The app's preference store, one instance for the app. */
public class PreferenceStore
{
    static class SingletonHolder
    {
        static final PreferenceStore INSTANCE = new PreferenceStore();
    }
}
