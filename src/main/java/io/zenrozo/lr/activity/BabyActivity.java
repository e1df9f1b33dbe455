/*
 * Shows the account's babies in a list, marks the current one, and makes a tapped baby the current
 * one by saving it to preferences, posting a "switch" event and closing. The list is fetched once
 * from the server, and after that only RxBus events change it: "add" puts a new baby at the top
 * and makes it current, and "modify" replaces the baby with the same uuid. The account, key and
 * current baby come from the intent that start builds. onDestroy cancels the list request and
 * unregisters the bus listener.
 */
package io.zenrozo.lr.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.DividerItemDecoration;

import com.android.volley.toolbox.StringRequest;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.base.ui.activity.BaseActivity;
import app.util.PreferenceUtil;
import app.util.StringUtils;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.Baby;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 宝贝管理界面
 */
public class BabyActivity extends BaseActivity {


    // 从Intent当中获取的变量
    public String account;
    /**
     * The account and key are sent with each list request and passed on when adding a baby.
     */
    public String key;
    public List<Baby> babies = new ArrayList<>();
    /**
     * The baby whose uuid gets the "current" label; a tap or an "add" event replaces it.
     */
    public Baby currentBaby;
    // 根视图
    public View rootView;
    // 数据更新监听器
    public Disposable busRegistration;
    public RecyclerView.Adapter adapter;
    // 空视图
    public EmptyView emptyView;
    /**
     * Kept so onDestroy can cancel a list request still in flight.
     */
    public StringRequest listRequest;
    public StringRequest pendingRequest;

