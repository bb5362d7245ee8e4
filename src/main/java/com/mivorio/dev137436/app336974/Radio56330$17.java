package com.mivorio.dev137436.app336974;

final class Radio56330$17
	implements Runnable
{

	final Radio56330 radio;
	final AudioItem item;

	Radio56330$17(Radio56330 radio1, AudioItem audioitem)
	{
		super();
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.showToolbar();
		radio.trackInfoTitle = item.title;
		Radio56330 radio1 = radio;
		// There is never track info on this path, so artist, album and year are always empty.
		radio.trackInfoYear = "";
		radio1.trackInfoArtist = "";
		radio1.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateCurrentTrackInfo();
		radio.showingTrackInfo = true;
		// As in Radio56330$16, the dialog is filled once all fields are assigned.
		radio.updateTrackInfoDialog();
		radio.showDialog(2);
	}
}
