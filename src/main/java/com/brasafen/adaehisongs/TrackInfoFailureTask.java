/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long toast, leaving the
 * owner's info fields untouched.
 */
package com.brasafen.adaehisongs;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audioplayer_1619732396_5bfa95212a owner;
	TrackInfoFailureTask(Audioplayer_1619732396_5bfa95212a aPlaylistActivity) {
		owner = aPlaylistActivity;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
