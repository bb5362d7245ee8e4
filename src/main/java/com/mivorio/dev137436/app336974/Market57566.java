/*
 * Opens the store page named by the Market57566_sublink string resource, choosing one of three
 * link forms from what MarketHelper reports about the current store.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.widget.Toast;

public class Market57566
{
	public void runIntent(Context parent)
	{
		String sublink = parent.getApplicationContext().getResources().getString(R.string.Market57566_sublink);		
		boolean isAmazon = MarketHelper.isAmazonMarket();
		
		if (isAmazon)
		{
			String appId = MarketHelper.getAmazonAppId(sublink);
			if (appId.length() > 0)
				MarketHelper.openMarketLink(parent, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			else
				Toast.makeText(parent, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketHelper.isAlternateMarket())
		{
			String appId = MarketHelper.getAlternateMarketLink(parent, sublink);
			// A null or empty link from the alternate store does nothing, and no toast is shown as
			// in the first branch.
			if (appId != null && !appId.equals(""))
				MarketHelper.openMarketLink(parent, appId, appId);
		}
		else
		{
			// The web fallback depends on the sublink prefix: details? and developer? go under
			// store/apps over http, dev? goes under store/apps over https, and anything else goes
			// under store/.
			MarketHelper.openMarketLink(parent, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				? "http://play.google.com/store/apps/" + sublink
				: (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink));
		}
	}
}
