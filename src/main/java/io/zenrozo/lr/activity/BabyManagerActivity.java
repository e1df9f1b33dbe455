/*
 * Lists the account's babies and lets the user delete one or open BabyAddActivity to add, edit or
 * view a record. loadBabies fills the list from the server. Meanwhile "add" and "modify" events
 * that BabyAddActivity posts on RxBus update the list in place, so it never needs reloading after
 * those screens. Deleting removes the row at once and puts it back if the server rejects the
 * request or the call fails. onDestroy cancels pending requests and drops the bus subscription.
 */
package io.zenrozo.lr.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.base.ui.activity.BaseActivity;
import app.ui.DividerItemDecoration;
import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.DeviceInfo;
import app.util.PreferenceUtil;
import app.util.StringUtils;
import io.reactivex.disposables.Disposable;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;

import java.util.ArrayList;
import java.util.List;

public class BabyManagerActivity extends BaseActivity {
    public String account;
    public String key;
    public View rootView;
    public EmptyView emptyView;
    /**
     * Backing list for the adapter. It is replaced wholesale by a successful load and changed by
     * bus events and deletes, each followed by an adapter notify.
     */
    public List<Baby> babies = new ArrayList<>();
    public RecyclerView.Adapter adapter;
    public StringRequest listRequest;
    public StringRequest deleteRequest;
    public Disposable busSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = LayoutInflater.from(this).inflate(R.layout.activity_baby_manger, null);
        setContentView(rootView);

        account = AbilityCalculator.getAccount(this);
        key = AbilityCalculator.getKey(this);

        emptyView = findView(R.id.empty);
        emptyView.setLoadingAnim(EmptyView.LoadingAnim.LineScalePulseOutIndicator);
        // Taps only retry after a failed load; in any other state they do nothing.
        emptyView.setOnClickListener(v -> {
            if (EmptyView.State.EXCEPTION == emptyView.getState()) {
                emptyView.showLoading();
                loadBabies();
            }
        });
        findView(R.id.back).setOnClickListener(v -> finish());
        findView(R.id.baby_add_container).setOnClickListener(v -> BabyAddActivity.launchAdd(this, account, key));
        RecyclerView recyclerView = findView(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BabyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(DividerItemDecoration.create(this, 0,
                DeviceInfo.dpToPx(this, 15)));
        busSubscription = RxBus.get().register(EventType.class, event -> {
            // A new baby goes to the top, and the content view is shown in case the list was empty
            // until now.
            if (event.tag.equals("add") && event.getEvent() instanceof Baby) {
                Baby newBaby = (Baby)event.getEvent();
                babies.add(0, newBaby);
                adapter.notifyDataSetChanged();
                emptyView.showContent();
            }
            // Finds the entry by uuid and swaps it in place. An unknown uuid is ignored.
            if (event.tag.equals("modify") && event.getEvent() instanceof Baby) {
                Baby newBaby = (Baby)event.getEvent();
                int pos = -1;
                for (int i =0; i< babies.size(); i++) {
                    Baby baby = babies.get(i);
                    if (baby.getUuid().equals(newBaby.getUuid())) {
                        pos = i;
                        break;
                    }
                }
                if (pos >= 0) {
                    babies.remove(pos);
                    babies.add(pos, newBaby);
                    adapter.notifyItemChanged(pos);
                }
            }
        });
        loadBabies();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Canceled Volley requests do not deliver their callbacks, so no views are touched after
        // destroy.
        if (listRequest != null && !listRequest.isCanceled()) {
            listRequest.cancel();
        }
        if (deleteRequest != null && !deleteRequest.isCanceled()) {
            deleteRequest.cancel();
        }
        // Drops the listener registered in onCreate so the bus stops calling into this activity.
        RxBus.get().unregister(busSubscription);
    }

