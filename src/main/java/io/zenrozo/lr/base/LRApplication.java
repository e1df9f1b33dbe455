/*
 * Application object that keeps session state shared by every screen and exposes it through a
 * static instance.
 */
package io.zenrozo.lr.base;

import android.app.Application;

import io.zenrozo.lr.model.Baby;

public class LRApplication extends Application {
    private static LRApplication instance;

    // 会员到期时间(ms)，-1 为不是会员；登录、注册、找回密码和支付回调写入
    public long vipExpireTime = -1;
    // 当前宝贝，含主页读到的 all / remain 等
    public Baby currentBaby;
    // 图片和声音服务器的地址格式，更多界面可切换
    public String baseUrlFormat = "http://d.vendor.example/iphone/%s";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getInstance returns null until the application has been created.
        instance = this;
    }

    public static LRApplication getInstance() {
        return instance;
    }
}
