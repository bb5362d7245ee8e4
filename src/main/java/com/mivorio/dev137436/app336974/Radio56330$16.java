package com.mivorio.dev137436.app336974;

final class Radio56330$16 implements TrackInfoCallback
{
	final Radio56330	radio;
	final AudioItem		item;

	Radio56330$16(Radio56330 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.showToolbar();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Without track info, artist, album and year are cleared so no values from the
			// previous track remain.
			Radio56330 radio1 = radio;
			radio.trackInfoYear = "";
			radio1.trackInfoArtist = "";
			radio1.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All fields are assigned before the two update calls and showDialog(2).
		radio.updateCurrentTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoDialog();
		radio.showDialog(2);
	}
}
