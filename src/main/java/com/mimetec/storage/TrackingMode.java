/*
 * Lists the kinds of location the weather can follow.
 */
package com.mimetec.storage;

public enum TrackingMode {
    NONE,
    COUNTRY,
    CITY,
    PLAYER
}
