/*
 * Shows a two-column staggered grid of abilities fetched from the server and opens
 * PrepareTestActivity for the one that is tapped. A boolean intent extra, written by start and
 * read in onCreate, picks the header image and the Item passed on a tap. onCreate builds the
 * loading dialog and the adapter before loadAbilities runs, because the request shows the dialog
 * and its callback fills abilities and refreshes the adapter. onDestroy cancels a request that is
 * still pending.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.StringRequest;

import app.base.ui.activity.BaseActivity;

import app.api.ResultParser;
import app.network.BaseStringRequest;

import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.Ability;
import io.zenrozo.lr.model.Item;

import java.util.ArrayList;
import java.util.List;

public class AbilityActivity extends BaseActivity {
    /**
     * Set once from the intent extra; false when the extra is absent.
     */
    public boolean testMode;
    public CustomDialog loadingDialog;
    public RecyclerView.Adapter adapter;
    /**
     * Replaced rather than changed in place on each successful load; the adapter reads it by
     * position.
     */
    public List<Ability> abilities = new ArrayList<>();
    /**
     * Kept so that onDestroy can cancel it; null until loadAbilities runs.
     */
    public StringRequest abilityRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ability);
        testMode = getIntent().getBooleanExtra("flag_test_true_practice_false", false);
        CustomDialog.CustomDialogBuilder mDialogBuilder = CustomDialog.newBuilder(this);
        mDialogBuilder.setContentView(new ProgressDialogView());
        loadingDialog = mDialogBuilder.create();

        ImageView appbar = findView(R.id.appbar);
        appbar.setImageResource(testMode ? R.drawable.ability_top_test_bg : R.drawable.ability_top_prectice_bg);
        findView(R.id.back).setOnClickListener((v)->finish());
        RecyclerView recycler = findView(R.id.recycler);
        recycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        adapter = new AbilityAdapter();
        recycler.setAdapter(adapter);
        loadAbilities();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Volley does not deliver the response of a canceled request, so the callbacks, which use
        // the dialog and the adapter, do not run after the activity is gone.
        if (abilityRequest != null && !abilityRequest.isCanceled()) {
            abilityRequest.cancel();
        }
    }

    /**
     * Must run after loadingDialog is built. On a non-zero result code or a network error, the
     * dialog is dismissed and the current list is left as it was.
     */
    public final void loadAbilities() {
        loadingDialog.show();
        abilityRequest = new BaseStringRequest("https://api.app.example:8080/lr/ability?action=list", (s)->{
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            ErrorCode<List<Ability>> result = ResultParser.parseAbilities(s);
            if (result.getCode() == 0) {
                List<Ability> list = result.getData();
                // The copy has the same size as the response, so set() below only rearranges
                // existing slots. Only a list of 20 is rearranged; any other keeps the server's order.
                abilities = new ArrayList<>(list);
                // 前10项放在偶数位置，其余放在奇数位置
                for (int i = 0; list.size() == 20 && i < list.size(); i++) {
                    Ability ability = list.get(i);
                    if (i < 10) {
                        // For example, response index 3 goes to slot 6.
                        abilities.set(i * 2, ability);
                    }else {
                        // Response index 12 goes to slot (12 - 10) * 2 + 1 = 5, so the second half
                        // fills slots 1, 3, ..., 19.
                        abilities.set((i - 10) * 2 + 1, ability);
                    }
                }
                this.adapter.notifyDataSetChanged();
            }
        }, (e)->{
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        });
        VolleySingleton.getInstance(this).addToRequestQueue(abilityRequest);
    }

    /**
     * Picks the icon by grid position, not by the ability itself. Even position 2k gives
     * ability_l_(k+1) and odd position 2k+1 gives ability_r_(k+1), so position 7 gives
     * ability_r_04. Positions outside 0..19 fall back to ability_l_01.
     */
    public static int getAbilityIcon(int index) {
        switch (index) {
            case 0:
                return R.drawable.ability_l_01;
            case 1:
                return R.drawable.ability_r_01;
            case 2:
                return R.drawable.ability_l_02;
            case 3:
                return R.drawable.ability_r_02;
            case 4:
                return R.drawable.ability_l_03;
            case 5:
                return R.drawable.ability_r_03;
            case 6:
                return R.drawable.ability_l_04;
            case 7:
                return R.drawable.ability_r_04;
            case 8:
                return R.drawable.ability_l_05;
            case 9:
                return R.drawable.ability_r_05;
            case 10:
                return R.drawable.ability_l_06;
            case 11:
                return R.drawable.ability_r_06;
            case 12:
                return R.drawable.ability_l_07;
            case 13:
                return R.drawable.ability_r_07;
            case 14:
                return R.drawable.ability_l_08;
            case 15:
                return R.drawable.ability_r_08;
            case 16:
                return R.drawable.ability_l_09;
            case 17:
                return R.drawable.ability_r_09;
            case 18:
                return R.drawable.ability_l_10;
            case 19:
                return R.drawable.ability_r_10;
        }
        return R.drawable.ability_l_01;
    }

    /**
     * The extra key must match the one read in onCreate.
     */
    public static void start(Context context, boolean testMode) {
        Intent intent = new Intent(context, AbilityActivity.class);
        intent.putExtra("flag_test_true_practice_false", testMode);
        context.startActivity(intent);
    }

    public class AbilityAdapter extends RecyclerView.Adapter<AbilityAdapter.AbilityViewHolder> {
        @Override
        public AbilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AbilityViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ability_item, null, false));
        }

        @Override
        public void onBindViewHolder(AbilityViewHolder holder, int position) {
            // The click listener is rebound on every bind, so it captures the ability now at this
            // position.
            Ability ability = abilities.get(position);
            holder.icon.setImageResource(getAbilityIcon(position));
            holder.itemView.setOnClickListener((v)->{
                // Test mode passes Item.L2, otherwise Item.R1, together with the ability id.
                PrepareTestActivity.launchWithAbility(AbilityActivity.this, testMode ? Item.L2 : Item.R1, ability.getId());
            });
            // Returning true consumes the long press, so it does not also fire the click.
            holder.itemView.setOnLongClickListener((l)->true);
        }

        @Override
        public int getItemCount() {
            return abilities.size();
        }

        public class AbilityViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;

            public AbilityViewHolder(View view) {
                super(view);
                icon = AbilityActivity.this.findView(view, R.id.ability);
            }
        }
    }
}
