package com.evretec.laser.sounds;

// SKELETON (area D)
public interface PlayerControls {
    enum PlayerActions { SEEK_TO }

    boolean supports(PlayerActions action);

    void seekTo(int positionMs);
}
