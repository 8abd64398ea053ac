package com.evretec.laser.sounds;

/** What a player can do beyond play and pause; AudioService's player wrapper implements it. */
public interface PlayerControls {
    enum PlayerActions { SEEK_TO }

    boolean supports(PlayerActions action);

    void seekTo(int positionMs);
}
