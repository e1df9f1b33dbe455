/*
 * Loads the price plans from the pay server, shows them in a two-column staggered grid and lets
 * the user pick one, then asks the server for an order on the chosen plan and hands the returned
 * fields to WeChat pay. The adapter and the buy handler share selectedPlan: a tap in the grid
 * changes it, and onBuyClicked reads it. The buy button gets its click listener only after a plan
 * list loads successfully, so no order can start before that. A bus subscription keeps the button
 * label in step with the VIP state until onDestroy unregisters it.
 */
package io.zenrozo.lr.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.base.ui.activity.BaseActivity;

import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.Prefs;
import app.util.PreferenceUtil;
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

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuyActivity extends BaseActivity {

    private Button buyButton;

    private IWXAPI wxApi;
    private String account;
    private Disposable subscription;
    private StringRequest request;
    /**
     * Starts as an empty list so the adapter and the item decoration can run before the load
     * finishes. A successful load replaces it with the parsed list.
     */
    private List<HashMap<String, String>> plans = new ArrayList<>();
    /**
     * Compared by reference in the adapter, so it must be one of the map objects held in plans,
     * not an equal copy.
     */
    private HashMap<String, String> selectedPlan;

    private CustomDialog loader;
    private PriceAdapter adapter;
    private EmptyView emptyView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        setOnClick(R.id.back, v -> finish());

        // Falls back to an empty string, which then goes into the query string of both the price
        // and the order request.
        account = PreferenceUtil.getString(this, R.string.account, "");

        CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
        builder.setContentView(new ProgressDialogView());
        loader = builder.create();

        RecyclerView recycler = findView(R.id.recycler);
        recycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {

            // Pixel offsets applied on every side of each grid cell.
            int left = 10, right = 10, top = 10, bottom = 10;

            @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                outRect.left = left;
                outRect.right = right;
                outRect.top = top;
                outRect.bottom = bottom;

                // Extra space before the first item and after the last one.
                if (parent.getChildAdapterPosition(view) == 0) {
                    // With three plans, position 0 gets left 60 and position 2 gets right 60. With
                    // a single plan only the first branch matches, so only its left side grows.
                    outRect.left = left + 50;
                } else if (parent.getChildAdapterPosition(view) == plans.size() - 1) {
                    outRect.right = right + 50;
                }
            }
        });
        adapter = new PriceAdapter();
        recycler.setAdapter(adapter);
        buyButton = findView(R.id.buy);
        // Set once here from the current expiry time. The subscription below keeps it current
        // after that.
        buyButton.setText(getString(LRApplication.getInstance().vipExpireTime == -1 ? R.string.buy_buy : R.string.buy_buy_more));
        // Re-evaluated on every "vip" event. A vipExpireTime of -1 picks the buy_buy label; any other
        // value picks buy_buy_more.
        subscription = RxBus.get().register(EventType.class, (EventType event) -> {
            if (event.getTag().equals("vip")) {
                buyButton.setText(getString(LRApplication.getInstance().vipExpireTime == -1 ? R.string.buy_buy : R.string.buy_buy_more));
            }
        });

        setOnClick(R.id.privacy, v -> X5BrowserActivity.start(BuyActivity.this, "file:///android_asset/help/user.html"));

        emptyView = findView(R.id.empty);
        // Taps only retry from the error state, so taps while loading or showing content do
        // nothing.
        emptyView.setOnClickListener(v -> {
            if (EmptyView.State.EXCEPTION == emptyView.getState()) {
                emptyView.showLoading();
                loadPlans();
            }
        });

        // The API must be created and registered with the app id from preferences before
        // onBuyClicked checks for the app or sends a pay request.
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp(Prefs.getString(this, "wxAppId", ""));

        loadPlans();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // request holds whichever request was started last, price or order, so only that one is
        // cancelled here.
        RxBus.get().unregister(subscription);
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
    }

    /**
     * Checks that WeChat is installed first. Without a selected plan it does nothing. The loader
     * is dismissed on both success and failure.
     */
    public void onBuyClicked() {

        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, R.string.buy_no_wechat, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedPlan != null) {
            loader.show();
            request = new BaseStringRequest(String.format("https://server.example:9443/pay/lr?action=order_v2&pid=%s&user=%s", selectedPlan.get("id"), account),
                    s -> {
                        loader.dismiss();
                        ErrorCode<HashMap<String, String>> result = ResultParser.parseSettingsMap(s);
                        // Code 0 means the order was created. Its data map carries the pay fields
                        // read by startWeChatPay.
                        if (result.getCode() == 0) {
                            startWeChatPay(result.getData());
                        } else {
                            Toast.makeText(this, R.string.buy_order_failed, Toast.LENGTH_LONG).show();
                        }
                    }, e -> {
                Toast.makeText(this, R.string.buy_order_failed, Toast.LENGTH_LONG).show();
                loader.dismiss();
            });
            VolleySingleton.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Fetches the plan list for this account and preselects the first plan. A server code other
     * than 0 or a network error shows the retryable error state.
     */
    private void loadPlans() {
        request = new BaseStringRequest(String.format("https://server.example:9443/pay/price?user=%s&version=2&channel=android", account),
                s -> {
                    ErrorCode<List<HashMap<String, String>>> result = ResultParser.parseMapList(s);
                    if (result.getCode() == 0) {
                        plans = result.getData();
                        // An empty or null list leaves selectedPlan as it was, while the button is
                        // still enabled below.
                        if (plans != null && !plans.isEmpty()) {
                            selectedPlan = plans.get(0);
                        }
                        emptyView.showContent();
                        adapter.notifyDataSetChanged();
                        buyButton.setEnabled(true);
                        // Set again on every successful load. This replaces the previous listener
                        // rather than adding another.
                        buyButton.setOnClickListener(v -> onBuyClicked());
                    } else {
                        emptyView.showException();
                    }
                }, e -> {
            emptyView.showException();
        });
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Reads plans and selectedPlan straight from the activity, so notifyDataSetChanged is enough
     * after loadPlans swaps the list.
     */
    private class PriceAdapter extends RecyclerView.Adapter<PriceAdapter.PriceViewHolder> {

        /**
         * The one view currently drawn as selected. The click handler clears it when another row
         * is picked.
         */
        private View selectedView;

        @Override public PriceAdapter.PriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PriceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_item_new, null, false));
        }

        @Override public void onBindViewHolder(PriceViewHolder holder, int position) {

            HashMap<String, String> entry = plans.get(position);

            holder.saleView.setText(entry.get("sale"));
            holder.descView.setText(entry.get("desc"));
            holder.realView.setText(entry.get("real"));
            holder.priceView.setText(entry.get("price"));
            holder.tagView.setText(entry.get("tag"));

            // The row of selectedPlan (at first the first plan, set by loadPlans) is highlighted, and a
            // recycled row loses its old highlight. selectedView tracks the one highlighted view.
            holder.itemView.setSelected(entry == selectedPlan);
            if (entry == selectedPlan) {
                selectedView = holder.itemView;
            }
            holder.itemView.setOnClickListener(v -> {
                // A tap moves the highlight and the chosen plan together. Tapping the plan that is
                // already selected changes nothing.
                if (entry != selectedPlan) {
                    selectedView.setSelected(false);
                    v.setSelected(true);
                    selectedView = v;

                    selectedPlan = entry;
                }
            });
        }

        @Override public int getItemCount() {
            // Guards against a null data list from the parser.
            return plans == null ? 0 : plans.size();
        }

        private class PriceViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            TextView saleView, descView, realView, priceView, tagView;

            private PriceViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                saleView = findView(itemView, R.id.sale);
                descView = findView(itemView, R.id.desc);
                realView = findView(itemView, R.id.real);
                priceView = findView(itemView, R.id.price);
                tagView = findView(itemView, R.id.tag);
            }
        }
    }

    /**
     * Copies the server's pay fields into a WeChat PayReq. checkArgs must pass before the request
     * is sent. Otherwise the user sees the same message as a failed order.
     */
    private void startWeChatPay(HashMap<String, String> result) {
        PayReq req = new PayReq();

        req.appId = result.get("appid");
        req.partnerId = result.get("partnerid");
        req.prepayId = result.get("prepayid");
        req.nonceStr = result.get("noncestr");
        req.timeStamp = result.get("timestamp");
        req.packageValue = result.get("package");
        req.sign = result.get("sign");

        if (req.checkArgs()) {
            wxApi.sendReq(req);
        } else {
            Toast.makeText(this, R.string.buy_order_failed, Toast.LENGTH_LONG).show();
        }
    }
}
