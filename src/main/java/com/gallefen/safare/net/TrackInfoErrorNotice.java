/*
 * Removes dialog 3 from its owner and shows a long toast saying that track info could not be
 * obtained.
 */
package com.gallefen.safare.net;

import android.widget.Toast;

final class TrackInfoErrorNotice implements Runnable {
	final Audio608679                                  owner;

	TrackInfoErrorNotice(Audio608679 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} //void run()

}
