package com.calvotia.rezpectordev;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's Application base. The push service is not rebuilt: this is a
 * plain Application that registers for nothing.
 */
public class AirBopApplication extends Application
{
}
