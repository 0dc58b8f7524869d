package com.galnerio.santridigital;

import android.net.Uri;

/**
 * Fetches the SHOUTcast status page (scheme://host:port/7.html) of a live stream's server, given
 * the stream's URI. On the main thread it hands the listener the page when it is a status page,
 * else the stream's URI (not the page's) with HtmlLoader's error code: BAD_ANSWER also for a page
 * that is not a status page. A cancelled task tells the listener nothing.
 */
public class ShoutcastMetadataTask extends MetadataTask<String, HtmlDocument> {
    private final HtmlLoader.Listener listener;
    private String streamUri;
    private int errorCode;

    public ShoutcastMetadataTask(HtmlLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected HtmlDocument doInBackground(String... uris) {
        // The stream's URI is kept so that onError reports it rather than the page's URL.
        streamUri = uris[0];
        String pageUrl = Uri.parse(streamUri).buildUpon().encodedPath("/7.html").encodedQuery(null)
            .fragment(null).build().toString();
        try {
            HtmlDocument doc = HtmlLoader.load(pageUrl);
            // The page is checked here so the ShoutcastMetadata constructor is never given a page
            // whose fields are null.
            if (ShoutcastMetadata.fields(doc.text) != null) {
                return doc;
            }
            errorCode = HtmlLoader.BAD_ANSWER;
        } catch (HtmlLoader.LoadException e) {
            errorCode = e.errorCode;
        }
        return null;
    }

    @Override
    protected void onPostExecute(HtmlDocument doc) {
        if (doc != null) {
            listener.onLoaded(doc);
        } else {
            listener.onError(streamUri, errorCode);
        }
    }
}
