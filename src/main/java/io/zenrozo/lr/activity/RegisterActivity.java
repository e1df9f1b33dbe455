/*
 * Registers a phone-number account with an SMS verification code. The send button checks for an
 * 11-character number, locks the number field, asks SMSSDK for a code and starts a 60-second
 * countdown that keeps the button disabled. SDK callbacks are moved onto the main looper, and one
 * event/result combination unlocks the field and button again. The register button validates the
 * fields and requires the account to still equal the number the code was sent to. It then sends
 * the hashed key with the code; on success it stores the VIP expiry, saves account and hashed key,
 * and opens MainTestActivity. onDestroy unregisters the SMS handler, stops the countdown and
 * cancels any pending registration.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.DeviceInfo;
import app.util.KeyboardUtils;
import app.util.Md5Util;
import app.util.PermissionUtil;
import app.util.Prefs;
import app.util.PreferenceUtil;
import app.util.ShakeAnimator;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.browser.X5BrowserActivity;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;

import java.util.concurrent.TimeUnit;

public class RegisterActivity extends BaseActivity {

    /**
     * Requested once at the end of onCreate with request code 0; this class does not handle the
     * permission result.
     */
    public static String[] permissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * False while a countdown runs; the send listener returns at once when it is false.
     */
    public boolean sendEnabled = true;

    public EditText accountInput;
    public View rootView;
    public EditText codeInput;
    public EditText keyInput;

    public io.reactivex.disposables.Disposable countdownSubscription;
    public TextView sendButton;
    /**
     * phone is set only when a code is sent, so it records which number the code belongs to; code
     * and key are set just before requestRegister builds its URL.
     */
    public String phone, code, key;

    public CustomDialog loadingDialog;
    public StringRequest registerRequest;

    @Override
    public void onBackPressed() {
        // With the loading dialog up, back only closes the dialog; the registration request keeps
        // running and its callbacks still fire.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = LayoutInflater.from(this).inflate(R.layout.activity_register, null);
        setContentView(rootView);

        CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
        // Outside taps cannot close the progress dialog, leaving back as the only way to dismiss
        // it.
        builder.setCanceledOnTouchOutside(false);
        builder.setContentView(new ProgressDialogView());
        builder.setAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        loadingDialog = builder.create();

        accountInput = findView(R.id.account);
        // Pre-filled from the first parameter given to start(), for example when arriving from the
        // login screen.
        String account = getIntent().getStringExtra("account");
        if (!StringUtils.isEmpty(account)) {
            accountInput.setText(account);
        }
        sendButton = findView(R.id.send);
        codeInput = findView(R.id.code);
        keyInput = findView(R.id.key);
        findView(R.id.login).setOnClickListener(view -> {
            // The typed number is carried to the login screen, and this activity finishes so it is
            // not left behind in the back stack.
            LoginActivity.start(this, accountInput.getText().toString().trim());
            finish();
        });
        setOnClick(R.id.problem, (v) -> X5BrowserActivity.start(this, "file:///android_asset/help/user.html"));
        setOnClick(R.id.privacy, (v) -> X5BrowserActivity.start(this, "file:///android_asset/help/privacy.html"));
        sendButton.setOnClickListener(view -> {
            if (!sendEnabled) {
                return;
            }
            // Clears any earlier code, since a new one is about to be requested.
            codeInput.setText("");
            String enteredPhone = accountInput.getText().toString().trim();
            // Only the trimmed length is checked: "13800000000" (11 characters) passes, while 10
            // or 12 characters get a toast and a shake; digits are not validated.
            if (StringUtils.isEmpty(enteredPhone) || enteredPhone.length() != 11) {
                Toast.makeText(RegisterActivity.this, R.string.register_account_not_cn, Toast.LENGTH_LONG).show();
                accountInput.requestFocus();
                ShakeAnimator.shakeView(accountInput);
            } else {
                sendEnabled = false;
                accountInput.setEnabled(false);
                phone = enteredPhone;
                // The number goes to the SDK with country code "86"; success or failure arrives
                // later through smsEventHandler.
                sendVerificationCode("86", phone);
                // interval emits 0, 1, 2 and so on, one per second, so the label reads "60s" at
                // index 0 and "0s" at index 60; index 61 disposes the timer and re-enables sending
                // about 62 seconds after the tap.
                countdownSubscription = io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(index -> {
                            if (index > 60) {
                                countdownSubscription.dispose();
                                sendEnabled = true;
                                sendButton.setText(getResources().getString(R.string.register_code_send_again));
                                accountInput.setEnabled(true);
                            } else {
                                sendButton.setText(String.format("%ss", 60 - index));
                            }
                        });
            }
        });
        findView(R.id.register).setOnClickListener(view -> register());
        // Permissions are requested, then the SMS handler is registered for the rest of the
        // activity's life.
        PermissionUtil.requestPermissions(this, permissions, 0);
        SMSSDK.registerEventHandler(smsEventHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(smsEventHandler);
        if (countdownSubscription != null && !countdownSubscription.isDisposed()) {
            countdownSubscription.dispose();
        }
        if (registerRequest != null && !registerRequest.isCanceled()) {
            registerRequest.cancel();
        }
    }

    public final void sendVerificationCode(String country, String phone) {
        SMSSDK.getVerificationCode(country, phone);
    }

    public final void register() {
        String account = accountInput.getText().toString().trim();
        if (StringUtils.isEmpty(account)) {
            accountInput.requestFocus();
            ShakeAnimator.shakeView(accountInput);
            return;
        }
        // A null phone means no code has been requested yet, so the code field is shaken.
        if (StringUtils.isEmpty(phone)) {
            codeInput.requestFocus();
            ShakeAnimator.shakeView(codeInput);
            return;
        }
        // The number was edited after the code was sent; the stale code is cleared and the account
        // field shaken.
        if (!phone.equals(account)) {
            codeInput.setText("");
            ShakeAnimator.shakeView(accountInput);
            return;
        }
        String code = codeInput.getText().toString().trim();
        if (StringUtils.isEmpty(code)) {
            codeInput.requestFocus();
            ShakeAnimator.shakeView(codeInput);
            return;
        }
        String key = keyInput.getText().toString().trim();
        if (StringUtils.isEmpty(key)) {
            keyInput.requestFocus();
            ShakeAnimator.shakeView(keyInput);
            return;
        }

        //开始注册
        this.key = key;
        this.code = code;
        // The countdown is stopped right after queuing, so if registration fails the user can
        // request a new code at once.
        requestRegister();
        sendEnabled = true;
        if (countdownSubscription != null && !countdownSubscription.isDisposed()) {
            countdownSubscription.dispose();
        }
        sendButton.setText(R.string.register_code_send_again);
        KeyboardUtils.hideKeyboard(this);
        loadingDialog.show();
    }

    public final void requestRegister() {
        String deviceId = AbilityCalculator.getDeviceId(this);
        // The key is sent as its MD5 digest and only the phone is Uri-encoded; the code and device
        // id go in as they are.
        String url = String.format("https://api.service.example:8080/lr/user?action=register&a=%s&p=%s&d=%s&c=%s&ch=%s&sys=%s&v=%s",
                Uri.encode(phone),
                Md5Util.md5Safe(key),
                deviceId,
                code,
                ApiUrls.getChannel(this),
                DeviceInfo.getDeviceInfo(),
                Prefs.getVersionCode(this));
        registerRequest = new BaseStringRequest(
                url,
                response -> {
                    loadingDialog.dismiss();
                    // A zero code carries a Long, which becomes the VIP expiry before the user is
                    // logged in; any other code shows the server's message.
                    ErrorCode<Long> result = ResultParser.parseCountResult(response);
                    if (result.getCode() == 0) {
                        //注册成功并登录成功
                        //保存会员到期时间
                        LRApplication.getInstance().vipExpireTime = result.getData();
                        //保存账户信息，并跳转到主界面
                        saveLoginAndEnter();
                    } else {
                        Snackbar.make(rootView, result.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, (error) -> {
            loadingDialog.dismiss();
            // Fallback text for the failure message when the Volley error has no message of its
            // own.
            String info = "2";
            if (error != null && !StringUtils.isEmpty(error.getMessage())) {
                info = error.getMessage();
            }
            Snackbar.make(rootView, getString(R.string.register_failed, info), Snackbar.LENGTH_LONG).show();
        }
        );
        // Volley's DefaultRetryPolicy: a 7500 ms timeout, one retry and a multiplier of 1.0, so at
        // most two attempts of 7.5 s each.
        registerRequest.setRetryPolicy(new DefaultRetryPolicy(7500, 1, 1.0f));
        VolleySingleton.getInstance(RegisterActivity.this).addToRequestQueue(registerRequest);
    }

    public final void saveLoginAndEnter() {
        PreferenceUtil.putString(this, R.string.account, phone);
        // The same MD5 digest sent at registration is what gets stored, never the raw key.
        PreferenceUtil.putString(this, R.string.key, Md5Util.md5Safe(key));
        MainTestActivity.start(this);
        finish();
    }

    public EventHandler smsEventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, int result, Object data) {
            // The SDK's event, result and data are packed into a Message so that the view updates
            // below run on the main looper, whatever thread calls afterEvent.
            Message msg = new Message();
            msg.arg1 = event;
            msg.arg2 = result;
            msg.obj = data;

            Handler handler = new Handler(Looper.getMainLooper(), smsMessage -> {
                int smsEvent = smsMessage.arg1;
                int smsResult = smsMessage.arg2;
                Object smsData = smsMessage.obj;
                //发送验证码失败时恢复输入框和发送按钮
                if (smsEvent == 2 && smsResult != -1) {
                    ((Throwable) smsData).printStackTrace();
                    // Undoes what the send button locked: the field is re-enabled and focused, the
                    // countdown is stopped and sending is allowed again.
                    accountInput.requestFocus();
                    accountInput.setEnabled(true);
                    ShakeAnimator.shakeView(accountInput);
                    sendEnabled = true;
                    if (countdownSubscription != null && !countdownSubscription.isDisposed()) {
                        countdownSubscription.dispose();
                    }
                    sendButton.setText(R.string.register_code_send_again);
                }
                // Returning false lets Handler.handleMessage run as well; on a plain Handler that
                // does nothing.
                return false;
            });
            handler.sendMessage(msg);
        }
    };

    public static void start(Context context, String... parameters) {
        Intent intent = new Intent(context, RegisterActivity.class);
        // Only the first parameter is used, as the pre-filled account; any others are ignored.
        if (parameters != null && parameters.length > 0) {
            intent.putExtra("account", parameters[0]);
        }
        context.startActivity(intent);
    }
}
