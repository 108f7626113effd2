package com.mivorio.dev137436.app253562;

/**
 * The kind of player the screens ask for; they keep it from their preferences.
 */
public enum PlayerType {
    STREAM
}
