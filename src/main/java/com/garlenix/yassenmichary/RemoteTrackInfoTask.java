/*
 * Runs as a TrackInfoTask on the stream url. The background step fetches the page, keeps its raw
 * text in html and parses it with StreamInfo.parse, and the main-thread step then reports the
 * result. There are three outcomes. A network error returns null and the base class reports a
 * failure. An unreadable page becomes StreamInfo.empty() and is reported as an error along with
 * the text. A parsed page is reported as ready.
 */
package com.garlenix.yassenmichary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the SHOUTcast server of a live stream for its status page (/7.html on the stream's host
 * and port) and reads the listener figures and the current song from it.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private String html;

    public RemoteTrackInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        item = new AudioItem(urls[0], urls[0], null, AudioItem.Type.LIVE_STREAM);
        try {
            final URL stream = new URL(urls[0]);
            // Keeps the protocol, host and port and replaces the path; a url without a port gives
            // -1, which URL treats as the protocol's default.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the audio stream itself, not the page, to clients it takes for players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
        final StreamInfo info = StreamInfo.parse(html);
        return info != null ? info : StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // The raw page is handed over whenever it was read, whatever the parse gave.
        if (html != null) {
            callback.trackInfoHtml(item, html);
        }
        if (info == StreamInfo.empty()) {
            callback.trackInfoError(item, html);
        } else {
            super.onPostExecute(info);
        }
    }
}
