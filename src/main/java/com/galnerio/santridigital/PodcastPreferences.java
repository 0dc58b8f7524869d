package com.galnerio.santridigital;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player mode, STREAM when none is stored.
     */
    static PlayerMode getPlayerMode(Context context) {
        String mode = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
            .getString("player_mode", PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerMode
        // constant.
        return PlayerMode.valueOf(mode);
    }
}
