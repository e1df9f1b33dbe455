/*
 * Shows a three-page intro and sends a one-time install report. onCreate inflates the pages and
 * hands them to a PagerAdapter, which fills each page from the same index of three parallel
 * arrays, and a circle indicator tracks and drives the pager. Only the last page shows login and
 * register buttons. Both mark the guide as seen; register opens RegisterActivity, while login
 * tries stored credentials and opens MainTestActivity on success or LoginActivity otherwise. The
 * install flag is set only on a code 0 reply, so a failed report is sent again the next time this
 * screen opens.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;

import app.base.ui.activity.BaseActivity;

import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.DeviceInfo;
import app.util.Prefs;
import app.util.PreferenceUtil;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.circlenavigator.CircleNavigator;

/**
 * 引导页.
 *
 */
public class GuideActivity extends BaseActivity {

  public ViewPager viewPager;

  public StringRequest installRequest;
  public StringRequest loginRequest;

  /**
   * guideImages, titleResIds, subtitleResIds and pages must be the same length. getCount uses
   * guideImages.length, and every array is indexed by the same position.
   */
  public int[] guideImages = new int[]{
      R.drawable.guide_01,
      R.drawable.guide_02,
      R.drawable.guide_03};
  public int[] titleResIds = new int[]{
      R.string.guide_title_01,
      R.string.guide_title_02,
      R.string.guide_title_03};
  public int[] subtitleResIds = new int[]{
      R.string.guide_sub_title_01,
      R.string.guide_sub_title_02,
      R.string.guide_sub_title_03};
  /**
   * Filled with three inflated views in onCreate before the adapter is set. instantiateItem reuses
   * these views instead of inflating new ones.
   */
  public List<View> pages = new ArrayList<>();
  public PagerAdapter pagerAdapter = new PagerAdapter() {
    @Override
    public int getCount() {
      return guideImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page view is its own key, as instantiateItem returns the view itself.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View page = pages.get(position);
      ImageView imageView = findView(page, R.id.image);
      imageView.setImageResource(guideImages[position]);
      TextView titleView = findView(page, R.id.title);
      titleView.setText(titleResIds[position]);
      TextView subtitleView = findView(page, R.id.title_second);
      // The subtitle is set as a hint, not as text.
      subtitleView.setHint(subtitleResIds[position]);
      View bottomView = findView(page, R.id.bottom_container);

      // True only for position 2, the last page.
      if (position == guideImages.length - 1) {
        bottomView.setVisibility(View.VISIBLE);
        View loginView = findView(page, R.id.login);
        loginView.setOnClickListener(view -> {
          // The button disables itself on the first tap, so a double tap cannot start two logins.
          if (!loginView.isEnabled()) {
            return;
          }
          loginView.setEnabled(false);
          markInited();
          autoLogin();
        });
        View registerView = findView(page, R.id.register);
        registerView.setOnClickListener(view -> {
          if (!registerView.isEnabled()) {
            return;
          }
          registerView.setEnabled(false);
          RegisterActivity.start(GuideActivity.this);
          markInited();
          finish();
        });
      } else {
        bottomView.setVisibility(View.GONE);
      }
      container.addView(page);
      return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the view by position, matching the view instantiateItem added for that position.
      container.removeView(pages.get(position));
    }
  };

  public static void start(Context context) {
    Intent starter = new Intent(context, GuideActivity.class);
    context.startActivity(starter);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_guide);

    viewPager = findView(R.id.pager);
    pages.add(LayoutInflater.from(this).inflate(R.layout.guide_item, null));
    pages.add(LayoutInflater.from(this).inflate(R.layout.guide_item, null));
    pages.add(LayoutInflater.from(this).inflate(R.layout.guide_item, null));
    viewPager.setAdapter(pagerAdapter);

    MagicIndicator indicator = findView(R.id.indicator);
    CircleNavigator circleNavigator = new CircleNavigator(this);
    circleNavigator.setCircleCount(guideImages.length);
    circleNavigator.setNormalCircleColor(Color.LTGRAY);
    circleNavigator.setSelectedCircleColor(getResources().getColor(R.color.colorAccent));
    circleNavigator.setCircleClickListener(position -> viewPager.setCurrentItem(position));
    indicator.setNavigator(circleNavigator);
    ViewPagerHelper.bind(indicator, viewPager);

    // Only reportInstall's success callback sets this flag.
    if (!PreferenceUtil.getBoolean(this, R.string.send_install, false)) {
      reportInstall();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (loginRequest != null && !loginRequest.isCanceled()) {
      loginRequest.cancel();
    }
    if (installRequest != null && !installRequest.isCanceled()) {
      installRequest.cancel();
    }
  }

  /**
   * Stores the inited flag and the current version code under inited_version.
   */
  public final void markInited() {
    PreferenceUtil.putBoolean(this, R.string.inited, true);
    PreferenceUtil.putInt(this, R.string.inited_version, Prefs.getVersionCode(this));
  }

  /**
   * Reads the keys ForgetActivity.onForgetSucceeded writes. If either is missing, LoginActivity
   * opens with nothing filled in.
   */
  public final void autoLogin() {
    String account = PreferenceUtil.getString(this, R.string.account, null);
    String key = PreferenceUtil.getString(this, R.string.key, null);
    if (StringUtils.isEmpty(account) || StringUtils.isEmpty(key)) {
      LoginActivity.start(this, null);
      finish();
    } else {
      loginWithCredentials(account, key);
    }
  }

  /**
   * The stored key, already a digest, is sent URL-encoded as p, together with channel, system name
   * and version code. Code 0 stores vipExpireTime and opens MainTestActivity. Any other code, or a
   * network error, opens LoginActivity with the account filled in, and the activity finishes in
   * every case.
   */
  public final void loginWithCredentials(final String account, String key) {
    String deviceId = AbilityCalculator.getDeviceId(this);
    String url = String.format("https://api.service.example:8080/lr/user?action=login&a=%s&p=%s&d=%s&ch=%s&sys=%s&v=%s",
        Uri.encode(account), Uri.encode(key), deviceId, ApiUrls.getChannel(this), DeviceInfo.getSystemName(), Prefs.getVersionCode(this));
    loginRequest = new BaseStringRequest(url, response -> {
      ErrorCode<Long> result = ResultParser.parseCountResult(response);
      if (result.getCode() == 0) {
        LRApplication.getInstance().vipExpireTime = result.getData();
        MainTestActivity.start(GuideActivity.this);
        finish();
      } else {
        LoginActivity.start(GuideActivity.this, account);
        finish();
      }
    }, error -> {
      LoginActivity.start(GuideActivity.this, account);
      finish();
    });
    VolleySingleton.getInstance(this).addToRequestQueue(loginRequest);
  }

  /**
   * Errors are ignored, so send_install stays false and the report is sent again on a later
   * onCreate.
   */
  public final void reportInstall() {
    String url = String.format("https://api.service.example:8080/lr/install?channel=%s&d=%s&sys=%s",
        ApiUrls.getChannel(this), AbilityCalculator.getDeviceId(this), DeviceInfo.getSystemName());
    installRequest = new BaseStringRequest(url, response -> {
      ErrorCode<?> result = ResultParser.parseErrorCode(response);
      if (result.getCode() == 0) {
        PreferenceUtil.putBoolean(GuideActivity.this, R.string.send_install, true);
      }
    }, error -> {
    });
    VolleySingleton.getInstance(this).addToRequestQueue(installRequest);
  }
}
