/*
 * Login screen that checks the typed account and key, sends the login request, and on success
 * stores the VIP expiry and opens the main screen. When it is started with the saved account, the
 * stored key, which is already an MD5 value, is placed in the key box. The rememberAccount flag is
 * set by any edit to either box. It decides whether the key is hashed before sending and whether
 * credentials are saved. The register and forget buttons pass the trimmed account on and close
 * this screen.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.toolbox.StringRequest;

import app.network.BaseStringRequest;
import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.base.ui.activity.BaseActivity;
import app.update.UpdateChecker;
import app.util.DeviceInfo;
import app.util.KeyboardUtils;
import app.util.Md5Util;
import app.util.Prefs;
import app.util.PreferenceUtil;
import app.util.ShakeAnimator;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;

public class LoginActivity extends BaseActivity {

    public EditText accountInput;
    public EditText keyInput;

    public CustomDialog loader;
    public StringRequest loginRequest;

    /**
     * False while both boxes still hold only the prefilled text or nothing; set to true on the
     * first text change in either box and never reset.
     */
    public boolean rememberAccount = false;
    public View rootView;

    public static void start(Context context, String account) {
        Intent starter = new Intent(context, LoginActivity.class);
        if (!StringUtils.isEmpty(account)) {
            starter.putExtra("account", account);
        }
        context.startActivity(starter);
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible loader without cancelling the request; only a second back
        // leaves the screen.
        if (loader.isShowing()) {
            loader.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_login, null);
        setContentView(rootView);

        accountInput = findView(R.id.account);
        keyInput = findView(R.id.key);

        String passedAccount = getIntent().getStringExtra("account");
        // The saved key is filled in only when the passed account equals the saved account, so
        // another account never receives that key.
        if (!StringUtils.isEmpty(passedAccount)) {
            accountInput.setText(passedAccount);
            String savedAccount = PreferenceUtil.getString(this, R.string.account, "");
            if (!StringUtils.isEmpty(savedAccount) && savedAccount.equals(passedAccount)) {
                String savedKey = PreferenceUtil.getString(this, R.string.key, "");
                keyInput.setText(savedKey);
            }
        }
        // The listeners are attached after the prefill above, so setText does not count as an edit
        // and leaves rememberAccount false.
        accountInput.addTextChangedListener(textWatcher);
        keyInput.addTextChangedListener(textWatcher);

        CustomDialog.CustomDialogBuilder loaderBuilder = CustomDialog.newBuilder(this);
        // Outside taps cannot dismiss the loader; the back press handler above is the only way to
        // close it early.
        loaderBuilder.setCanceledOnTouchOutside(false);
        loaderBuilder.setContentView(new ProgressDialogView());
        loaderBuilder.setAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        loader = loaderBuilder.create();

        findView(R.id.login).setOnClickListener(view -> attemptLogin());

        findView(R.id.register).setOnClickListener(view -> {
            // The register screen receives the trimmed account wrapped in a one-element array.
            RegisterActivity.start(LoginActivity.this, new String[]{accountInput.getText().toString().trim()});
            finish();
        });

        findView(R.id.forget).setOnClickListener(view -> {
            ForgetActivity.start(LoginActivity.this, accountInput.getText().toString().trim());
            finish();
        });

        //自检更新
        String updateUrl = ApiUrls.buildUpdateUrl(d.e.a.b.a_2.b(getApplicationContext()));
        UpdateChecker.checkUpdate(this, updateUrl, false, false);
    }

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            rememberAccount = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loginRequest != null && !loginRequest.isCanceled()) {
            loginRequest.cancel();
        }
    }

    public final void attemptLogin() {
        String account = accountInput.getText().toString().trim();
        // The account must be exactly 11 characters after trimming; any other length shakes the
        // box and stops here.
        if (StringUtils.isEmpty(account) || account.length() != 11) {
            accountInput.requestFocus();
            ShakeAnimator.shakeView(accountInput);
            return;
        }

        String key = keyInput.getText().toString().trim();
        // The key needs at least six characters after trimming, so a 5-character key is rejected
        // with a shake.
        if (StringUtils.isEmpty(key) || key.length() < 6) {
            keyInput.requestFocus();
            ShakeAnimator.shakeView(keyInput);
            return;
        }

        KeyboardUtils.hideKeyboard(LoginActivity.this);
        requestLogin(account, key);
    }

    public final void requestLogin(final String account, final String key) {
        loader.show();
        final String deviceId = AbilityCalculator.getDeviceId(LoginActivity.this);
        //输入框未被修改时，密码框中已是保存的md5值
        final String hashedKey = rememberAccount ? Md5Util.md5Safe(key) : key;
        String url = String.format("https://api.backend.example:8080/lr/user?action=login&a=%s&p=%s&d=%s&ch=%s&sys" +
                        "=%s&v=%s",
                Uri.encode(account), Uri.encode(hashedKey), deviceId, ApiUrls.getChannel(LoginActivity.this), DeviceInfo.getDeviceInfo(),
                Prefs.getVersionCode(LoginActivity.this));
        loginRequest = new BaseStringRequest(url, response -> {
            loader.dismiss();
            ErrorCode<Long> result = ResultParser.parseCountResult(response);
            if (result.getCode() == 0) {
                LRApplication.getInstance().vipExpireTime = result.getData();
                saveAndEnter(account, key);
            } else {
                // The failure message is formatted with the server's result code, while network
                // errors use the fixed value 2.
                Snackbar.make(rootView, LoginActivity.this.getString(R.string
                        .login_failed, result.getCode()), Snackbar.LENGTH_LONG).show();
            }
        }, error -> {
            loader.dismiss();
            Snackbar.make(rootView, LoginActivity.this.getString(R.string.login_failed, 2), Snackbar
                    .LENGTH_LONG).show();
        });
        VolleySingleton.getInstance(LoginActivity.this).addToRequestQueue(loginRequest);
    }

    public final void saveAndEnter(String account, String key) {
        // Credentials are persisted only after an edit, and the key is stored hashed. This hashed
        // form is what InitActivity sends and what the prefill path puts back.
        if (rememberAccount) {
            PreferenceUtil.putString(LoginActivity.this, R.string.account, account);
            PreferenceUtil.putString(LoginActivity.this, R.string.key, Md5Util.md5Safe(key));
        }
        MainTestActivity.start(this);
        finish();
    }
}
