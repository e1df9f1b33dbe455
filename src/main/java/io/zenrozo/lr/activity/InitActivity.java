/*
 * Splash screen that decides where the app goes at launch. On first run, or when the version code
 * is a multiple of ten and differs from the stored one, it opens the guide. Otherwise it replays
 * the saved account and key against the login endpoint: success goes to the main screen, while
 * missing credentials, a nonzero result code or a network error go to the login screen. The splash
 * image and color are applied on the main thread through a zero-delay timer. The pending request
 * and both timers are released in onDestroy.
 */
package io.zenrozo.lr.activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.android.volley.toolbox.StringRequest;

import app.network.BaseStringRequest;
import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.base.ui.activity.BaseActivity;
import app.util.DeviceInfo;
import app.util.PreferenceUtil;
import app.util.Prefs;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * app的开机画面
 */
public class InitActivity extends BaseActivity {

    /**
     * Kept so that back press and destroy can cancel the login while it is still in flight.
     */
    public StringRequest loginRequest;
    public Disposable delaySubscription;
    public Disposable imageSubscription;
    /**
     * Monotonic milliseconds taken just before the saved-login request; the success path subtracts
     * it to enforce the minimum splash time.
     */
    public long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        //显示引导页
        boolean inited = PreferenceUtil.getBoolean(this, R.string.inited, false);
        int initedVersion = PreferenceUtil.getInt(this, R.string.inited_version, -1);
        int currentVersion = Prefs.getVersionCode(this);
        // Example: stored version 29 and current 30 gives 30 % 10 == 0 with differing versions, so
        // the guide shows again; stored 30 and current 31 skips it. The guide branch finishes this
        // activity, but the image setup below still runs.
        if (!inited || (initedVersion != currentVersion && currentVersion % 10 == 0)) {
            GuideActivity.start(this);
            finish();
        } else {
            //读取登录信息，并切换到主界面
            checkSavedLogin();
        }

        final ImageView imageView = findView(R.id.image);
        // A zero-delay timer moves the image and color setup onto the main thread; the
        // subscription disposes itself after its single emission.
        imageSubscription = Observable.timer(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    imageView.setImageResource(R.drawable.init_top);
                    applyColor(Color.parseColor("#8422db"));
                    imageSubscription.dispose();
                });
    }

    @Override
    public void onBackPressed() {
        if (loginRequest != null && !loginRequest.isCanceled())
            loginRequest.cancel();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (loginRequest != null && !loginRequest.isCanceled())
            loginRequest.cancel();

        if (delaySubscription != null && !delaySubscription.isDisposed())
            delaySubscription.dispose();

        if (imageSubscription != null && !imageSubscription.isDisposed())
            imageSubscription.dispose();

        super.onDestroy();
    }

    /**
     * 检查保存的账号、密码
     */
    public final void checkSavedLogin() {
        String account = PreferenceUtil.getString(InitActivity.this, R.string.account, null);
        String key = PreferenceUtil.getString(InitActivity.this, R.string.key, null);
        if (!StringUtils.isEmpty(account) && !StringUtils.isEmpty(key)) {
            // nanoTime is used instead of wall-clock time, so changing the device clock cannot
            // distort the elapsed-time check.
            startTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            login(account, key);
        } else {
            LoginActivity.start(this, null);
            finish();
        }
    }

    public final void login(final String account,
                       final String key) {
        final String deviceId = AbilityCalculator.getDeviceId(InitActivity.this);

        // The key is sent exactly as stored; LoginActivity saves the MD5 of the typed key under
        // this preference, so no hashing happens here.
        String url = String.format("https://api.backend.example:8080/lr/user?action=login&a=%s&p=%s&d=%s&ch=%s&sys=%s&v=%s",
                Uri.encode(account), Uri.encode(key), deviceId, ApiUrls.getChannel(InitActivity.this), DeviceInfo.getDeviceInfo(), Prefs
                        .getVersionCode(InitActivity.this));
        loginRequest = new BaseStringRequest(url, response -> {
            ErrorCode<Long> result = ResultParser.parseCountResult(response);
            // Code 0 is success, and its data is the VIP expiry, kept on the application singleton
            // for other screens.
            if (result.getCode() == 0) {
                LRApplication.getInstance().vipExpireTime = result.getData();
                long endTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                long useTime = endTime - startTime;
                //开机画面至少显示1500毫秒
                if (useTime < 1500) {
                    delaySubscription = Observable.timer(1500 - useTime, TimeUnit.MILLISECONDS)
                            .subscribe(o -> goToMain());
                } else {
                    goToMain();
                }
            } else {
                // Any nonzero code sends the user to login with the account prefilled. Because the
                // account matches the saved one, LoginActivity also refills the saved key.
                LoginActivity.start(InitActivity.this, account);
                finish();
            }
        }, error -> {
            LoginActivity.start(InitActivity.this, account);
            finish();
        });
        VolleySingleton.getInstance(InitActivity.this).addToRequestQueue(loginRequest);
    }

    /**
     * Shared exit for both the immediate and the delayed success paths; finishing keeps the splash
     * out of the back stack.
     */
    public final void goToMain() {
        MainTestActivity.start(InitActivity.this);
        finish();
    }
}
