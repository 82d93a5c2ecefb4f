/*
 * Holds listener counts, bitrate and song title of a SHOUTcast stream. parse builds one from the
 * status page text, and empty returns one shared instance with all counts zero and an empty title.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/** The status of a SHOUTcast stream as its 7.html page gives it. */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Not 0 when the source is online. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // songTitle is package-visible and may have been set to null, so callers always get a
        // string.
        return songTitle != null ? songTitle : "";
    }

    /**
     * Reads the body of 7.html: "current,status,peak,max,unique,bitrate,songtitle" inside the
     * page's body; null when the text is not in that form.
     */
    static ShoutcastInfo parse(String html) {
        // Removes every tag, ignoring case and across line breaks, e.g.
        // "<body>3,1,10,100,2,128,Song, A</body>" becomes "3,1,10,100,2,128,Song, A".
        String text = html.replaceAll("(?is)<[^>]*>", "").trim();
        // A limit of 7 keeps commas inside the title, so "Song, A" stays one part.
        String[] parts = text.split(",", 7);
        // Six parts are enough and give an empty title; fewer give null.
        if (parts.length < 6) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.streamStatus = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
            info.songTitle = parts.length > 6 ? parts[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
