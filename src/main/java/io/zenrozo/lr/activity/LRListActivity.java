/*
 * Shows a two-column staggered grid of levels for one baby, loaded from the server with the
 * account, key and baby uuid passed in the intent. The adapter reads everything from the ability
 * field: getCount sets the number of cells and getCurrent marks the highest unlocked level. Cells
 * above the current level are dimmed and locked. The current cell opens test preparation, and
 * lower cells open the passed screen. An "lr_update" event on the RxBus moves the current level
 * and redraws that cell without reloading the list.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;

import app.network.BaseStringRequest;
import app.api.ResultParser;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.base.ui.activity.BaseActivity;
import app.util.DateUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.BabyAbility;
import io.zenrozo.lr.model.Item;

import io.reactivex.disposables.Disposable;

public class LRListActivity extends BaseActivity {

    public Baby baby;
    public String account;
    public String key;

    /**
     * Starts as an empty BabyAbility, so the adapter has something to query before the request
     * returns; a successful load replaces the whole object.
     */
    public BabyAbility ability;
    public RecyclerView.Adapter adapter;
    public CustomDialog loader;
    public StringRequest listRequest;
    public Disposable busSubscription;

    /**
     * Baby must be Serializable, because onCreate reads it back with getSerializableExtra.
     */
    public static void start(Context context,
                             Baby baby,
                             String account,
                             String key) {
        Intent starter = new Intent(context, LRListActivity.class);
        starter.putExtra("baby", baby);
        starter.putExtra("account", account);
        starter.putExtra("key", key);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lrlist);

        baby = (Baby) getIntent().getSerializableExtra("baby");
        account = getIntent().getStringExtra("account");
        key = getIntent().getStringExtra("key");
        // Returning here skips the list setup, so loadList never builds a URL from a null baby.
        if (baby == null) {
            finish();
            return;
        }

        CustomDialog.CustomDialogBuilder loaderBuilder = CustomDialog.newBuilder(this);
        loaderBuilder.setContentView(new ProgressDialogView());
        loader = loaderBuilder.create();

        findView(R.id.back).setOnClickListener(view -> finish());

        ability = new BabyAbility();
        RecyclerView recyclerView = findView(R.id.recycler);
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager
                .VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LRListAdapter();
        recyclerView.setAdapter(adapter);
        loadList();

        // Only the current level is taken from the event; the count and the rest of the loaded
        // data stay as they were. Only the cell at the new current level is notified.
        busSubscription = RxBus.get().register(EventType.class, event -> {
            if (event.getTag().equals("lr_update") && event.getEvent() instanceof BabyAbility) {
                BabyAbility updated = (BabyAbility) event.getEvent();
                ability.setCurrent(updated.getCurrent());
                adapter.notifyItemChanged(updated.getCurrent());
            }
        });
    }

    public final void loadList() {
        //加载列表
        loader.show();
        String url = String.format("https://api.backend.example:8080/lr/baby?action=lr_list&a=%s&k=%s&uuid=%s", Uri.encode(account),
                Uri.encode(key), baby.getUuid());
        listRequest = new BaseStringRequest(url, response -> {
            loader.dismiss();
            ErrorCode<BabyAbility> result = ResultParser.parseBabyAbility(response);
            // A nonzero code leaves the previous ability and grid untouched, and no message is
            // shown.
            if (result.getCode() == 0) {
                ability = result.getData();
                adapter.notifyDataSetChanged();
            }
        }, error -> loader.dismiss());
        VolleySingleton.getInstance(this).addToRequestQueue(listRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listRequest != null && !listRequest.isCanceled()) {
            listRequest.cancel();
        }

        // Unregistering stops bus events from reaching the adapter of a destroyed activity.
        RxBus.get().unregister(busSubscription);
    }

    public class LRListAdapter extends RecyclerView.Adapter<LRListAdapter.ItemViewHolder> {
        /**
         * Multiplying by mid-gray darkens locked icons while keeping their shapes.
         */
        public PorterDuffColorFilter dimFilter = new PorterDuffColorFilter(Color.parseColor("#888888"), PorterDuff
                .Mode.MULTIPLY);

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lr_all_item, null));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Positions 0 to 4 get their own artwork, and every position from 5 up shares lr_06
            // through the default case.
            int imgId = R.drawable.lr_06;
            switch (position) {
                case 0:
                    imgId = R.drawable.lr_01;
                    break;
                case 1:
                    imgId = R.drawable.lr_02;
                    break;
                case 2:
                    imgId = R.drawable.lr_03;
                    break;
                case 3:
                    imgId = R.drawable.lr_04;
                    break;
                case 4:
                    imgId = R.drawable.lr_05;
                    break;
                default:
                    break;
            }
            holder.icon.setImageResource(imgId);

            final int level = position;
            // Example with current 2: positions 0 and 1 are passed, 2 is current, and 3 and above
            // are locked. Recycled holders get their filter, lock visibility and clickability
            // reset in both branches.
            if (level > ability.getCurrent()) {
                holder.icon.setColorFilter(dimFilter);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.itemView.setClickable(false);
            } else {
                holder.icon.setColorFilter(null);
                holder.lockView.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(view -> {
                    // The current level is read when the cell is clicked, not when it is bound, so
                    // a bus update after binding changes which screen opens.
                    if (ability.getCurrent() == level) {
                        // The date argument is the level plus two; for example, level 1 passes 3.
                        PrepareTestActivity.launchWithValue(LRListActivity.this, Item.R3, DateUtils.pastDate
                                (level + 2), -1,
                                level);
                    } else {
                        // Passed levels are sent as -level-1, so level 0 becomes -1 and level 3
                        // becomes -4.
                        PassedActivity.launchWithAbilityName(LRListActivity.this, Item.R3, "全脑智力", -1, -level - 1);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return ability.getCount();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView lockView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                icon = findView(itemView, R.id.index);
                lockView = findView(itemView, R.id.lock);
            }
        }
    }
}
