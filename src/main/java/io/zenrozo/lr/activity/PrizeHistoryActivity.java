/*
 * Lists the account's won prizes and lets the user redeem those not yet redeemed. onCreate wires a
 * RecyclerView whose PrizeAdapter reads the prizes field, loads the history, then subscribes to
 * RxBus. Any "add" or "modify" event carrying a Prize, whether posted by PrizeActivity or by this
 * screen's own exchangePrize, triggers a full reload. Tapping an unredeemed row stores it in
 * selectedPrize; type 1 is exchanged at once, and other types open an input dialog whose
 * confirmation reaches exchangePrize through onInputConfirm. EmptyView shows loading, empty,
 * content or exception states, and a tap in the exception state retries.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.DividerItemDecoration;

import com.android.volley.toolbox.StringRequest;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.DateFormatter;
import app.util.PreferenceUtil;
import app.util.ShakeAnimator;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.fragment.PrizeInputFragment;
import io.zenrozo.lr.model.Prize;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

public class PrizeHistoryActivity extends BaseActivity implements PrizeInputFragment.OnFragmentInteractionListener {

    /**
     * Replaced as a whole by each successful load, never appended to; the adapter reads this field
     * directly, so it must be reassigned before notifyDataSetChanged.
     */
    public List<Prize> prizes = new ArrayList<>();

    public EmptyView emptyView;
    /**
     * Holds only the most recent history request, the one onDestroy cancels.
     */
    public StringRequest historyRequest;

    /**
     * The RxBus registration made at the end of onCreate, released in onDestroy.
     */
    public Disposable busSubscription;
    public String account;
    public PrizeAdapter adapter;

    /**
     * Set by a row click before exchangePrize runs or the input dialog opens; both exchangePrize
     * and its response callback read it, so a later click changes which prize a pending callback
     * refers to.
     */
    public Prize selectedPrize;
    public CustomDialog loadingDialog;

    public static void start(Context context) {
        Intent intent = new Intent(context, PrizeHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prize_history);

        setOnClick(R.id.back, (view) -> finish());

        setOnClick(R.id.fab, view -> PrizeActivity.start(PrizeHistoryActivity.this));

        emptyView = findView(R.id.empty);
        emptyView.setLoadingAnim(EmptyView.LoadingAnim.LineScalePulseOutIndicator);
        emptyView.setOnClickListener(view -> {
            // Taps count only in the exception state, so a tap while loading or showing content
            // does not start a second request.
            if (EmptyView.State.EXCEPTION == emptyView.getState()) {
                emptyView.showLoading();
                loadHistory();
            }
        });

        RecyclerView recycler = findView(R.id.recycler);
        // A single vertical span makes the staggered grid behave as a plain one-column list.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);

        adapter = new PrizeAdapter();
        recycler.setAdapter(adapter);

        recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Empty when no account is saved; it is sent as the phone parameter of every request here.
        account = PreferenceUtil.getString(this, R.string.account, "");

        CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
        builder.setContentView(new ProgressDialogView());

        loadingDialog = builder.create();

        loadHistory();

        // Every EventType goes through this filter, but only "add" or "modify" tags with a Prize
        // payload reload; "vip" events, whose payload is a Long, are ignored.
        busSubscription = RxBus.get().register(EventType.class, event -> {
            if ((event.tag.equals("add") || event.tag.equals("modify")) && event.getEvent() instanceof Prize) {
                //奖品有变化，刷新列表
                loadHistory();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the last history request so its callbacks do not run once the screen is gone.
        if (!historyRequest.isCanceled()) {
            historyRequest.cancel();
        }
        RxBus.get().unregister(busSubscription);
    }

    public final void loadHistory() {
        // Called on every reload, including bus-triggered ones, so the list is covered by the
        // loading state until the response arrives.
        emptyView.showLoading();

        String url = String.format("https://www.service.example:9443/pay/prize?a=ph&p=%s&c=%s&phone=%s",
                "lr", ApiUrls.getChannel(this), account);
        historyRequest = new BaseStringRequest(
                url,
                response -> {
                    ErrorCode<List<Prize>> result = ResultParser.parsePrizeList(response);
                    if (result.getCode() == 0) {
                        // A zero code swaps in the new list and refreshes; an empty list shows the
                        // empty state rather than a blank recycler.
                        prizes = result.getData();
                        adapter.notifyDataSetChanged();
                        if (prizes.isEmpty()) {
                            emptyView.showEmpty();
                        } else {
                            emptyView.showContent();
                        }
                    } else {
                        // Both a non-zero code and a network error lead to the exception state,
                        // which is what enables the tap-to-retry handler set in onCreate.
                        emptyView.showException();
                    }
                }, (error) -> emptyView.showException()
        );

        VolleySingleton.getInstance(PrizeHistoryActivity.this).addToRequestQueue(historyRequest);
    }

    public class PrizeAdapter extends RecyclerView.Adapter<PrizeAdapter.PrizeViewHolder> {
        @Override
        public void onBindViewHolder(PrizeViewHolder viewHolder, int position) {
            // This row's prize is captured by the click lambda below, so each bind gives the row a
            // listener for its current item.
            Prize prize = prizes.get(position);

            viewHolder.icon.setImageResource(prize.getIcon());
            viewHolder.title.setText(prize.getName());
            viewHolder.number.setText(String.format("抽奖码: %s", prize.getNumber()));
            // The date string is parsed as a long and formatted as yyyy-MM-dd.
            viewHolder.description.setText(String.format("中奖日期: %s", DateFormatter.formatDate(Long.parseLong(prize.getDate()), "yyyy-MM-dd")));

            // A value of 0 shows the accent "redeem" label; any other value shows the grey
            // "redeemed" label, and the click handler below makes the same split.
            if (prize.getPrize() == 0) {//未兑换
                viewHolder.state.setText("兑换");
                viewHolder.state.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                viewHolder.state.setText("已兑换");
                viewHolder.state.setTextColor(getResources().getColor(R.color.grey_500));
            }

            // Rebinding replaces the listener, so a recycled holder always acts on the prize at
            // its new position.
            viewHolder.container.setOnClickListener(v -> {
                selectedPrize = prize;
                if (prize.getPrize() == 0) {
                    if (1 == prize.getType()) {
                        //vip奖品
                        exchangePrize(null, null);
                    } else {
                        //实物奖品，弹出对话框输入姓名和地址
                        PrizeInputFragment.newInstance(1).show(getSupportFragmentManager(), "PrizeInputFragment#2");
                    }
                } else {
                    // Rows already redeemed only show a short toast; no request is made.
                    Toast.makeText(PrizeHistoryActivity.this, "奖品已兑换！", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public PrizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PrizeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.prize_list_item, null, false));
        }

        @Override
        public int getItemCount() {
            return prizes.size();
        }

        public class PrizeViewHolder extends RecyclerView.ViewHolder {

            public View container;
            public ImageView icon;
            public TextView title, number, description, state;

            public PrizeViewHolder(View root) {
                super(root);
                container = findView(root, R.id.container);
                icon = findView(root, R.id.icon);
                title = findView(root, R.id.title);
                number = findView(root, R.id.number);
                description = findView(root, R.id.description);
                // The redeem-state label is the view with id current.
                state = findView(root, R.id.current);
            }
        }
    }

    //兑换奖品，并更新历史中的信息
    public final void exchangePrize(String name, String address) {
        // Shown before the request is queued; both callbacks dismiss it.
        loadingDialog.show();
        String url;
        // Unlike PrizeActivity, every value comes from the stored prize: n is getNumber(), pid is
        // getPid() and date is getDate(); name and address are only added, URL-encoded, for
        // non-type-1 prizes.
        if (selectedPrize.getType() == 1) {
            url = String.format(
                    "https://www.service.example:9443/pay/prize?a=pp&p=%s&c=%s&phone=%s&n=%s&pid=%s&date=%s",
                    "lr", ApiUrls.getChannel(this), account, selectedPrize.getNumber(), selectedPrize.getPid(), selectedPrize.getDate());
        } else {
            url = String.format(
                    "https://www.service.example:9443/pay/prize?a=pp&p=%s&c=%s&phone=%s&n=%s&pid=%s&date=%s&name=%s&address=%s",
                    "lr",
                    ApiUrls.getChannel(this),
                    account,
                    selectedPrize.getNumber(),
                    selectedPrize.getPid(),
                    selectedPrize.getDate(),
                    Uri.encode(name),
                    Uri.encode(address));
        }

        BaseStringRequest request = new BaseStringRequest(
                url,
                (response) -> {
                    loadingDialog.dismiss();
                    // The response is parsed by prize type: type 1 expects a Long via
                    // parseCountResult, while other types only check the code from parseErrorCode.
                    if (selectedPrize.getType() == 1) {
                        ErrorCode<Long> result = ResultParser.parseCountResult(response);
                        if (result.getCode() == 0) {
                            //更新数据及界面
                            RxBus.get().post(new EventType<>("modify", selectedPrize));
                            //check vip and update info
                            if (selectedPrize.getType() == 1) {
                                // The returned Long becomes the app-wide VIP expiry and is
                                // broadcast as a "vip" event, as in PrizeActivity.
                                LRApplication.getInstance().vipExpireTime = result.getData();
                                RxBus.get().post(new EventType<>("vip", result.getData()));
                            }
                            Toast.makeText(PrizeHistoryActivity.this, "奖品兑换成功！", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(PrizeHistoryActivity.this, "奖品兑换失败，请重试！", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        ErrorCode<String> result = ResultParser.parseErrorCode(response);
                        if (result.getCode() == 0) {
                            //更新数据及界面
                            RxBus.get().post(new EventType<>("modify", selectedPrize));
                            Toast.makeText(PrizeHistoryActivity.this, "奖品兑换成功！", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(PrizeHistoryActivity.this, "奖品兑换失败，请重试！", Toast.LENGTH_LONG).show();
                        }

                    }
                }, (error) -> {
            // A network error only dismisses the dialog and shows a toast; the list is not
            // reloaded.
            loadingDialog.dismiss();
            Toast.makeText(PrizeHistoryActivity.this, "发生错误！", Toast.LENGTH_LONG).show();
        }
        );
        VolleySingleton.getInstance(PrizeHistoryActivity.this).addToRequestQueue(request);
    }

    /**
     * This screen only opens the name/address dialog, so which is not checked and both fields are
     * always validated.
     */
    @Override
    public void onInputConfirm(DialogFragment fragment, int which, EditText editText1, EditText editText2) {
        String name = editText1.getText().toString().trim();
        String address = editText2.getText().toString().trim();
        // An empty field is shaken and the dialog stays open; only when both are filled is it
        // dismissed and the exchange sent for selectedPrize.
        if (StringUtils.isEmpty(name)) {
            ShakeAnimator.shakeView(editText1);
            return;
        } else if (StringUtils.isEmpty(address)) {
            ShakeAnimator.shakeView(editText2);
            return;
        } else {
            fragment.dismiss();
            exchangePrize(name, address);
        }
    }
}
