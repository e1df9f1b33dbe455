/*
 * Plays one sound at a time, from a raw resource or a url. Each play call first releases the
 * previous MediaPlayer, then builds a new one with the shared completion listener. A resource
 * starts at once; a url starts when asynchronous preparation finishes. stop halts playback but
 * keeps the player, and release frees it.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 播放一段声音(资源或网址)，同一时间只放一段；播完时交给 listener(如再放一遍即循环)。
 */
public class AudioPlayer {
    private final MediaPlayer.OnCompletionListener listener;
    private MediaPlayer player;

    public AudioPlayer() {
        this(null);
    }

    public AudioPlayer(MediaPlayer.OnCompletionListener listener) {
        this.listener = listener;
    }

    public void playResource(Context context, int res) {
        // Releasing first keeps at most one player alive.
        release();
        // 资源无法播放时 create 返回 null
        player = MediaPlayer.create(context, res);
        if (player != null) {
            player.setOnCompletionListener(listener);
            player.start();
        }
    }

    public void playUrl(String url) {
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(listener);
        // Playback starts from the prepared callback, so playUrl returns before the stream is
        // ready.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // On a rejected url, the player stays unprepared and never plays.
            e.printStackTrace();
        }
    }

    public void stop() {
        // Only a playing player is stopped; one still preparing is left alone.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
