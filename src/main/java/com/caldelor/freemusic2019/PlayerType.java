package com.caldelor.freemusic2019;

/**
 * How the player plays.
 */
public enum PlayerType {
    STREAM
}
