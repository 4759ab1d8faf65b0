package com.brasafen.adaehisongs;

import android.app.Activity;

/** SKELETON: to be written (issue 5). */
public class Audioplayer_1623931642_d64d966c1f extends Activity {
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackSource, loadErrorMessage;
    boolean trackInfoLoaded;

    void hideLoadingDialog() {
    }

    void refreshTrackInfo() {
    }

    void updateTrackViews() {
    }

    void handleItemResult(AudioItem item, PlayerStateEvent event) {
    }
}
