/*
 * Player callbacks for one item. A track result opens the radio's track info for it, and errors -1
 * and -3 store the HTML in radio.lastBadHtml.
 */
package com.mivorio.dev137436.app336974;

final class StatusPageListener implements PlayerCallbacks.PlayerListener
{
	final Radio56330	radio;
	final AudioItem		item;

	StatusPageListener(Radio56330 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult trackResult)
	{
		radio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int what)
	{
		switch (what)
		{
		case -1: 
		case -3: 
			radio.lastBadHtml = html;
			break;
		}
	}
}
