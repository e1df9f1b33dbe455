/*
 * Shows the user's gift offers as a one-column list. loadGifts fetches them with the stored
 * account and key, replaces gifts and refreshes GiftListAdapter. EmptyView meanwhile shows
 * loading, an empty message, or an error that can be tapped to retry. Each row either starts
 * WXPayEntryActivity for the gift or shows it as already ordered, and the image or detail link
 * opens X5BrowserActivity. An RxBus event tagged "gift" with event "success" reloads the list.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;

import com.squareup.picasso.Picasso;

import app.base.ui.activity.BaseActivity;

import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.ui.DividerItemDecoration;
import app.util.DeviceInfo;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.browser.X5BrowserActivity;
import io.zenrozo.lr.R;
import io.zenrozo.lr.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import io.reactivex.disposables.Disposable;

public class GiftListActivity extends BaseActivity {

  /**
   * Covers the list while loading, when the list is empty, or after an error.
   */
  public EmptyView emptyView;
  /**
   * Replaced as a whole on each successful load. The inner adapter reads the outer field, so it
   * sees the new list.
   */
  public List<HashMap<String, String>> gifts = new ArrayList<>();
  public GiftListAdapter adapter;

  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  public Disposable busSubscription;
  /**
   * At most one request is pending: loadGifts cancels the previous one before issuing another.
   */
  public StringRequest giftRequest;

  public static void start(Context context) {
    Intent intent = new Intent(context, GiftListActivity.class);
    context.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gift);
    setOnClick(R.id.back, view -> finish());
    emptyView = findView(R.id.empty);
    emptyView.setLoadingAnim(EmptyView.LoadingAnim.LineScalePulseOutIndicator);
    // Taps retry only from the exception state. Taps while loading or empty do nothing.
    emptyView.setOnClickListener(view -> {
      if (EmptyView.State.EXCEPTION == emptyView.getState()) {
        emptyView.showLoading();
        loadGifts();
      }
    });

    RecyclerView recyclerView = findView(R.id.recycler);
    // One vertical span, so the grid acts as a plain list whose rows may differ in height.
    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1,
        StaggeredGridLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new GiftListAdapter();
    recyclerView.setAdapter(adapter);

    // Row spacing of 10 dp, converted to pixels for the current density.
    recyclerView.addItemDecoration(DividerItemDecoration.create(this, 0, DeviceInfo.dpToPx(this, 10)));

    busSubscription = RxBus.get().register(EventType.class, eventType -> {
      if (eventType.tag.equals("gift") && eventType.getEvent().toString().equals("success")) {
        loadGifts();
      }
    });
    loadGifts();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // giftRequest is always assigned by the loadGifts call at the end of onCreate.
    if (!giftRequest.isCanceled()) {
      giftRequest.cancel();
    }
    RxBus.get().unregister(busSubscription);
  }

  /**
   * Each call resets the view to loading and replaces any pending request. Reloads from the bus
   * and from the retry tap can overlap, and only the latest one delivers a result.
   */
  public final void loadGifts() {
    emptyView.showLoading();
    String account = AbilityCalculator.getAccount(this);
    String key = AbilityCalculator.getKey(this);
    if (giftRequest != null) {
      giftRequest.cancel();
    }
    String url = String.format("https://api.service.example:8080/lr/gift?a=%s&k=%s&action=gift_list", Uri.encode(account), Uri.encode(key));
    giftRequest = new BaseStringRequest(url, response -> {
      // Code 0 carries a list of string maps, one per gift. Any other code, or a network error,
      // shows the exception state.
      ErrorCode<List<HashMap<String, String>>> result = ResultParser.parseMapList(response);
      if (result.getCode() == 0) {
        gifts = result.getData();
        // Must follow the assignment, because getItemCount reads the new list's size.
        adapter.notifyDataSetChanged();
        if (gifts.isEmpty()) {
          emptyView.setNull(getString(R.string.gift_none));
        } else {
          emptyView.showContent();
        }
      } else {
        emptyView.showException();
      }
    }, error -> emptyView.showException());
    VolleySingleton.getInstance(this).addToRequestQueue(giftRequest);
  }

  public class GiftListAdapter extends RecyclerView.Adapter<GiftListAdapter.GiftViewHolder> {

    public class GiftViewHolder extends RecyclerView.ViewHolder {

      public TextView titleView;
      public TextView titleDesView;
      public TextView desView;
      public ImageView imageView;
      public TextView introView;
      public TextView introDesView;
      public TextView detailView;
      public Button buyButton;

      public GiftViewHolder(View itemView) {
        super(itemView);
        titleView = GiftListActivity.this.findView(itemView, R.id.title);
        titleDesView = GiftListActivity.this.findView(itemView, R.id.title_des);
        desView = GiftListActivity.this.findView(itemView, R.id.des);
        imageView = GiftListActivity.this.findView(itemView, R.id.image);
        introView = GiftListActivity.this.findView(itemView, R.id.intro);
        introDesView = GiftListActivity.this.findView(itemView, R.id.intro_des);
        detailView = GiftListActivity.this.findView(itemView, R.id.detail);
        buyButton = GiftListActivity.this.findView(itemView, R.id.buy);
      }
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflated with no parent, so the root layout parameters from the XML are not applied.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_item_larger, null, false);
      return new GiftViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
      // Keys read per gift: color, title, ordered, pid, trade, des, intro, intro_des, detail and
      // image.
      final HashMap<String, String> gift = gifts.get(position);
      // color must be a string Color.parseColor accepts, such as "#RRGGBB". Otherwise it throws
      // IllegalArgumentException.
      holder.itemView.setBackgroundColor(Color.parseColor(gift.get("color")));
      holder.titleView.setText(gift.get("title"));
      // Only the string "0" counts as not ordered. Any other value, including a missing key, gives
      // the disabled ordered state.
      if ("0".equals(gift.get("ordered"))) {
        holder.buyButton.setEnabled(true);
        holder.buyButton.setText(R.string.gift_order);
        holder.titleDesView.setText(R.string.gift_des_order);
        holder.buyButton.setOnClickListener(view -> {
          // pid may carry a fraction: "12.0" parses to 12.0 and is passed as 12. A missing pid
          // throws NullPointerException from requireNonNull.
          WXPayEntryActivity.start(GiftListActivity.this, true,
              Double.valueOf(Double.parseDouble(Objects.requireNonNull(gift.get("pid")))).intValue(),
              gift.get("trade"), true);
        });
      } else {
        holder.buyButton.setEnabled(false);
        holder.buyButton.setText(R.string.gift_ordered);
        holder.titleDesView.setText(R.string.gift_des_ordered);
        // Replaces the purchase listener this recycled holder may still hold from an unordered
        // gift.
        holder.buyButton.setOnClickListener(view -> {
          // do nothing
        });
      }
      // An empty or missing value hides the view, so a recycled row never shows an earlier gift's
      // text.
      setTextIfNotEmpty(holder.desView, gift.get("des"));
      setTextIfNotEmpty(holder.introView, gift.get("intro"));
      setTextIfNotEmpty(holder.introDesView, gift.get("intro_des"));
      // Shared by the detail text and the image. The detail value is passed through
      // ApiUrls.buildApiUrl.
      View.OnClickListener listener = view -> {
        X5BrowserActivity.start(GiftListActivity.this, ApiUrls.buildApiUrl(gift.get("detail")));
      };
      holder.detailView.setOnClickListener(listener);
      holder.imageView.setOnClickListener(listener);
      // Loads asynchronously into the recycled ImageView.
      Picasso.with(GiftListActivity.this)
          .load(ApiUrls.buildApiUrl(gift.get("image"))).into(holder.imageView);
    }

    public final void setTextIfNotEmpty(TextView textView, String text) {
      if (StringUtils.isNotEmpty(text)) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
      } else {
        textView.setVisibility(View.GONE);
      }
    }

    @Override
    public int getItemCount() {
      return gifts.size();
    }
  }
}
