/*
 * Track-info callback that closes the progress dialog, restores the toolbar and fills the radio's
 * track-info fields from the item and the lookup result, then refreshes and shows the dialog.
 */
package com.mivorio.dev137436.app336974;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Radio56330	radio;
	final AudioItem		item;

	TrackInfoDialogCallback(Radio56330 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(Radio56330.DIALOG_ID_GETTING_TRACK_INFO);
		radio.showToolbar();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no values carry over from a previous
		// track.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoYear = "";
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All fields are assigned before the two update calls and showDialog.
		radio.updateCurrentTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoDialog();
		radio.showDialog(Radio56330.DIALOG_ID_TRACK_INFO);
	}
}
