package com.galnerio.santridigital;

/**
 * How tracks are played: STREAM plays them from their links.
 */
public enum PlayerMode {
    STREAM
}
