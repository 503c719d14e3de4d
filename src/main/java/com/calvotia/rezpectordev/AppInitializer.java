/*
 * Static start-up hook whose body is empty, so calling it has no effect.
 */
package com.calvotia.rezpectordev;

/** Runs the app's start-up steps once the Application is created; this build has none. */
public class AppInitializer
{
    public static void initialize()
    {
    }
}
