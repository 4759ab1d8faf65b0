/*
 * Listener that, when a track info response arrives, writes its name, URL and host into the
 * owner's info fields next to the item's title and description, then shows dialog 2.
 */
package com.brasafen.adaehisongs;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1619732396_5bfa95212a owner;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1619732396_5bfa95212a aPlaylistActivity, AudioItem aTrackItem) {
		owner = aPlaylistActivity;
		item = aTrackItem;
	}

	@Override
	public final void onTrackInfo(TrackInfoResponse response) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.infoTitle = item.title;
		if(response != null) {
			owner.infoName = response.name;
			owner.infoUrl = response.url;
			owner.infoHost = response.host;	
		} else {
			owner.infoName = "";
			owner.infoUrl = "";
			owner.infoHost = "";

		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.infoAvailable = true;
		owner.dismissProgressDialog();
		owner.showDialog(2);

	}

}
