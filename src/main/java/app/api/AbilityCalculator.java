/*
 * Reads the saved account, md5 key and device id, and turns one packed score into level names,
 * stars and progress text for the lion and the elephant; it also captures the current window as an
 * image for sharing. Every growth method first splits the score with / or % PACK, then divides by
 * HAMBURGER to get feeds. Levels and in-level progress both follow from the feed count through
 * LEVEL_FEEDS. Account and key are read through PreferenceUtil, keyed by string resources.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import app.util.PreferenceUtil;

import io.zenrozo.lr.R;

/**
 * 账号信息与狮子、大象的成长。
 * 计数都按 commit 的打包方式：左(狮子) * 100000 + 右(大象)。一个汉堡为 10 份资产，喂狮子 score 加
 * 1000000(左边 10 份)，喂大象加 10(右边 10 份)。
 */
public class AbilityCalculator {
    /**
     * Splitting factor for packed counts; the right-hand count must stay below it, or it spills
     * into the left.
     */
    private static final int PACK = 100000;
    // 一个汉堡的资产份数
    private static final int HAMBURGER = 10;
    // 升一级要喂的汉堡数
    private static final int LEVEL_FEEDS = 10;
    /**
     * Stars for a whole level; with ten feeds per level, each feed adds half a star.
     */
    private static final int STARS = 5;

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 保存的账号，未登录为 ""
     */
    public static String getAccount(Context context) {
        return PreferenceUtil.getString(context, R.string.account, "");
    }

    /**
     * 保存的密码 md5，未登录为 ""
     */
    public static String getKey(Context context) {
        return PreferenceUtil.getString(context, R.string.key, "");
    }

    /**
     * 拆开打包的左右计数并相加，如宝贝的 all(累计 commit 的左右题数)即为已出题数：300007 为 3 + 7 = 10
     */
    public static int calculate(int packed) {
        return packed / PACK + packed % PACK;
    }

    public static String lionLevel(Context context, int score) {
        return levelName(context, R.array.lion_levels, lionFeeds(score));
    }

    public static String elephantLevel(Context context, int score) {
        return levelName(context, R.array.elephant_levels, elephantFeeds(score));
    }

    /**
     * 本级的星数(0 到 4.5，每喂一次半颗)
     */
    public static float lionStars(int score) {
        // Example: score 12000030 gives lion progress 2, so 5 * 2 / 10 = 1.0 star; the float cast
        // keeps half stars such as 1.5.
        return STARS * lionProgress(score) / (float) LEVEL_FEEDS;
    }

    public static float elephantStars(int score) {
        return STARS * elephantProgress(score) / (float) LEVEL_FEEDS;
    }

    /**
     * 本级已喂的汉堡数
     */
    public static int lionProgress(int score) {
        return lionFeeds(score) % LEVEL_FEEDS;
    }

    public static int elephantProgress(int score) {
        return elephantFeeds(score) % LEVEL_FEEDS;
    }

    /**
     * 每级要喂的汉堡数，两只动物、各级相同
     */
    public static int maxProgress(int score) {
        return LEVEL_FEEDS;
    }

    public static String lionProgressText(int score) {
        return lionProgress(score) + "/" + maxProgress(score);
    }

    public static String elephantProgressText(int score) {
        return elephantProgress(score) + "/" + maxProgress(score);
    }

    /**
     * 分享用的图：当前界面的截图
     */
    public static Bitmap getShareImage(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Captures the decor view at its current size, so the window must already be laid out; the
        // caller owns the new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int lionFeeds(int score) {
        // Example: 12000030 / 100000 = 120 assets, then / 10 = 12 feeds; integer division drops a
        // partial hamburger.
        return score / PACK / HAMBURGER;
    }

    private static int elephantFeeds(int score) {
        // Example: 12000030 % 100000 = 30 assets, then / 10 = 3 elephant feeds.
        return score % PACK / HAMBURGER;
    }

    /**
     * 等级名，超过最后一级时停在最后一级
     */
    private static String levelName(Context context, int arrayRes, int feeds) {
        String[] names = context.getResources().getStringArray(arrayRes);
        // The level index is feeds / 10: 12 feeds gives index 1, the second name in the array.
        return names[Math.min(feeds / LEVEL_FEEDS, names.length - 1)];
    }
}
