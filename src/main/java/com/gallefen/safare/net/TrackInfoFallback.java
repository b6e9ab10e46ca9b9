/*
 * Shows dialog 2 for an AudioItem without looked-up data: it removes dialog 3, clears the owner's
 * task and pending item, takes the title and description from the item and leaves the other track
 * info fields empty.
 */
package com.gallefen.safare.net;

final class TrackInfoFallback implements Runnable {
	final Audio608679                                  owner;
	final AudioItem                                    item;

	TrackInfoFallback(Audio608679 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} //void run()

}
