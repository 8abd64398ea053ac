/*
 * Names two player kinds, STREAM and DOWNLOAD; the enum adds no behaviour.
 */
package com.evretec.laser.sounds;

public enum PlayerType {
    STREAM,
    DOWNLOAD
}
