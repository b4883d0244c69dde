package com.lanretec.doasholat.carasholat;

/**
 * How the player gets remote tracks: streamed from their URL.
 */
public enum PlayerType {
    STREAM
}
