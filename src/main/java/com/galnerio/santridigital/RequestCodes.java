package com.galnerio.santridigital;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A request code not handed out before.
     */
    static int next() {
        // Atomic, so concurrent callers get distinct codes; the first code is 1.
        return last.incrementAndGet();
    }
}
