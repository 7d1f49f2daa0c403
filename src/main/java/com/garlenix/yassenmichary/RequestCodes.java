/*
 * Counts up from 1 through an atomic counter, so calls from any thread never share a code until
 * the int wraps.
 */
package com.garlenix.yassenmichary;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
