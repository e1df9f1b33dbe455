/*
 * Lists a baby's abilities in a two-column staggered grid. Each cell shows a type icon and six
 * level icons. loadAbilities() fetches the list while a progress dialog is shown and reorders a
 * 20-entry reply into alternating slots. The adapter draws from the activity's abilities field
 * through static helpers. An RxBus subscription keeps a single entry's current level up to date
 * when other screens post a "single_update" event. Tapping an unlocked level icon opens either the
 * test-preparation screen or the passed screen for that level. onDestroy cancels the request and
 * drops the subscription.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.StringRequest;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.util.DateUtils;
import app.util.DeviceInfo;
import app.api.ResultParser;
import app.network.BaseStringRequest;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.BabyAbility;
import io.zenrozo.lr.model.Item;

import java.util.ArrayList;
import java.util.List;

public class SingleListActivity extends BaseActivity {

  /**
   * The extra keys "baby", "account" and "key" must match the ones onCreate reads.
   */
  public static void start(Context context, Baby baby, String account, String key) {
    Intent intent = new Intent(context, SingleListActivity.class);
    intent.putExtra("baby", baby);
    intent.putExtra("account", account);
    intent.putExtra("key", key);
    context.startActivity(intent);
  }

  public Baby baby;
  public String account;
  public String key;
  public CustomDialog loader;
  public RecyclerView.Adapter adapter;
  public io.reactivex.disposables.Disposable subscription;

  public StringRequest request;
  public List<BabyAbility> abilities = new ArrayList<>();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_single_list);

    account = getIntent().getStringExtra("account");
    key = getIntent().getStringExtra("key");
    baby = (Baby) getIntent().getSerializableExtra("baby");

    findView(R.id.back).setOnClickListener(v -> finish());

    CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
    builder.setContentView(new ProgressDialogView());
    loader = builder.create();

    RecyclerView rv = findView(R.id.recycler);
    StaggeredGridLayoutManager glm = new StaggeredGridLayoutManager(2
            , StaggeredGridLayoutManager.VERTICAL);
    rv.setLayoutManager(glm);
    adapter = new AbilityAdapter();
    rv.setAdapter(adapter);

    // The handler looks up the entry with the same id, copies only its current level and redraws
    // that single row. Because the same object is bound to the row's click listeners, those
    // listeners see the new level right away.
    subscription = RxBus.get().register(EventType.class, event -> {
      if (event.getTag().equals("single_update")) {
        Object obj = event.getEvent();

        if (obj instanceof BabyAbility) {
          int position = -1;
          BabyAbility ability = (BabyAbility) obj;
          for (int i = 0; i < abilities.size(); i++) {
            BabyAbility item = abilities.get(i);
            if (ability.getId() == item.getId()) {
              position = i;
              item.setCurrent(ability.getCurrent());
              break;
            }
          }
          adapter.notifyItemChanged(position);
        }
      }
    });

    loadAbilities();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (request != null && !request.isCanceled()) {
      request.cancel();
    }
    // Unregistering stops bus events from updating the list and adapter after the activity is
    // destroyed.
    RxBus.get().unregister(subscription);
  }

  public final void loadAbilities() {
    // The loader is dismissed on success and on network error alike. A non-zero code leaves the
    // previous list and its adapter state unchanged.
    loader.show();
    final String url = String.format("https://api.service.example:8080/lr/baby?action=single_list&a=%s&k=%s&uuid=%s",
            Uri.encode(account), Uri.encode(key), baby.getUuid());
    request = new BaseStringRequest(url, response -> {
      loader.dismiss();
      ErrorCode<List<BabyAbility>> data = ResultParser.parseBabyAbilityList(response);
      if (data.getCode() == 0) {
        final List<BabyAbility> array = data.getData();
        // The copy keeps the size of the reply, so each set() below overwrites an existing index
        // instead of growing the list.
        this.abilities = new ArrayList<>(array);
        // first ten go to the even slots, the rest to the odd slots; a list of any size but 20 keeps its order
        for (int i = 0; array.size() == 20 && i < array.size(); i++) {
          final BabyAbility ability = array.get(i);
          if (i < 10) {
            this.abilities.set(i * 2, ability);
          } else {
            this.abilities.set((i - 10) * 2 + 1, ability);
          }
        }
        adapter.notifyDataSetChanged();
      }
    }, error -> loader.dismiss());
    VolleySingleton.getInstance(this).addToRequestQueue(request);
  }

  /**
   * Rows are bound by position in the activity's current abilities list. It is read on every call,
   * so replacing the list and notifying is enough to refresh the grid.
   */
  public class AbilityAdapter extends RecyclerView.Adapter<AbilityAdapter.AbilityViewHolder> {

    public class AbilityViewHolder extends RecyclerView.ViewHolder {

      public ImageView typeIcon;
      public ImageView levelIcon1;
      public ImageView levelIcon2;

      public ImageView levelIcon3;
      public ImageView levelIcon4;
      public ImageView levelIcon5;
      public ImageView levelIcon6;

      public AbilityViewHolder(View itemView) {
        super(itemView);
        typeIcon = SingleListActivity.this.findView(itemView, R.id.type);
        levelIcon1 = SingleListActivity.this.findView(itemView, R.id.single_01);
        levelIcon2 = SingleListActivity.this.findView(itemView, R.id.single_02);
        levelIcon3 = SingleListActivity.this.findView(itemView, R.id.single_03);
        levelIcon4 = SingleListActivity.this.findView(itemView, R.id.single_04);
        levelIcon5 = SingleListActivity.this.findView(itemView, R.id.single_05);
        levelIcon6 = SingleListActivity.this.findView(itemView, R.id.single_06);
      }
    }

    public int padding = 0;

    public AbilityAdapter() {
      super();
      // Five dp are converted to pixels once. The same value is used for every cell's horizontal
      // shift.
      padding = DeviceInfo.dpToPx(SingleListActivity.this, 5);
    }

    @Override public void onBindViewHolder(AbilityViewHolder holder, int position) {
      final BabyAbility ability = (BabyAbility) SingleListActivity.getAbilities(SingleListActivity.this).get(position);
      // The type icon is chosen by grid position, not by the ability's id. After the reordering,
      // position and icon stay paired whatever order the server returns.
      holder.typeIcon.setImageResource(AbilityActivity.getAbilityIcon(position));

      // Even positions shift left by padding and odd ones shift right by padding plus 5 px, which
      // pulls the two columns apart.
      if (position % 2 == 0) {
        holder.itemView.setTranslationX(-padding);
      } else {
        holder.itemView.setTranslationX(padding + 5);
      }

      SingleListActivity.bindAbility(SingleListActivity.this, ability
              , new ImageView[]{holder.levelIcon1, holder.levelIcon2, holder.levelIcon3
                      , holder.levelIcon4, holder.levelIcon5, holder.levelIcon6});
    }

    @Override public int getItemCount() {
      return SingleListActivity.getAbilities(SingleListActivity.this).size();
    }

    @Override public AbilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflating without a parent means the item layout's root layout parameters are not applied
      // from the RecyclerView.
      return new AbilityViewHolder(LayoutInflater.from(parent.getContext())
              .inflate(R.layout.lr_single_item, null, false));
    }
  }

  /**
   * Returns a raw List, which is why onBindViewHolder casts each element to BabyAbility.
   */
  public static List getAbilities(SingleListActivity activity) {
    return activity.abilities;
  }

  public static void bindAbility(SingleListActivity activity, BabyAbility ability, ImageView[] views) {
    activity.bindLevelViews(ability, views);
  }

  /**
   * Icon i is enabled when the current level is at least i. With current 2, icons 0 to 2 are
   * active and 3 to 5 are disabled.
   */
  public final void bindLevelViews(final BabyAbility ability, ImageView... views) {
    for (int i = 0; i < views.length; i++) {
      if (ability.getCurrent() >= i) {
        views[i].setEnabled(true);
        final int level = i;
        views[i].setOnClickListener(v -> {
          // The level is compared with the ability's current value at click time. With current 2,
          // tapping icon 2 opens test preparation with DateUtils.pastDate(4) and level 2. Tapping
          // icon 0 opens the passed screen with -1, which is -level - 1.
          if (ability.getCurrent() == level) {
            PrepareTestActivity.launchWithValue(this, Item.R2
                    , DateUtils.pastDate(level + 2), ability.getId(), level);
          } else {
            PassedActivity.launchWithAbilityName(this, Item.R2, ability.getName()
                    , ability.getId(), -level - 1);
          }
        });
      } else {
        views[i].setEnabled(false);
      }
    }
  }
}
