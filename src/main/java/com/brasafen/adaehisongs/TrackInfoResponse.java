package com.brasafen.adaehisongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** What an HTTP HEAD request tells of a track's source: its file name, its url and host. */
public class TrackInfoResponse {
    public String name, url, host;

    /** Asks the source with a HEAD request; the url and host are those after any redirects. */
    static TrackInfoResponse head(String source) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            // Any code below 400 is accepted, including a 3xx that was not followed.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + source);
            }
            URL url = connection.getURL();
            TrackInfoResponse response = new TrackInfoResponse();
            // The name is the text after the last slash, e.g. "/music/a.mp3" gives "a.mp3". A path
            // ending in a slash gives an empty name.
            response.name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
            response.url = url.toString();
            response.host = url.getHost();
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