    public final void loadBabies() {
        emptyView.showLoading();
        // Sends the fixed values 0 and 1024 as p and s, so a single request is made with no
        // paging.
        listRequest = new BaseStringRequest(String.format("https://api.service.example:8080/lr/baby?action=" +
                "list&a=%s&k=%s&p=%s&s=%s", Uri.encode(account), Uri.encode(key), 0, 1024),
                response -> {
                    ErrorCode<List<Baby>> result = ResultParser.parseBabyList(response);
                    if (result.getCode() == 0) {
                        List<Baby> list = result.getData();
                        // A null or empty result shows the empty state but leaves any previous
                        // babies in place.
                        if (list != null && !list.isEmpty()){
                            this.babies = list;
                            adapter.notifyDataSetChanged();
                            emptyView.showContent();
                        } else {
                            emptyView.showEmpty();
                        }
                    } else {
                        emptyView.showException();
                    }
                },
                error -> emptyView.showException());
        VolleySingleton.getInstance(this).addToRequestQueue(listRequest);
    }

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, BabyManagerActivity.class));
    }

    /**
     * pos comes from getAdapterPosition at click time. Nothing is removed until the snackbar
     * action is tapped.
     */
    public final void deleteBaby(int pos) {
        final Baby baby = babies.get(pos);
        Snackbar.make(rootView,
                String.format(getResources().getString(R.string.baby_delete), baby.getName()), Snackbar.LENGTH_LONG)
                .setAction(R.string.baby_delete_confirm, v -> {
                    // Removes by object but notifies with the pos captured when the snackbar was
                    // shown.
                    babies.remove(baby);
                    adapter.notifyItemRemoved(pos);
                    requestDelete(baby, pos);
                })
                .show();
    }

    /**
     * On success, if the deleted baby was the application's current one, the first remaining baby,
     * or null if none are left, is saved as current and posted as "delete". On rejection or a
     * network error, the row is put back at pos and a message is shown.
     */
    public final void requestDelete(final Baby baby, final int pos) {
        deleteRequest = new BaseStringRequest(String.format("https://api.service.example:8080/lr/baby?action=" +
                "del&a=%s&k=%s&uuid=%s", Uri.encode(account), Uri.encode(key), Uri.encode(baby.getUuid())),
                response -> {
                    if (ResultParser.parseErrorCode(response).getCode() == 0) {
                        LRApplication lrApp = LRApplication.getInstance();
                        if (baby.getUuid().equals(lrApp.currentBaby.getUuid())) {
                            Baby currentBaby = babies.isEmpty() ? null : babies.get(0);
                            PreferenceUtil.putObject(this, R.string.current_baby, currentBaby);
                            RxBus.get().post(new EventType<>("delete", currentBaby));
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        babies.add(pos, baby);
                        adapter.notifyItemInserted(pos);
                        Snackbar.make(rootView, String.format(getResources().getString(R.string.baby_delete_failed), baby.getName()), Snackbar.LENGTH_LONG)
                                .show();
                    }
                }, error -> {
            babies.add(pos, baby);
            adapter.notifyItemInserted(pos);
            Snackbar.make(rootView, String.format(getResources().getString(R.string.baby_delete_failed), baby.getName()), Snackbar.LENGTH_LONG)
                    .show();
        });
        VolleySingleton.getInstance(BabyManagerActivity.this).addToRequestQueue(deleteRequest);
    }

    /**
     * Reads the outer babies field on every call, so the list swap in loadBabies is picked up.
     */
    public class BabyAdapter extends RecyclerView.Adapter<BabyAdapter.BabyViewHolder> {

        @Override
        public BabyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BabyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.baby_manager_item, null, false));
        }

        @Override
        public void onBindViewHolder(BabyViewHolder holder, int position) {
            Baby baby = babies.get(position);
            // Without a photo the default icon is loaded; otherwise the default serves as both
            // placeholder and error image.
            if (StringUtils.isEmpty(baby.getPhoto())) {
                Picasso.with(BabyManagerActivity.this).load(R.drawable.icon_default).into(holder.iconView);
            } else {
                RequestCreator creator = Picasso.with(BabyManagerActivity.this).load(ApiUrls.buildUploadUrl(baby.getPhoto()));
                creator.placeholder(R.drawable.icon_default);
                creator.error(R.drawable.icon_default);
                creator.into(holder.iconView);
            }
            holder.titleView.setText(baby.getName());
            // The birthday must have three "/" parts, in the format BabyAddActivity stores.
            String[] birthdayParts = baby.getBirthday().split("/");
            holder.descriptionView.setText(String.format("生日 - %s 年 %s 月 %s 日", birthdayParts[0], birthdayParts[1], birthdayParts[2]));
            // sex 0 selects the first label and any other value the second, matching the 0/1
            // values BabyAddActivity writes.
            holder.sexView.setText(String.format("性别 - %s", baby.getSex() == 0 ? "男" : "女"));
            // The position is read at click time, so it stays correct after insertions and
            // removals.
            holder.deleteButton.setOnClickListener(v -> BabyManagerActivity.this.deleteBaby(holder.getAdapterPosition()));
            // Edit opens BabyAddActivity with detail false, and report opens it read-only with
            // detail true.
            holder.modifyButton.setOnClickListener(v -> BabyAddActivity.launchForBaby(BabyManagerActivity.this, account, key, baby, false));
            holder.reportButton.setOnClickListener(v -> BabyAddActivity.launchForBaby(BabyManagerActivity.this, account, key, baby, true));
        }

        @Override
        public int getItemCount() {
            return babies.size();
        }

        /**
         * Looks each row view up once when the holder is created, so binding only sets values.
         */
        public class BabyViewHolder extends RecyclerView.ViewHolder {

            public ImageView iconView;
            public TextView titleView;
            public TextView descriptionView;
            public TextView sexView;
            public View deleteButton;
            public View modifyButton;
            public View reportButton;

            public BabyViewHolder(View itemView) {
                super(itemView);
                iconView = findView(itemView, R.id.icon);
                titleView = findView(itemView, R.id.title);
                descriptionView = findView(itemView, R.id.description);
                sexView = findView(itemView, R.id.sex);
                deleteButton = findView(itemView, R.id.delete);
                modifyButton = findView(itemView, R.id.modify);
                reportButton = findView(itemView, R.id.report);
            }
        }
    }
}
