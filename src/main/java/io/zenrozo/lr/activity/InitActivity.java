package io.zenrozo.lr.activity;

import android.graphics.Color;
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

/**
 * app的开机画面
 */
public class InitActivity extends BaseActivity {

    public StringRequest loginRequest;
    public e.b.g.b_2 delaySubscription;
    public e.b.g.b_2 imageSubscription;
    public long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        //显示引导页
        boolean inited = PreferenceUtil.getBoolean(this, R.string.inited, false);
        int initedVersion = PreferenceUtil.getInt(this, R.string.inited_version, -1);
        int currentVersion = Prefs.getVersionCode(this);
        if (!inited || (initedVersion != currentVersion && currentVersion % 10 == 0)) {
            GuideActivity.start(this);
            finish();
        } else {
            //读取登录信息，并切换到主界面
            checkSavedLogin();
        }

        final ImageView imageView = (ImageView) findView(R.id.image);
        imageSubscription = e.b.b_2.b(0, TimeUnit.MILLISECONDS)
                .a(e.b.f.b.a_2.a())
                .a(o -> {
                    imageView.setImageResource(R.drawable.init_top);
                    applyColor(Color.parseColor("#8422db"));
                    imageSubscription.a();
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

        if (delaySubscription != null && !delaySubscription.b())
            delaySubscription.a();

        if (imageSubscription != null && !imageSubscription.b())
            imageSubscription.a();

        super.onDestroy();
    }

    /**
     * 检查保存的账号、密码
     */
    public final void checkSavedLogin() {
        String account = PreferenceUtil.getString(InitActivity.this, R.string.account, null);
        String key = PreferenceUtil.getString(InitActivity.this, R.string.key, null);
        if (!StringUtils.isEmpty(account) && !StringUtils.isEmpty(key)) {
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

        String url = String.format("http://api.backend.example:8080/lr/user?action=login&a=%s&p=%s&d=%s&ch=%s&sys=%s&v=%s",
                account, key, deviceId, ApiUrls.getChannel(InitActivity.this), DeviceInfo.getDeviceInfo(), Prefs
                        .getVersionCode(InitActivity.this));
        loginRequest = new BaseStringRequest(url, response -> {
            ErrorCode<Long> result = ResultParser.parseCountResult(response);
            if (result.getCode() == 0) {
                LRApplication.getInstance().userId = result.getData();
                long endTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                long useTime = endTime - startTime;
                //开机画面至少显示1500毫秒
                if (useTime < 1500) {
                    delaySubscription = e.b.b_2.b(1500 - useTime, TimeUnit.MILLISECONDS)
                            .a(o -> goToMain());
                } else {
                    goToMain();
                }
            } else {
                LoginActivity.start(InitActivity.this, account);
                finish();
            }
        }, error -> {
            LoginActivity.start(InitActivity.this, account);
            finish();
        });
        VolleySingleton.getInstance(InitActivity.this).addToRequestQueue(loginRequest);
    }

    public final void goToMain() {
        MainTestActivity.start4(InitActivity.this);
        finish();
    }
}
