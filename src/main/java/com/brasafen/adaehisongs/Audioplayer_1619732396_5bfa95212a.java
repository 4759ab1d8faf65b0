package com.brasafen.adaehisongs;

import android.app.Activity;

/** SKELETON: to be written (issue 5). */
public class Audioplayer_1619732396_5bfa95212a extends Activity {
    String infoTitle, infoName, infoUrl, infoHost, infoComment, infoDescription, trackErrorMessage;
    boolean infoAvailable;

    void cancelTrackInfoRequest() {
    }

    void dismissProgressDialog() {
    }

    void updateTrackInfo() {
    }

    void handleTrackEvent(AudioItem item, PlayerStateEvent event) {
    }
}
