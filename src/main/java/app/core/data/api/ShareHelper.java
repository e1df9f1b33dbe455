/*
 * Sends an image with a text description to WeChat, either to a chat or to Moments. The two entry
 * points differ only in the scene they pass to share. The app id comes from the saved "wxAppId"
 * setting. When WeChat is not installed, a toast is shown and nothing is sent.
 */
package app.core.data.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util.Prefs;

import io.zenrozo.lr.R;

/**
 * 通过微信分享图片和文字
 */
public class ShareHelper {
    public static void shareToFriend(Activity activity, Bitmap image, String text) {
        share(activity, image, text, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareToMoments(Activity activity, Bitmap image, String text) {
        share(activity, image, text, SendMessageToWX.Req.WXSceneTimeline);
    }

    public static void share(Activity activity, Bitmap image, String text, int scene) {
        String appId = Prefs.getString(activity, "wxAppId", "");
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, R.string.buy_no_wechat, Toast.LENGTH_LONG).show();
            return;
        }
        // Registration comes after the install check, so no app is registered when the toast path
        // returns.
        api.registerApp(appId);
        WXMediaMessage message = new WXMediaMessage(new WXImageObject(image));
        message.description = text;
        // 缩略图宽 150
        message.setThumbImage(Bitmap.createScaledBitmap(image, 150, 150 * image.getHeight() / image.getWidth(), true));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond timestamp gives each send its own transaction id.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }
}
