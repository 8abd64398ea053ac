package com.evretec.laser.sounds;

// SKELETON (area F)
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    public interface Callback {
        void onCompleted(ShoutcastMetadata metadata);
    }

    public StreamInfoTask(Callback callback) {
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        return null;
    }
}
