package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest
{
    /** An interstitial whose state and ad result the test sets. */
    static class Helper extends InterstitialHelperBase
    {
        int state;
        boolean shown;
        int stateAfterShow;

        protected int getState() { return state; }
        protected boolean canShow(Activity activity) { return true; }
        protected boolean isLoaded() { return state == InterstitialState.LOADED; }
        protected boolean showAd(Activity activity) { state = stateAfterShow; return shown; }
    }

    private final int[] runs = new int[1];
    private final Runnable action = new Runnable() { public void run() { runs[0]++; } };

    private int show(int state, boolean shown, int stateAfterShow)
    {
        Helper helper = new Helper();
        helper.state = state;
        helper.shown = shown;
        helper.stateAfterShow = stateAfterShow;
        runs[0] = 0;
        helper.show(Robolectric.buildActivity(HomeActivity.class).get(), action);
        return runs[0];
    }

    @Test
    public void showRunsTheActionOnceWhetherTheAdLoadsFailsOrCloses()
    {
        // Nothing loaded: at once, even though the ad then shows.
        assertEquals(1, show(InterstitialState.IDLE, true, InterstitialState.IDLE));
        // The ad could not show, or shows at once.
        assertEquals(1, show(InterstitialState.LOADED, false, InterstitialState.LOADED));
        assertEquals(1, show(InterstitialState.LOADED, true, InterstitialState.SHOWING));

        Helper helper = new Helper();
        helper.state = InterstitialState.LOADED;
        helper.shown = true;
        helper.stateAfterShow = InterstitialState.LOADED;
        runs[0] = 0;
        helper.show(Robolectric.buildActivity(HomeActivity.class).get(), action);
        assertEquals(0, runs[0]);
        helper.onAdClosed();
        helper.onAdClosed();
        assertEquals(1, runs[0]);

        runs[0] = 0;
        helper.show(Robolectric.buildActivity(HomeActivity.class).get(), action);
        helper.onAdFailed();
        helper.onAdFailed();
        assertEquals(1, runs[0]);
    }

    @Test
    public void theLauncherOpensAnEntryThroughShowAndStopsListeningAfterwards()
    {
        HomeActivity home = AppStartTest.startHome();
        AppStartTest.clickEntry(home, home.getString(R.string.Market101499_title));
        assertEquals(Intent.ACTION_VIEW, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(false, InterstitialHelperBase.awaitingItem);
        InterstitialHelperBase.currentItem = null;
        pause(home, new AudioItem("A", "audio/beep.wav", "", AudioItem.Type.ASSET));
        assertNull(InterstitialHelperBase.currentItem);
    }

    @Test
    public void whileAnItemIsAwaitedTheFirstPausedItemIsKept()
    {
        Context context = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.register(context);
        InterstitialHelperBase.awaitingItem = true;
        AudioItem first = new AudioItem("A", "audio/beep.wav", "", AudioItem.Type.ASSET);
        pause(context, first);
        pause(context, new AudioItem("B", "audio/chime.wav", "", AudioItem.Type.ASSET));
        assertEquals(first.uri, InterstitialHelperBase.currentItem.uri);
        InterstitialHelperBase.unregister(context);
    }

    /** The STATE_CHANGED broadcast that AudioService sends when it pauses the item. */
    private static void pause(Context context, AudioItem item)
    {
        context.sendBroadcast(new Intent("com.calvotia.rezpectordev.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.calvotia.rezpectordev.extra.STATE", AudioService.PlaybackState.Paused.name())
                .putExtra("com.calvotia.rezpectordev.extra.CURRENT_ITEM", item));
        ShadowLooper.idleMainLooper();
    }
}
