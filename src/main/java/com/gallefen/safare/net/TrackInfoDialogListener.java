/*
 * Handles a track info result for one AudioItem. It removes dialog 3, clears the owner's task and
 * pending item, and fills the owner's track info fields, taking the title and description from the
 * item and leaving artist, album and year empty when the result is null, then shows dialog 2.
 */
package com.gallefen.safare.net;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio608679                                  owner;
	final AudioItem                                    item;

	TrackInfoDialogListener(Audio608679 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	} //void onTrackInfo(TrackInfo info)

}
