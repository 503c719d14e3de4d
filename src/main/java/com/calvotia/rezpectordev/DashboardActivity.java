package com.calvotia.rezpectordev;

/**
 * Base class of the start screen, the Dashboard: a top-level screen with no parent.
 */
public abstract class DashboardActivity extends AndromoActivity
{
}
