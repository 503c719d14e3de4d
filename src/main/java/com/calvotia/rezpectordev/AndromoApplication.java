package com.calvotia.rezpectordev;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * Main Application class.
 * <p/>
 * Extends AirBopApplication.
 *
 */
public class AndromoApplication extends AirBopApplication
{
    private static Context appContext;
    private static Resources appResources;

    private a busInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here in attachBaseContext, before onCreate, so that classes
        // in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        busInstance = a.a;

        appResources = getResources();
        // These static fields are set before the singletons and AppInitializer below are touched.
        appContext = getApplicationContext();

        // touch the Preference Store singleton
        // Reading INSTANCE loads the holder class and creates the store now rather than on first
        // use.
        PreferenceStore store = PreferenceStore.SingletonHolder.INSTANCE;

        // initialize App Initializer
        AppInitializer.initialize();

        // touch the Analytics Tracker singleton
        AnalyticsTracker tracker = AnalyticsTracker.SingletonHolder.INSTANCE;
    }
}
