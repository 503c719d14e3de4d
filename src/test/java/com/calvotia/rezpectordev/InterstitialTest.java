/*
 * Tests InterstitialHelperBase.show through a Helper whose loaded state, showAd result and state
 * after showing are set per case, counting how often the action passed to show runs. The last two
 * tests reuse AudioServiceTest as a harness to check the static awaitingItem and currentItem
 * fields, which are set from a paused AudioService broadcast while a receiver is registered.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest
{
    /** An interstitial whose state and ad result the test sets. */
    static class Helper extends InterstitialHelperBase
    {
        /**
         * Returned by getState; showAd overwrites it with stateAfterShow, as an ad that opened or
         * stayed loaded would.
         */
        int state;
        /**
         * The value showAd returns, telling show whether the ad appeared.
         */
        boolean shown;
        int stateAfterShow;

        protected int getState() { return state; }
        protected boolean canShow(Activity activity) { return true; }
        protected boolean isLoaded() { return state == InterstitialState.LOADED; }
        protected boolean showAd(Activity activity) { state = stateAfterShow; return shown; }
    }

    private final int[] runs = new int[1];
    private final Runnable action = new Runnable() { public void run() { runs[0]++; } };
    private Helper helper;

    /**
     * Each case gets a new Helper and a zeroed counter, so the return value counts only this
     * call's runs.
     */
    private int show(int state, boolean shown, int stateAfterShow)
    {
        helper = new Helper();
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
        // Nothing loaded: at once, and no ad is tried.
        assertEquals(1, show(InterstitialState.IDLE, true, InterstitialState.SHOWING));
        assertEquals(InterstitialState.IDLE, helper.state);
        // The ad could not show.
        assertEquals(1, show(InterstitialState.LOADED, false, InterstitialState.LOADED));
        // The ad on screen: not before it closes and the next one loads.
        assertEquals(0, show(InterstitialState.LOADED, true, InterstitialState.SHOWING));
        helper.state = InterstitialState.LOADING;
        helper.onAdClosed();
        assertEquals(1, runs[0]);

        assertEquals(0, show(InterstitialState.LOADED, true, InterstitialState.LOADED));
        helper.onAdClosed();
        // A repeated close does not run the action again.
        helper.onAdClosed();
        assertEquals(1, runs[0]);

        runs[0] = 0;
        helper.show(Robolectric.buildActivity(HomeActivity.class).get(), action);
        helper.onAdFailed();
        // A failure ends the wait just as a close does, and a second failure runs nothing more.
        helper.onAdFailed();
        assertEquals(1, runs[0]);
    }

    @Test
    public void theLauncherOpensAnEntryThroughShowAndStopsListeningAfterwards() throws Exception
    {
        HomeActivity home = AppStartTest.startHome();
        AppStartTest.clickEntry(home, home.getString(R.string.Market101499_title));
        assertEquals(Intent.ACTION_VIEW, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getAction());
        // Opening the entry leaves the helper no longer awaiting an item.
        assertEquals(false, InterstitialHelperBase.awaitingItem);
        InterstitialHelperBase.currentItem = null;
        // After the launch path no receiver keeps listening, so pausing a track while an item is
        // awaited leaves currentItem null.
        InterstitialHelperBase.awaitingItem = true;
        pause(player(), 0);
        assertNull(InterstitialHelperBase.currentItem);
    }

    @Test
    public void whileAnItemIsAwaitedTheFirstItemThatAudioServicePausesIsKept() throws Exception
    {
        AudioServiceTest player = player();
        InterstitialHelperBase.currentItem = null;
        // The receiver is registered before awaitingItem is set; of the Beep and Chime pauses,
        // only the first is kept.
        InterstitialHelperBase.register(player.app);
        InterstitialHelperBase.awaitingItem = true;
        pause(player, 0);
        pause(player, 3);
        assertEquals("Beep", InterstitialHelperBase.currentItem.title);
        // Registration is static, so it is undone here to keep it from reaching other tests.
        InterstitialHelperBase.unregister(player.app);
    }

    /** AudioService, bound as a screen binds it, with its test playlist. */
    private static AudioServiceTest player() throws Exception
    {
        AudioServiceTest player = new AudioServiceTest();
        // JUnit does not run @Before on an instance created by hand, so the tracks are registered
        // directly.
        player.registerTracks();
        player.bind(AudioService.class);
        return player;
    }

    /** Plays the track and pauses it, so the service broadcasts STATE_CHANGED Paused with it. */
    private static void pause(AudioServiceTest player, int index)
    {
        player.play(index);
        player.send(player.service.getPauseAction());
    }
}
