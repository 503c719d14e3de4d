/*
 * Opens the store page described by a string-resource sublink. StoreLauncher decides which of
 * three stores applies: Amazon via an app ID, an alternative store via a mapped link, or Google
 * Play via market and web URLs.
 */
package com.calvotia.rezpectordev;

import android.content.Context;
import android.widget.Toast;

public class Market101499
{

	public void runIntent(Context context)
	{
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market101499_sublink);
		if (StoreLauncher.isAmazon())
		{
			String androidid = StoreLauncher.extractAppId(sublink);
			// An empty extracted ID shows a toast instead of opening anything.
			if (androidid.length() > 0)
			{
				String amazonintent = "amzn://apps/" + androidid;
				String browserintent = "http://www.amazon.com/gp/mas/dl/" + androidid;
				StoreLauncher.openMarketLink(context, amazonintent, browserintent);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreLauncher.isAlternativeStore())
		{
			String newsublink = StoreLauncher.getAlternativeStoreLink(context, sublink);
			// When no link comes back, nothing opens and no message is shown.
			if (newsublink != null && !newsublink.equals(""))
			{
				StoreLauncher.openMarketLink(context, newsublink, newsublink);
			}
		}
		else // Android Market
		{
			String marketintent = "market://" + sublink;
			String browserintent = "http://play.google.com/store/"
					+ ((sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "apps/" : "") + sublink;
			StoreLauncher.openMarketLink(context, marketintent, browserintent);
		}
	}
}
