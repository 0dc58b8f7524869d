package com.galnerio.santridigital;

/**
 * A fetched page: the URL it was fetched from and its text.
 */
public class HtmlDocument {
    /**
     * This is the address as given to HtmlLoader.load(), even if the connection followed
     * redirects.
     */
    public final String url;
    public final String text;

    public HtmlDocument(String url, String text) {
        this.url = url;
        this.text = text;
    }
}
