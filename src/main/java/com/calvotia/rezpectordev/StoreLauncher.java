/*
 * Keeps the build's target store in the mutable static store, which isAmazon and
 * isAlternativeStore compare against; tests that change it must put GOOGLE back. extractAppId
 * pulls the id query parameter from a details sublink, and getAlternativeStoreLink wraps that id
 * in an appmarket link. openMarketLink starts a view intent for the store uri and falls back to
 * the browser uri when nothing resolves it.
 */
package com.calvotia.rezpectordev;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for the store that the app was built for: Google Play, Amazon or an
 * alternative store.
 */
public class StoreLauncher
{
    static final String GOOGLE = "google";
    static final String AMAZON = "amazon";
    static final String ALTERNATIVE = "alternative";

    /** The store that the app was built for. */
    static String store = GOOGLE;

    public static boolean isAmazon()
    {
        return AMAZON.equals(store);
    }

    public static boolean isAlternativeStore()
    {
        return ALTERNATIVE.equals(store);
    }

    /** The package id of a "details?id=..." sublink, or "" when it names none. */
    public static String extractAppId(String sublink)
    {
        // Only details sublinks name an app; a developer page such as "developer?id=..." gives "".
        if (sublink == null || !sublink.startsWith("details?"))
            return "";
        // Prefixing a scheme makes the sublink a parseable uri, so "details?id=com.example" yields
        // "com.example".
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The alternative store's link to the app of the sublink, or null when it names no app. */
    public static String getAlternativeStoreLink(Context context, String sublink)
    {
        String id = extractAppId(sublink);
        return id.length() > 0 ? "appmarket://details?id=" + id : null;
    }

    /** Opens the store's own link when an app takes it, else the browser link. */
    public static void openMarketLink(Context context, String marketUri, String browserUri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app resolves the store uri, the same intent is retargeted at the browser link.
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent.setData(Uri.parse(browserUri));
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // If not even the browser link finds an activity, a toast is shown and the exception
            // goes no further.
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
