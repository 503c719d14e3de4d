/*
 * Base for interstitial ad helpers: show stores a close callback, runs it at most once and tells
 * InterstitialLoader the interstitial finished. This happens at once when nothing is loaded or
 * showing fails, or later when a subclass calls onAdClosed or onAdFailed. Subclasses supply the ad
 * state and do the actual loading and showing. Separately, a single static receiver listens for
 * audio service state broadcasts, and while awaitingItem is set it records the current item on the
 * next pause.
 */
package com.calvotia.rezpectordev;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	static AudioItem currentItem;
	static boolean awaitingItem;
	static boolean active;
	private static AudioServiceReceiver receiver;
	static Context context;
	boolean enabled = true;
	private Runnable pendingAction;

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			// Only the state-changed broadcast is handled. valueOf throws if the state extra is
			// missing or names no PlaybackState.
			if (intent != null && "com.calvotia.rezpectordev.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				String stateString = intent.getStringExtra("com.calvotia.rezpectordev.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Paused:
					{
						// Clearing awaitingItem means only the first pause after a request updates
						// currentItem.
						if (awaitingItem)
						{
							currentItem = intent.getParcelableExtra("com.calvotia.rezpectordev.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
					}
				}
			}
		}
	}

	static void register(Context c)
	{
		// Repeated calls do nothing while a receiver is held, so at most one receiver is
		// registered.
		if (receiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			c.registerReceiver(receiver, filter);
		}
	}

	static void unregister(Context c)
	{
		if (receiver != null)
		{
			try
			{
				c.unregisterReceiver(receiver);
			}
			catch (IllegalArgumentException iae)
			{
				// Thrown when the receiver is not registered
				iae.printStackTrace();
			}
			// Cleared even when unregistering threw, so a later register creates and registers a
			// new receiver.
			receiver = null;
		}
	}

	private void runPendingAction()
	{
		if (pendingAction != null)
		{
			pendingAction.run();
			// Nulling after the run keeps the callback from running twice if several completion
			// paths fire.
			pendingAction = null;
		}
	}

	protected abstract int getState();

	protected abstract boolean canShow(Activity activity);

	public final boolean show(Activity activity, Runnable onClosed)
	{
		// Stored before any branch so every completion path, now or later, can run it.
		this.pendingAction = onClosed;

		// With nothing loaded the callback runs now, and no ad is tried.
		if (getState() == InterstitialState.IDLE)
		{
			runPendingAction();
			InterstitialLoader.onInterstitialFinished();
			return false;
		}

		boolean result = showAd(activity);

		// On failure the callback runs now; otherwise onAdClosed or onAdFailed runs it.
		if (!result)
		{
			runPendingAction();
			InterstitialLoader.onInterstitialFinished();
		}

		return result;
	}

	protected abstract boolean isLoaded();

	protected abstract boolean showAd(Activity activity);

	protected void onAdDismissed(Activity activity)
	{
	}

	protected final void onAdClosed()
	{
		// In any other state the callback is not run here and stays stored until the next show
		// replaces it.
		if (getState() == InterstitialState.LOADING || getState() == InterstitialState.LOADED)
			runPendingAction();
		InterstitialLoader.onInterstitialFinished();
	}

	protected final void onAdFailed()
	{
		// Unlike onAdClosed, a failure runs the callback only from LOADED, not LOADING.
		if (getState() == InterstitialState.LOADED)
			runPendingAction();
		InterstitialLoader.onInterstitialFinished();
	}
}
