/*
 * Turns the text of a status page into one object with public counters and a read-only song title.
 * parse returns null for text it cannot read. Callers use the shared empty() instance to mean a
 * read that carried no stream data.
 */
package com.garlenix.yassenmichary;

/**
 * The status of a SHOUTcast stream, as its /7.html page reports it:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** streamstatus: 0 when the stream has no source (offline). */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no information" instance; callers compare by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the comma separated body of a 7.html reply (tags are dropped). Returns null when the
     * text does not hold the seven fields.
     */
    static StreamInfo parse(String html) {
        // The limit of 7 keeps any commas in the song title inside the last field. For example,
        // "<body>3,1,10,100,5,128,Band - Song, Live</body>" loses its tags and gives 3 current
        // listeners, status 1, bitrate 128 and the title "Band - Song, Live".
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}
