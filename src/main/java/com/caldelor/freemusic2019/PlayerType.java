package com.caldelor.freemusic2019;

/**
 * How the player plays. (API skeleton: issue 6 completes it.)
 */
public enum PlayerType {
    STREAM
}
