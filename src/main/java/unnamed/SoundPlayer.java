/*
 * Singleton that plays one asset sound at a time. play replaces any current playback, and stop
 * ends and releases it.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class SoundPlayer {
    private static final SoundPlayer instance = new SoundPlayer();
    private MediaPlayer player;

    public static SoundPlayer getInstance() {
        return instance;
    }

    /**
     * Plays the asset from the given position, over and over when looping.
     */
    public void play(Context context, boolean loop, int startMillis, String assetName) throws IOException {
        // Ensures that only one MediaPlayer is held, since a new play cuts off the previous sound.
        stop();
        AssetFileDescriptor asset = context.getAssets().openFd(assetName);
        player = new MediaPlayer();
        player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // The player keeps its own reference to the data after setDataSource, so the descriptor
        // can be closed here.
        asset.close();
        player.setLooping(loop);
        // prepare blocks the calling thread until the player is ready, and seekTo needs a prepared
        // player.
        player.prepare();
        player.seekTo(startMillis);
        player.start();
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the field makes a repeated stop a no-op.
            player = null;
        }
    }
}
