/*
 * Passes the outcome of a track data lookup for one AudioItem to its Audio608679 owner: data goes
 * to showTrackInfo, and only error codes -3 and -1 keep their HTML in lastBadHtml.
 */
package com.gallefen.safare.net;

final class TrackDataCallback implements TrackDataTask.TrackCallback {
	final Audio608679                                  owner;
	final AudioItem                                    item;

	TrackDataCallback(Audio608679 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public void onTrackData(TrackMetadata data) {
		owner.showTrackInfo(item, data);
	} //void onTrackData(TrackMetadata data)

	@Override
	public void onTrackError(String html, int errNum) {
		if (errNum == -3 || errNum == -1)
			owner.lastBadHtml = html;
	} //void onTrackError(String html, int errNum)

}
