/*
 * Shows the score for one finished test item. Launchers pass the item and its recorded data
 * through start(). onCreate reads them, together with the current baby and the stored account and
 * key, and then calls loadScore(). loadScore() sends the data summary to the server. A successful
 * reply becomes a stats map, and showResultFragment() picks the fragment for the item's type. A
 * failed reply leaves the empty view in its exception state, and tapping it retries the request.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.support.v4.app.FragmentTransaction;

import com.android.volley.toolbox.StringRequest;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import ui.dialog.ListDialogView;
import app.listener.ResultOptionsDialogListener;
import app.util.Logger;
import app.util.PreferenceUtil;
import app.api.ResultParser;
import app.api.ScoreCalculator;
import app.network.BaseStringRequest;

import io.zenrozo.base.fragment.BaseFragment;
import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.lr.R;
import io.zenrozo.lr.fragment.ResultL1Fragment;
import io.zenrozo.lr.fragment.ResultL2Fragment;
import io.zenrozo.lr.fragment.ResultL3Fragment;
import io.zenrozo.lr.fragment.ResultR1Fragment;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.Item;
import io.zenrozo.lr.model.LRData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResultActivity extends BaseActivity {

  /**
   * The extra keys "item" and "result" must match the ones onCreate reads back. The list is passed
   * as an ArrayList so that it can travel as a Serializable extra.
   */
  public static void start(Context context, Item item, ArrayList<LRData> data) {
    Intent i = new Intent(context, ResultActivity.class);
    i.putExtra("item", item);
    i.putExtra("result", data);
    context.startActivity(i);
  }

  public Item item;
  public ArrayList<LRData> results;
  public StringRequest request;
  public Baby baby;
  public String account;
  public String key;
  public EmptyView emptyView;

  public final List<ListDialogView.ListItem> shareItems = new ArrayList<>();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_result);

    item = (Item) getIntent().getSerializableExtra("item");
    results = (ArrayList<LRData>) getIntent().getSerializableExtra("result");

    // The baby, account and key come from preferences rather than from the intent. They are read
    // before the null check so that loadScore() can use them.
    baby = (Baby) PreferenceUtil.getObject(this, R.string.current_baby);
    account = PreferenceUtil.getString(this, R.string.account, "");
    key = PreferenceUtil.getString(this, R.string.key, "");

    // Without an item or result list there is nothing to score or display, so the screen closes
    // before any view is wired up.
    if (item == null || results == null) {
      finish();
      return;
    }

    findView(R.id.back).setOnClickListener(view -> {
      finish();
    });
    TextView titleView = findView(R.id.title);
    titleView.setText(item.getName());

    share();

    emptyView = findView(R.id.empty);
    // Taps retry only while the view shows an error. A tap during loading or on shown content does
    // nothing.
    emptyView.setOnClickListener(v -> {
      if (EmptyView.State.EXCEPTION == emptyView.getState()) {
        emptyView.showLoading();
        loadScore();
      }
    });

    loadScore();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Cancelling stops Volley from delivering a response after the activity is gone, when the
    // callback would otherwise touch destroyed views.
    if (request != null && !request.isCanceled()) {
      request.cancel();
    }
  }

  public final void loadScore() {
    final ScoreCalculator calculator = new ScoreCalculator(results);
    // Account and key are URL-encoded. The uuid, item name, total cost and summary are inserted
    // into the query as they are.
    final String url = String.format("https://api.service.example:8080/lr/baby?action=lr_score&a=%s&k=%s&uuid=%s&item=%s&cost=%s&detail=%s",
            Uri.encode(account), Uri.encode(key), baby.getUuid(), item.name(), calculator.getTotalCost(), calculator.getSummary());

    request = new BaseStringRequest(url, response -> {
      Logger.log(response);
      ErrorCode<HashMap<String, String>> data = ResultParser.parseStatsMap(response);
      // Only code 0 counts as success. Any other code shows the parser's message, and a transport
      // error shows the default exception state.
      if (data.getCode() == 0) {
        emptyView.showContent();
        final HashMap<String, String> statsMap = data.getData();
        // The locally computed total cost is added under "cost" so that the result fragment sees
        // it next to the server's stats.
        statsMap.put("cost", calculator.getTotalCost() + "");
        showResultFragment(statsMap);
      } else {
        emptyView.setException(data.getMessage());
      }
    }, error -> emptyView.showException());
    VolleySingleton.getInstance(this).addToRequestQueue(request);
  }

  /**
   * Adds the two share targets to shareItems, so it runs once, from onCreate. A second call would
   * list each target twice. The share button opens an 80%-width dialog that lists these targets.
   */
  public final void share() {
    shareItems.add(new ListDialogView.ListItem(BitmapFactory.decodeResource(getResources(), R.drawable.wechat_icon)
            , "发送给好友", null));
    shareItems.add(new ListDialogView.ListItem(BitmapFactory.decodeResource(getResources(), R.drawable.wechat_moments)
            , "分享到朋友圈", null));

    final String account = PreferenceUtil.getString(this, R.string.account, "");
    setOnClick(R.id.share, v -> {
      CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
      builder.setContentView(new ResultOptionsDialogListener(this, shareItems, account));
      builder.setBackgroundRes(R.color.white);
      builder.setWidthPercent(0.8f);
      builder.create().show();
    });
  }

  public final void showResultFragment(HashMap<String, String> map) {
    BaseFragment fragment;
    // L1, L2, L3 and R1 each map to their own fragment. Any other item, R2 for example, falls back
    // to the R1 layout.
    switch (item) {
      case L1:
        fragment = ResultL1Fragment.newInstance(results, map, baby);
        break;
      case L2:
        fragment = ResultL2Fragment.newInstance(results, map, baby);
        break;
      case L3:
        fragment = ResultL3Fragment.newInstance(results, map, baby);
        break;
      case R1:
        fragment = ResultR1Fragment.newInstance(results, map, baby);
        break;
      default:
        fragment = ResultR1Fragment.newInstance(results, map, baby);
        break;
    }
    FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
    // The fragment is added rather than replaced. This is enough because a success happens once
    // per screen: the retry path only runs after a failure.
    tx.add(R.id.fragment_container, fragment);
    tx.commit();
  }

}
