/*
 * Values for the PLAYER_TYPE preference, stored by constant name.
 */
package com.ixlevan.usaindiana;

/** How a station plays its podcast items; streaming is the only kind. */
public enum PlayerType {
    STREAM
}
