package com.mivorio.dev137436.app253562;

/**
 * Distinct request codes and notification ids: 1, 2, 3, ...
 */
public class NotificationIds {

    private static int lastId;

    public static int nextId() {
        return ++lastId;
    }
}
