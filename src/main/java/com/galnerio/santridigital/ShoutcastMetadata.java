package com.galnerio.santridigital;

import android.text.Html;

/**
 * The details of a SHOUTcast stream, read from its server's status page (/7.html), whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle";
 * the song title may itself hold commas.
 */
public class ShoutcastMetadata {
    /**
     * It has every count at 0 and an empty song title.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /**
     * The stream status: 1 when the stream is up, 0 when it is down.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    private ShoutcastMetadata() {
    }

    /**
     * The details on a status page, as ShoutcastMetadataTask hands it on.
     */
    public ShoutcastMetadata(HtmlDocument doc) {
        // fields returns null for a page that is not a status page, which would throw here.
        // ShoutcastMetadataTask hands on only pages that fields accepted.
        String[] fields = fields(doc.text);
        currentListeners = Integer.parseInt(fields[0]);
        online = Integer.parseInt(fields[1]);
        peakListeners = Integer.parseInt(fields[2]);
        maxListeners = Integer.parseInt(fields[3]);
        uniqueListeners = Integer.parseInt(fields[4]);
        bitrate = Integer.parseInt(fields[5]);
        songTitle = fields[6];
    }

    /**
     * The shared instance that stands for no details.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The seven fields of a status page's text, trimmed, or null when the text is not a status
     * page (fewer fields, or a number field that is not a number).
     */
    @SuppressWarnings("deprecation")
    static String[] fields(String html) {
        // fromHtml strips tags and decodes entities. The limit of 7 keeps commas in the title:
        // "1,1,5,100,3,128,A, B" gives the title "A, B".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            // Only the six counts must be digits; the song title may be empty or hold anything.
            if ( (i < 6) && !fields[i].matches("[0-9]+") ) {
                return null;
            }
        }
        return fields;
    }
}
