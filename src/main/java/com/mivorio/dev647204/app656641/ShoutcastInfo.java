package com.mivorio.dev647204.app656641;

/**
 * What a Shoutcast server's status page (7.html) says of its stream:
 * {@code current,online,peak,max,unique,bitrate,song}.
 */
public class ShoutcastInfo {
    /**
     * One shared instance with zero counts and an empty title, returned by every empty() call; a
     * change to its public fields would be seen by every holder.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Reads a status page; null when it doesn't hold the seven fields. */
    public static ShoutcastInfo parse(String html) {
        // Tags are stripped and the split stops at seven parts, so commas in the song stay in it:
        // <body>3,1,10,100,5,128,A, B</body> gives the song A, B. A non-number in any of the first
        // six fields gives null.
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            final ShoutcastInfo info = new ShoutcastInfo();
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
