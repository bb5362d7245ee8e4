package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.widget.Toast;

public class Market57565 {

    public void runIntent(Context context) {
		Context app = context.getApplicationContext();
		String sublink = app.getResources().getString(R.string.Market57565_sublink);
        // Amazon, then the alternate store, then Google Play.
        if (MarketHelper.isAmazonMarket()) {
            String packageId = MarketHelper.getAmazonAppId(sublink);
            if (packageId.length() > 0) {
				MarketHelper.openMarketLink(context, "amzn://apps/" + packageId, "http://www.amazon.com/gp/mas/dl/" + packageId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternateMarket()) {
            String url = MarketHelper.getAlternateMarketLink(context, sublink);
            // A null or empty result opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                MarketHelper.openMarketLink(context, url, url);
            }
        } else {
            String fallback;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                fallback = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                fallback = "https://play.google.com/store/apps/" + sublink;
            } else {
                fallback = "http://play.google.com/store/" + sublink;
            }
			MarketHelper.openMarketLink(context, "market://" + sublink, fallback);
        }
    }
}
