package com.galnerio.santridigital;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a page over HTTP, as a browser would ask for it, into an HtmlDocument. A failure has
 * one of the error codes: NO_ANSWER (-1) when the server could not be reached or did not answer
 * (an I/O error), FAILED (-2) for any other failure such as a malformed or non-HTTP URL, and
 * BAD_ANSWER (-3) when the server answered, but with an HTTP error status or not with the page
 * that was wanted.
 */
public class HtmlLoader {
    public static final int NO_ANSWER = -1;
    public static final int FAILED = -2;
    public static final int BAD_ANSWER = -3;

    /**
     * Browser-like, since some servers (SHOUTcast v1) show their status page only to browsers.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) SantriDigital";
    /**
     * The limit applies separately to connecting and to each read. A timeout is an IOException, so
     * it reports NO_ANSWER.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Hears how fetching a page ended.
     */
    public interface Listener {
        void onLoaded(HtmlDocument doc);

        /**
         * @param url the address that was asked for
         * @param errorCode NO_ANSWER, FAILED or BAD_ANSWER
         */
        void onError(String url, int errorCode);
    }

    /**
     * Why a page could not be fetched.
     */
    public static class LoadException extends Exception {
        public final int errorCode;

        public LoadException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    /**
     * The page at the URL, fetched on the calling thread; it must answer with status 200.
     */
    public static HtmlDocument load(String url) throws LoadException {
        HttpURLConnection connection = null;
        try {
            // The cast fails for a URL that opens a non-HTTP connection, such as file:. That
            // failure is reported as FAILED.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // This is thrown inside the try, but a LoadException is neither of the caught
                // types, so it passes out unchanged.
                throw new LoadException(BAD_ANSWER, "HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // The text is decoded as UTF-8 whatever charset the server names.
                return new HtmlDocument(url, bytes.toString("UTF-8"));
            }
        } catch (MalformedURLException | ClassCastException e) {
            throw new LoadException(FAILED, e.toString());
        } catch (IOException e) {
            throw new LoadException(NO_ANSWER, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
