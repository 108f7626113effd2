package com.mivorio.dev137436.app253562;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes and notification ids: 1, 2, 3, ...
 */
public class NotificationIds {

    private static final AtomicInteger last = new AtomicInteger();

    public static int nextId() {
        return last.incrementAndGet();
    }
}
