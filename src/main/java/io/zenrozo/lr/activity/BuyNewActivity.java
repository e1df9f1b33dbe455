/*
 * Shows the plans twice: as a row of compact price items and as a column of large cards, each card
 * with its own buy button that orders that plan through WeChat pay. Tapping a price item scrolls
 * to the matching card. Before and during payment the code writes static fields on
 * WXPayEntryActivity (giftPid, tradeNo, needAddress), which acts as shared state with the payment
 * result screen. The price and order requests are kept in separate fields so onDestroy can cancel
 * both. A bus subscription refreshes the VIP expiry text while the screen is open.
 */
package io.zenrozo.lr.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.base.ui.activity.BaseActivity;

import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.DateFormatter;
import app.util.Prefs;
import app.util.StringUtils;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.browser.X5BrowserActivity;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.wxapi.WXPayEntryActivity;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class BuyNewActivity extends BaseActivity {

    /**
     * Launches this screen from any context.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, BuyNewActivity.class));
    }

    private View scrollView;
    private EmptyView emptyView;
    private LinearLayout priceContainer, contentContainer;

    private IWXAPI wxApi;
    private String account;
    private CustomDialog loader;
    private Disposable subscription;
    private StringRequest priceRequest, orderRequest;
    private List<HashMap<String, String>> plans = new ArrayList<>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_new);

        setOnClick(R.id.back, v -> finish());

        // Shown in the header and used in the order URL. loadPlans reads the account again on its
        // own.
        account = AbilityCalculator.getAccount(this);

        CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
        builder.setContentView(new ProgressDialogView());
        loader = builder.create();

        initViews();

        subscription = RxBus.get().register(EventType.class, (EventType event) -> {
            if (event.getTag().equals("vip")) {
                if (LRApplication.getInstance().vipExpireTime != -1) {
                    // Only the text is refreshed here. The VIP icon set in initViews stays as it
                    // was.
                    setText(R.id.vip, String.format("%s 到期", DateFormatter.formatDate(LRApplication.getInstance().vipExpireTime, "yyyy-MM-dd")));
                } else {
                    setTextRes(R.id.vip, R.string.buy_new_vip_none);
                }
            }
        });

        wxApi = WXAPIFactory.createWXAPI(this, null);
        // Registration must come before startOrder checks for the app and launchWeChatPay sends
        // the request.
        wxApi.registerApp(Prefs.getString(BuyNewActivity.this,  "wxAppId", ""));

        loadPlans();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        RxBus.get().unregister(subscription);
        if (priceRequest != null && !priceRequest.isCanceled()) {
            priceRequest.cancel();
        }
        if (orderRequest != null && !orderRequest.isCanceled()) {
            orderRequest.cancel();
        }
    }

    /**
     * Cards are added last plan first. Plans A, B, C give cards C, B, A, so plan i sits at child
     * count - 1 - i, which createPriceItem relies on.
     */
    private void addLargeItems() {
        for (int i = plans.size() - 1; i >= 0; i--) {
            contentContainer.addView(createLargeItem(plans.get(i)));
        }
    }

    /**
     * Price items keep list order. The index is passed on so a tap can find the mirrored card.
     */
    private void addPriceItems() {
        for (int i = 0; i < plans.size(); i++) {
            priceContainer.addView(createPriceItem(i, plans.get(i)));
        }
    }

    private void initViews() {
        setText(R.id.account, account);

        if (LRApplication.getInstance().vipExpireTime != -1) {
            setText(R.id.vip, String.format("%s 到期", DateFormatter.formatDate(LRApplication.getInstance().vipExpireTime, "yyyy-MM-dd")));
            setImageDrawable(R.id.icon, getDrawable(R.drawable.vip_icon));
        } else {
            setTextRes(R.id.vip, R.string.buy_new_vip_none);
            setImageDrawable(R.id.icon, getDrawable(R.drawable.vip_icon_none));
        }

        scrollView = findView(R.id.scroll);

        emptyView = findView(R.id.empty);
        // Retry only from the error state, the same as in BuyActivity.
        emptyView.setOnClickListener(v -> {
            if (EmptyView.State.EXCEPTION == emptyView.getState()) {
                emptyView.showLoading();
                loadPlans();
            }
        });

        priceContainer = findView(R.id.price_container);
        contentContainer = findView(R.id.content_container);
    }

    /**
     * Appends to both containers without clearing them. It is called only after a successful,
     * non-empty load.
     */
    private void showPlans() {
        emptyView.showContent();
        scrollView.setVisibility(View.VISIBLE);

        addPriceItems();
        addLargeItems();
    }

    private void loadPlans() {
        priceRequest = new BaseStringRequest(String.format("https://server.example:9443/pay/price?user=%s&version=2&channel=android", AbilityCalculator.getAccount(this)),
                s -> {
                    ErrorCode<List<HashMap<String, String>>> result = ResultParser.parseMapList(s);
                    if (result.getCode() == 0) {
                        plans = result.getData();
                        // An empty or null list shows the empty state. Only a bad server code or a
                        // network error shows the retryable error state.
                        if (plans != null && !plans.isEmpty()) {
                            showPlans();
                        } else {
                            emptyView.showEmpty();
                        }
                    } else {
                        emptyView.showException();
                    }
                }, e -> emptyView.showException());
        VolleySingleton.getInstance(this).addToRequestQueue(priceRequest);
    }

    /**
     * Orders plan pid for the current account. If WeChat is missing, no request is made and no
     * loader is shown.
     */
    private void startOrder(int pid) {
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, R.string.buy_no_wechat, Toast.LENGTH_LONG).show();
            return;
        }

        loader.show();
        orderRequest = new BaseStringRequest(String.format("https://server.example:9443/pay/lr?action=order_v2&pid=%s&user=%s", pid, account),
                s -> {
                    loader.dismiss();
                    ErrorCode<HashMap<String, String>> result = ResultParser.parseSettingsMap(s);
                    if (result.getCode() == 0) {
                        // Stored only after the server accepts the order, so the result screen can
                        // see which plan was bought.
                        WXPayEntryActivity.giftPid = pid;
                        launchWeChatPay(result.getData());
                    } else {
                        Toast.makeText(this, R.string.buy_order_failed, Toast.LENGTH_LONG).show();
                    }
                }, e -> {
            Toast.makeText(this, R.string.buy_order_failed, Toast.LENGTH_LONG).show();
            loader.dismiss();
        });
        VolleySingleton.getInstance(this).addToRequestQueue(orderRequest);
    }

    /**
     * Null or empty text leaves the view untouched, so it keeps whatever visibility the layout
     * gives it.
     */
    private void setTextIfNotEmpty(View itemView, int resId, String text) {
        if (StringUtils.isNotEmpty(text)) {
            TextView view = findView(itemView, resId);
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private View createPriceItem(int index, HashMap<String, String> item) {
        View priceView = LayoutInflater.from(this).inflate(R.layout.buy_item_price, null, false);

        // requireNonNull throws if the plan map lacks this key. The same holds for desc, real and
        // tag.
        setText(priceView, R.id.sale, Objects.requireNonNull(item.get("sale")));
        setText(priceView, R.id.desc, Objects.requireNonNull(item.get("desc")));
        setText(priceView, R.id.real, Objects.requireNonNull(item.get("real")));
        // When present, the price is drawn with a strike-through, next to the real price.
        if (StringUtils.isNotEmpty(item.get("price"))) {
            TextView priceTxv = findView(priceView, R.id.price);
            priceTxv.setText(item.get("price"));
            priceTxv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Large items are added in reverse order, so scroll to the mirrored child.
        priceView.setOnClickListener(v -> {
            // With three cards, index 0 maps to child 2, the card for plans[0]. The animation
            // always starts from scrollY 0, not from the current position.
            int top = contentContainer.getTop() + contentContainer.getChildAt(contentContainer.getChildCount() - 1 - index).getTop();
            ObjectAnimator.ofInt(scrollView, "scrollY", new int[] {0, top}).start();
        });
        setText(priceView, R.id.tag, Objects.requireNonNull(item.get("tag")));
        return priceView;
    }

    private void launchWeChatPay(HashMap<String, String> result) {
        PayReq req = new PayReq();
        req.appId = result.get("appid");
        req.partnerId = result.get("partnerid");
        req.prepayId = result.get("prepayid");
        req.nonceStr = result.get("noncestr");
        req.timeStamp = result.get("timestamp");
        req.packageValue = result.get("package");
        req.sign = result.get("sign");
        if (req.checkArgs()) {
            // Recorded only when checkArgs passes, right before the request goes to WeChat.
            WXPayEntryActivity.tradeNo = result.get("trade");
            wxApi.sendReq(req);
        } else {
            Toast.makeText(this, R.string.buy_order_failed, Toast.LENGTH_LONG).show();
        }
    }

    private View createLargeItem(HashMap<String, String> item) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.buy_item_larger, null, false);

        String color = item.get("color");
        setTextIfNotEmpty(itemView, R.id.title, item.get("title"));
        setTextIfNotEmpty(itemView, R.id.title_des, item.get("title_des"));
        setTextIfNotEmpty(itemView, R.id.des, item.get("des"));
        setTextIfNotEmpty(itemView, R.id.intro, item.get("intro"));
        setTextIfNotEmpty(itemView, R.id.intro_des, item.get("intro_des"));

        // The plan id is parsed with 10005 passed to StringUtils.toInt as the fallback value.
        setOnClick(itemView, R.id.buy, v -> startOrder(StringUtils.toInt(item.get("id"), 10005)));
        setOnClick(itemView, R.id.vip, v -> X5BrowserActivity.start(BuyNewActivity.this, "file:///android_asset/help/user.html"));

        // One listener shared by the detail button and, for type "1" plans, the image.
        View.OnClickListener onClick = v -> X5BrowserActivity.start(BuyNewActivity.this, ApiUrls.buildApiUrl(item.get("detail")));
        setOnClick(itemView, R.id.detail, onClick);
        if (StringUtils.isNotEmpty(item.get("ext"))) {
            ImageView extView = findView(itemView, R.id.ext);
            Picasso.with(this).load(ApiUrls.buildApiUrl(item.get("ext"))).into(extView);
        }

        View containerView = findView(itemView, R.id.container);
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse, so
        // every plan needs a valid color value.
        containerView.setBackgroundColor(Color.parseColor(color));

        ImageView imageView = findView(itemView, R.id.image);
        // Type "1" shows the detail button and makes the image open the detail page. Any other
        // type clears the static needAddress flag while the card is built, whichever plan is later
        // bought.
        if ("1".equals(item.get("type"))) {
            findView(itemView, R.id.detail).setVisibility(View.VISIBLE);
            imageView.setOnClickListener(onClick);
        } else {
            WXPayEntryActivity.needAddress = false;
        }
        Picasso.with(this).load(ApiUrls.buildApiUrl(item.get("image"))).into(imageView);
        return itemView;
    }
}
