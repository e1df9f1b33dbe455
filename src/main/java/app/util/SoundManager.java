/*
 * Plays short sound effects from resources, either replacing the ones playing or alongside them. A
 * static list holds each live MediaPlayer; when a sound finishes, it is removed and released, and
 * release frees all of them at once.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 短音效：每个声音一个 MediaPlayer，播完自行释放。
 */
public class SoundManager {
    /**
     * Holds a reference to each player until it finishes or is released.
     */
    private static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * 停掉正在播的音效再播放
     */
    public static void play(Context context, int res) {
        release();
        playTogether(context, res);
    }

    /**
     * 与正在播的音效一起播放
     */
    public static void playTogether(Context context, int res) {
        // 资源无法播放时 create 返回 null
        MediaPlayer player = MediaPlayer.create(context, res);
        if (player == null) {
            return;
        }
        players.add(player);
        player.setOnCompletionListener(mp -> {
            // Removing the player here keeps release from releasing it a second time.
            players.remove(mp);
            mp.release();
        });
        player.start();
    }

    /**
     * 停止并释放所有音效
     */
    public static void release() {
        for (MediaPlayer player : players) {
            player.release();
        }
        // The list is cleared after the loop, so it is not changed during iteration.
        players.clear();
    }
}
