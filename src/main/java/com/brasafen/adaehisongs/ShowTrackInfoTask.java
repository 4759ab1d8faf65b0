/*
 * Runnable that fills the owner's track info fields from the item alone, taking its title and
 * description and blanking host, URL, name and comment, then shows dialog 2.
 */
package com.brasafen.adaehisongs;

final class ShowTrackInfoTask implements Runnable {
	final Audioplayer_1619732396_5bfa95212a owner;
	final AudioItem item;
	
	ShowTrackInfoTask(
			Audioplayer_1619732396_5bfa95212a aPlaylistActivity,
			AudioItem aTrackItem) {
		owner = aPlaylistActivity;
		item = aTrackItem;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.dismissProgressDialog();
		owner.infoTitle = item.title;
		owner.infoHost = "";
		owner.infoUrl = "";
		owner.infoName = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		// infoAvailable is set only after updateTrackInfo has run on the new values.
		owner.infoAvailable = true;
		owner.showDialog(2);
	}
}
