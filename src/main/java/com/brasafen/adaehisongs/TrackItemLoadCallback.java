/*
 * Loader callback that passes each player state event, paired with its item, to the owner's
 * handleTrackEvent.
 */
package com.brasafen.adaehisongs;

final class TrackItemLoadCallback implements TrackItemLoader.Callback {
	final Audioplayer_1619732396_5bfa95212a owner;
	final AudioItem item;

	TrackItemLoadCallback(Audioplayer_1619732396_5bfa95212a aPlaylistActivity,
			AudioItem aTrackItem) {
		owner = aPlaylistActivity;
		item = aTrackItem;
	}

	@Override
	public final void onEvent(PlayerStateEvent playerStateEvent) {
		owner.handleTrackEvent(item, playerStateEvent);
	}

	@Override
	public final void onMessage(String msg, int messageId) {
		// Remember the message for error codes -3 and -1.
		if (messageId == -3
				|| messageId == -1) {
			// Other ids drop the message, and each match overwrites any earlier trackErrorMessage.
			owner.trackErrorMessage = msg;
		}
	}

}