    /**
     * The current baby is put in the intent as a serializable extra, so the screen works on its
     * own copy.
     */
    public static void start(Activity ctx, String account, String key, Baby currentBaby) {
        Intent intent = new Intent(ctx, BabyActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("key", key);
        intent.putExtra("current", currentBaby);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_baby, null);
        setContentView(rootView);

        account = getIntent().getStringExtra("account");
        key = getIntent().getStringExtra("key");
        currentBaby = (Baby) getIntent().getSerializableExtra("current");
        emptyView = findView(R.id.empty);
        // 设置加载动画
        emptyView.setLoadingAnim(EmptyView.LoadingAnim.LineScalePulseOutIndicator);
        // Tapping the empty view retries only after a failed load, not while loading or when the
        // list is empty.
        emptyView.setOnClickListener(view -> {
            if (EmptyView.State.EXCEPTION == emptyView.getState()) {
                emptyView.showLoading();
                loadBabies();
            }
        });
        findView(R.id.back).setOnClickListener(view -> finish());
        findView(R.id.baby_add_container).setOnClickListener(view
                -> BabyAddActivity.launchAdd(this, account, key));
        final RecyclerView recycler = findView(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BabyAdapter();
        recycler.setAdapter(adapter);

        // 加载列表分隔符
        recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The listener stays registered until onDestroy, so added or edited babies appear while
        // this screen is open.
        busRegistration = RxBus.get().register(EventType.class, event -> {
            if (event.tag.equals("add")) {
                if (event.getEvent() instanceof Baby) {
                    currentBaby = (Baby) event.getEvent();
                    // The whole list is refreshed, not one row, because the "current" label moves
                    // to the new baby.
                    babies.add(0, currentBaby);
                    adapter.notifyDataSetChanged();
                    emptyView.showContent();
                }
            }
            if (event.tag.equals("modify")) {
                if (event.getEvent() instanceof Baby) {
                    Baby baby = (Baby) event.getEvent();
                    // Finds the edited baby by uuid; a baby that is not in the list is ignored.
                    int index = -1;
                    for (int i = 0; i < babies.size(); i++) {
                        if (babies.get(i).getUuid().equals(baby.getUuid())) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        babies.remove(index);
                        // Removing and inserting at the same index keeps the row's position.
                        babies.add(index, baby);
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        });
        loadBabies();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != listRequest && !listRequest.isCanceled()) {
            listRequest.cancel();
        }
        if (null != pendingRequest && !pendingRequest.isCanceled()) {
            pendingRequest.cancel();
        }
        // Unregistering keeps the bus from calling into this finished screen.
        RxBus.get().unregister(busRegistration);
    }

    /**
     * 加载宝贝列表
     */
    public final void loadBabies() {
        // Asks for page 0 with size 1024, so all babies come back in a single page.
        emptyView.showLoading();
        listRequest = new BaseStringRequest(
                String.format("https://backend.example:8080/lr/baby?action=list&a=%s&" +
                                "k=%s&p=%s&s=%s",
                        Uri.encode(account), Uri.encode(key), 0, 1024
                ), response -> {
            ErrorCode<List<Baby>> result = ResultParser.parseBabyList(response);
            if (result.getCode() == 0) {
                List<Baby> list = result.getData();
                // A successful but empty result shows the empty state; a non-zero code or a
                // network error shows the exception state, which can be tapped to retry.
                if (null != list && !list.isEmpty()) {
                    // The list object is replaced, and the adapter reads the babies field on every
                    // call, so it sees the new list.
                    babies = list;
                    adapter.notifyDataSetChanged();
                    emptyView.showContent();
                } else {
                    emptyView.showEmpty();
                }
            } else {
                emptyView.showException();
            }
        }, error -> emptyView.showException());
        VolleySingleton.getInstance(this).addToRequestQueue(listRequest);
    }

    /**
     * 宝贝列表适配器
     */
    public class BabyAdapter extends RecyclerView.Adapter<BabyAdapter.BabyViewHolder> {

        @Override
        public BabyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BabyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.baby_list_item, null, false));
        }

        @Override
        public void onBindViewHolder(final BabyViewHolder holder, final int position) {
            final Baby baby = babies.get(position);
            // A baby without a photo shows the default icon; a remote photo shows it while loading
            // and if loading fails.
            if (StringUtils.isEmpty(baby.getPhoto())) {
                Picasso.with(BabyActivity.this)
                        .load(R.drawable.icon_default)
                        .into(holder.icon);
            } else {
                RequestCreator requestCreator
                        = Picasso.with(BabyActivity.this)
                        .load(ApiUrls.buildUploadUrl(baby.getPhoto()));
                requestCreator
                        .placeholder(R.drawable.icon_default)
                        .error(R.drawable.icon_default)
                        .into(holder.icon);
            }
            holder.title.setText(baby.getName());
            // The birthday must have three '/'-separated parts, shown as year, month and day;
            // fewer parts throw an exception.
            String[] birthdayParts = baby.getBirthday().split("/");
            holder.description
                    .setText(String.format("%s 年 %s 月 %s 日", birthdayParts[0], birthdayParts[1], birthdayParts[2]));
            // The label is shown only when the row's uuid matches the current baby's.
            holder.currentLabel
                    .setText(baby.getUuid().equals(currentBaby.getUuid())
                            ? getResources().getString(R.string.baby_current) : "");
            // The chosen baby is saved first, so it is still the current one after a restart, and
            // then the "switch" event is posted.
            holder.itemView.setOnClickListener(v -> {
                currentBaby = baby;
                // 本地缓存当前宝贝
                PreferenceUtil.putObject(BabyActivity.this, R.string.current_baby, baby);
                RxBus.get().post(new EventType<>("switch", currentBaby));
                finish();
            });
        }

        @Override
        public int getItemCount() {
            return babies.size();
        }

        public class BabyViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView title;
            public TextView description;
            public TextView currentLabel;

            public BabyViewHolder(View itemView) {
                super(itemView);
                // Looks up the row's views once, in the holder, so binding does not search again.
                icon = BabyActivity.this.findView(itemView, R.id.icon);
                title = BabyActivity.this.findView(itemView, R.id.title);
                description = BabyActivity.this.findView(itemView, R.id.description);
                currentLabel = BabyActivity.this.findView(itemView, R.id.current);
            }
        }
    }
}
