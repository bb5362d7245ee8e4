package com.mivorio.dev137436.app336974;

/**
 * A live stream's status, as its Shoutcast status page gives it.
 */
public class TrackResult {
    private static final TrackResult EMPTY = new TrackResult();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared result that stands for no status. */
    public static TrackResult empty() {
        return EMPTY;
    }

    /** The song on air, or "". */
    public String getTitle() {
        return songTitle;
    }

    /**
     * Reads a status page whose body is
     * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle;
     * null for any other page.
     */
    static TrackResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        TrackResult result = new TrackResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
