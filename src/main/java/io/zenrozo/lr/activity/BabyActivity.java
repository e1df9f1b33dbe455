package io.zenrozo.lr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import b.b.f.e.l0;

import com.android.volley.toolbox.StringRequest;

import d.h.a.x;

import app.core.ui.activity.BaseActivity;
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

import java.util.ArrayList;
import java.util.List;

/**
 * 宝贝管理界面
 */
public class BabyActivity extends BaseActivity {


    // 从Intent当中获取的变量
    public String account;
    public String key;
    public List<Baby> babies = new ArrayList<>();
    public Baby currentBaby;
    // 根视图
    public View rootView;
    // 数据更新监听器
    public e.b.g.b_2 busRegistration;
    public RecyclerView.g_2 adapter;
    // 空视图
    public EmptyView emptyView;
    public StringRequest listRequest;
    public StringRequest pendingRequest;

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
        emptyView = (EmptyView) findView(R.id.empty);
        // 设置加载动画
        emptyView.setLoadingAnim(EmptyView.Indicator.LineScalePulseOutIndicator);
        emptyView.setOnClickListener(view -> {
            if (EmptyView.State.EXCEPTION == emptyView.getState()) {
                emptyView.showLoading();
                loadBabies();
            }
        });
        findView(R.id.back).setOnClickListener(view -> finish());
        findView(R.id.baby_add_container).setOnClickListener(view
                -> BabyAddActivity.launchAdd(this, account, key));
        final RecyclerView recycler = (RecyclerView) findView(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BabyAdapter();
        recycler.setAdapter(adapter);

        // 加载列表分隔符
        recycler.a(new l0(this, 1));
        busRegistration = RxBus.get().register(EventType.class, event -> {
            if (event.tag.equals("add")) {
                if (event.getEvent() instanceof Baby) {
                    currentBaby = event.getEvent();
                    babies.add(0, currentBaby);
                    adapter.c();
                }
            }
            if (event.tag.equals("modify")) {
                if (event.getEvent() instanceof Baby) {
                    Baby baby = event.getEvent();
                    int index = -1;
                    for (int i = 0; i < babies.size(); i++) {
                        if (babies.get(i).getUuid().equals(baby.getUuid())) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        babies.remove(index);
                        babies.add(index, baby);
                        adapter.c(index);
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
        RxBus.get().unregister(busRegistration);
    }

    /**
     * 加载宝贝列表
     */
    public final void loadBabies() {
        emptyView.showLoading();
        listRequest = new BaseStringRequest(
                String.format("http://backend.example:8080/lr/baby?action=list&a=%s&" +
                                "k=%s&p=%s&s=%s",
                        account, key, 0, 1024
                ), response -> {
            ErrorCode<List<Baby>> result = ResultParser.parseBabyList(response);
            if (result.getCode() == 0) {
                List<Baby> list = result.getData();
                if (null != list && !list.isEmpty()) {
                    babies = list;
                    adapter.c();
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
    public class BabyAdapter extends RecyclerView.g_2<BabyAdapter.BabyViewHolder> {

        @Override
        public BabyViewHolder b(ViewGroup parent, int viewType) {
            return new BabyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.baby_list_item, null, false));
        }

        @Override
        public void b(final BabyViewHolder holder, final int position) {
            final Baby baby = babies.get(position);
            if (StringUtils.isEmpty(baby.getPhoto())) {
                d.h.a.t.a(BabyActivity.this)
                        .a(R.drawable.icon_default)
                        .a(holder.icon);
            } else {
                x requestCreator
                        = d.h.a.t.a(BabyActivity.this)
                        .a(ApiUrls.getPhotoUrl(baby.getPhoto()));
                requestCreator
                        .b(R.drawable.icon_default)
                        .a(R.drawable.icon_default)
                        .a(holder.icon);
            }
            holder.title.setText(baby.getName());
            String[] temp = baby.getBirthday().split("/");
            holder.description
                    .setText(String.format("%s 年 %s 月 %s 日", temp[0], temp[1], temp[2]));
            holder.currentLabel
                    .setText(baby.getUuid().equals(currentBaby.getUuid())
                            ? getResources().getString(R.string.baby_current) : "");
            holder.a.setOnClickListener(all -> {
                currentBaby = baby;
                // 本地缓存当前宝贝
                PreferenceUtil.save(BabyActivity.this, R.string.current_baby, baby);
                RxBus.get().post(new EventType<>("switch", currentBaby));
                finish();
            });
        }

        @Override
        public int a() {
            return babies.size();
        }

        public class BabyViewHolder extends RecyclerView.d0 {

            public ImageView icon;
            public TextView title;
            public TextView description;
            public TextView currentLabel;

            public BabyViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) BabyActivity.this.findViewIn(itemView, R.id.icon);
                title = (TextView) BabyActivity.this.findViewIn(itemView, R.id.title);
                description = (TextView) BabyActivity.this.findViewIn(itemView, R.id.description);
                currentLabel = (TextView) BabyActivity.this.findViewIn(itemView, R.id.current);
            }
        }
    }
}
