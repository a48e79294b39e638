// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

import java.net.URL;
import java.util.EventListener;

/** Told when filling from a URL fails, or when a fill listener finds the fetched data bad. */
public interface URLFillErrorListener extends EventListener {
    /**
     * @param url the URL being fetched
     * @param severity the severity the reporter gives
     * @param cause the failure, or null
     * @param message a message for the user
     * @param code the reporter's error code
     */
    void urlFillError(URL url, int severity, Throwable cause, String message, int code);
}
