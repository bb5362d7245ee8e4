/*
 * Shows the track-info dialog for an item when no details are available: it closes the progress
 * dialog, restores the toolbar, keeps the item's title and description, blanks year, artist, album
 * and shoutcast, then refreshes and shows the dialog on the radio.
 */
package com.mivorio.dev137436.app336974;

final class EmptyTrackInfoRunnable
	implements Runnable
{

	final Radio56330 radio;
	final AudioItem item;

	EmptyTrackInfoRunnable(Radio56330 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio56330.DIALOG_ID_GETTING_TRACK_INFO);
		radio.showToolbar();
		radio.trackInfoTitle = item.title;
		radio.trackInfoYear = "";
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateCurrentTrackInfo();
		radio.showingTrackInfo = true;
		// As in TrackInfoDialogCallback, the dialog is filled once all fields are assigned.
		radio.updateTrackInfoDialog();
		radio.showDialog(Radio56330.DIALOG_ID_TRACK_INFO);
	}
}
