/*
 * Resets a password by phone: the user enters an 11-character number, sendCode asks SMSSDK to text
 * a code and starts a 60-second countdown that locks the number field, and submitForm sends the
 * number, code and new password to the server. The number the code went to is remembered in
 * account, and submitForm rejects a form whose typed number differs from it. SMS results reach
 * smsEventHandler and are moved to the main thread, where a failed send unlocks the form and stops
 * the countdown. On success the credentials are saved and MainActivity takes over, and onDestroy
 * releases the handler, timer and request.
 */
package io.zenrozo.lr.activity;

import android.Manifest;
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

import com.android.volley.Request;

import app.base.ui.activity.BaseActivity;

import app.api.AbilityCalculator;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.KeyboardUtils;
import app.util.Md5Util;
import app.util.PermissionUtil;
import app.util.PreferenceUtil;
import app.util.ShakeAnimator;
import app.util.StringUtils;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * 忘记密码.
 *
 */
public class ForgetActivity extends BaseActivity {

  public static String[] REQUIRED_PERMISSIONS = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.ACCESS_COARSE_LOCATION};

  public View rootView;
  public CustomDialog loadingDialog;

  public EditText accountInput;
  public EditText codeInput;
  public EditText keyInput;

  /**
   * The number the code was last sent to, or the one passed to start. submitForm compares the
   * typed number with it, and requestForgetPassword sends it.
   */
  public String account;
  public String code;
  public String key;
  /**
   * Gate for sendCode. It is false from a send until the countdown ends, an SMS failure arrives,
   * or a form is submitted.
   */
  public boolean sendEnabled = true;

  public TextView sendView;

  /**
   * Kept so onDestroy can cancel a request that is still pending.
   */
  public Request forgetRequest;
  /**
   * Per-second countdown started by sendCode. It is disposed when it expires, on an SMS failure,
   * on submit and in onDestroy.
   */
  public Disposable countdownDisposable;
  /**
   * SMSSDK may call afterEvent off the main thread, so event, result and data are copied into a
   * Message. A Handler on the main looper then handles it before any view is touched.
   */
  public EventHandler smsEventHandler = new EventHandler() {
    @Override
    public void afterEvent(int event, int result, Object data) {
      // 将结果发送到UI线程处理
      Message msg = new Message();
      msg.arg1 = event;
      msg.arg2 = result;
      msg.obj = data;
      new Handler(Looper.getMainLooper(), message -> {
        int msgEvent = message.arg1;
        int msgResult = message.arg2;
        Object msgData = message.obj;
        // Only event 2 with a result other than -1 is acted on, and it is treated as a failed
        // send. The dialog closes, the number field is unlocked and shaken, and the countdown
        // stops so a new code can be requested at once. Every other event is ignored.
        if (msgEvent == 2 && msgResult != -1) {
          loadingDialog.dismiss();
          ((Throwable) msgData).printStackTrace();
          accountInput.requestFocus();
          accountInput.setEnabled(true);
          ShakeAnimator.shakeView(accountInput);
          sendEnabled = true;
          if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
          }
          sendView.setText(R.string.register_code_send_again);
        }
        return false;
      }).sendMessage(msg);
    }
  };

  /**
   * The account extra fills the number field and also becomes the remembered number. submitForm
   * then accepts that number without a new code request in this screen.
   */
  public static void start(Context context, String account) {
    Intent starter = new Intent(context, ForgetActivity.class);
    starter.putExtra("account", account);
    context.startActivity(starter);
  }

  /**
   * Back first closes the loading dialog only. The request keeps running, and its callback still
   * fires.
   */
  @Override
  public void onBackPressed() {
    if (loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept as the anchor for the result Snackbars.
    rootView = LayoutInflater.from(this).inflate(R.layout.activity_forget, null);
    setContentView(rootView);

    account = getIntent().getStringExtra("account");

    CustomDialog.CustomDialogBuilder dialogBuilder = CustomDialog.newBuilder(this);
    dialogBuilder.setCanceledOnTouchOutside(false);
    dialogBuilder.setContentView(new ProgressDialogView());
    dialogBuilder.setAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
    // The dialog cannot be closed by touching outside it, so back, handled in onBackPressed, is
    // the only way out.
    loadingDialog = dialogBuilder.create();

    accountInput = findView(R.id.account);
    if (!StringUtils.isEmpty(account)) {
      accountInput.setText(account);
    }
    sendView = findView(R.id.send);
    codeInput = findView(R.id.code);
    keyInput = findView(R.id.key);

    findView(R.id.send).setOnClickListener(view -> sendCode());

    findView(R.id.forget).setOnClickListener(view -> submitForm());

    findView(R.id.login).setOnClickListener(view -> {
      // Passes the number currently typed, not the remembered one.
      LoginActivity.start(ForgetActivity.this, accountInput.getText().toString().trim());
      finish();
    });

    findView(R.id.register).setOnClickListener(view -> {
      // Passes the remembered account, which is null when the screen was started without the
      // extra.
      RegisterActivity.start(this, new String[]{account});
      finish();
    });

    PermissionUtil.requestPermissions(this, REQUIRED_PERMISSIONS, 0);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Matches the registerEventHandler call in requestSmsCode.
    SMSSDK.unregisterEventHandler(smsEventHandler);
    if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
      countdownDisposable.dispose();
    }
    if (forgetRequest != null && !forgetRequest.isCanceled()) {
      forgetRequest.cancel();
    }
  }

  /**
   * Checks run in order: typed number present, a remembered number exists (none means no code was
   * requested, so the code field shakes), the two numbers match, code present, password present. A
   * mismatch clears the code, because it was sent to the other number. Only after every check
   * passes are code and key stored and the request fired.
   */
  public final void submitForm() {
    String account = accountInput.getText().toString().trim();
    if (StringUtils.isEmpty(account)) {
      accountInput.requestFocus();
      ShakeAnimator.shakeView(accountInput);
      return;
    }
    // 验证码接口的手机号比较是否匹配
    if (StringUtils.isEmpty(this.account)) {
      codeInput.requestFocus();
      ShakeAnimator.shakeView(codeInput);
      return;
    } else if (!this.account.equals(account)) {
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
    this.key = key;
    this.code = code;
    requestForgetPassword();

    // The request is asynchronous, so these lines unlock sending and stop the countdown at once,
    // before any reply. The dialog stays up until a callback dismisses it.
    sendEnabled = true;
    accountInput.setEnabled(true);
    if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
      countdownDisposable.dispose();
    }
    sendView.setText(R.string.register_code_send_again);

    KeyboardUtils.hideKeyboard(this);
    loadingDialog.show();
  }

  public final void requestForgetPassword() {
    String deviceId = AbilityCalculator.getDeviceId(this);
    // The number is URL-encoded and the password is sent as Md5Util's digest. The device id and
    // code are inserted unchanged.
    String url = String.format("https://api.service.example:8080/lr/user?action=forget&a=%s&p=%s&d=%s&c=%s",
        Uri.encode(account), Md5Util.md5Safe(key), deviceId, code);
    forgetRequest = new BaseStringRequest(url, response -> {
      loadingDialog.dismiss();
      // Code 0 means success, and the Long in the result is stored as vipExpireTime.
      ErrorCode<Long> result = ResultParser.parseCountResult(response);
      if (result.getCode() == 0) {
        LRApplication.getInstance().vipExpireTime = result.getData();
        onForgetSucceeded();
      } else {
        // A nonzero server code is shown inside the message. A network error uses 2 in the same
        // message.
        Snackbar.make(rootView, getString(R.string.forget_failed, result.getCode()),
            Snackbar.LENGTH_LONG).show();
      }
    }, error -> {
      loadingDialog.dismiss();
      Snackbar.make(rootView, getString(R.string.forget_failed, 2), Snackbar.LENGTH_LONG)
          .show();
    });
    VolleySingleton.getInstance(this).addToRequestQueue(forgetRequest);
  }

  public final void sendCode() {
    // Ignored while a countdown is running.
    if (!sendEnabled) {
      return;
    }
    codeInput.setText("");
    String account = accountInput.getText().toString().trim();
    // Only the length is checked, not the characters: "1380013800" (10 characters) is rejected,
    // and any 11 characters pass.
    if (StringUtils.isEmpty(account) || account.length() != 11) {
      Toast.makeText(this, R.string.register_account_not_cn, Toast.LENGTH_LONG).show();
      accountInput.requestFocus();
      ShakeAnimator.shakeView(accountInput);
      return;
    }
    sendEnabled = false;
    accountInput.setEnabled(false);
    // Stored before the SMS request, so submitForm matches against the number the code was sent
    // to.
    this.account = account;

    requestSmsCode("86", this.account);

    // interval emits 0, 1, 2 … starting one second after subscribe. The label shows "60s" at tick
    // 0 and "0s" at tick 60, and tick 61, about 62 seconds after the tap, re-enables sending.
    countdownDisposable = Observable.interval(1L, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread()).subscribe(interval -> {
          if (interval > 60L) {
            // countdownDisposable is already assigned here, because the first tick comes a second
            // after subscribe returns.
            countdownDisposable.dispose();
            sendEnabled = true;
            sendView.setText(getResources().getString(R.string.register_code_send_again));
            accountInput.setEnabled(true);
          } else {
            sendView.setText(String.format("%ss", 60L - interval));
          }
        });
  }

  /**
   * Registers the shared handler on every code request, while onDestroy unregisters it once.
   */
  public final void requestSmsCode(String countryCode, String phone) {
    // 注册一个事件回调，用于处理发送验证码操作的结果
    SMSSDK.registerEventHandler(smsEventHandler);
    // 触发操作
    SMSSDK.getVerificationCode(countryCode, phone);
  }

  /**
   * Saves the number and the MD5 of the password under the keys GuideActivity.autoLogin reads, so
   * a later launch can log in without this form.
   */
  public final void onForgetSucceeded() {
    PreferenceUtil.putString(this, R.string.account, account);
    PreferenceUtil.putString(this, R.string.key, Md5Util.md5Safe(key));

    MainActivity.start(this);
    finish();
  }
}
