/*
 * Builds a single-test result screen: the child's photo and details, the score with a three-level
 * rating against the total, and a ten-column grid with one numbered cell per result item.
 * newInstance stores the results, the parameter map and the child under the argument keys that
 * onCreate reads back. onCreate derives the basic score and the test name from the results, and
 * onCreateView and the nested adapter then read those fields. The event-bus subscription opened in
 * onCreate is released in onDestroy.
 */
package io.zenrozo.lr.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.api.ApiUrls;
import app.api.ScoreCalculator;
import app.util.DateUtils;
import app.util.StringUtils;
import io.reactivex.disposables.Disposable;

import io.zenrozo.base.fragment.BaseFragment;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.LRData;
import io.zenrozo.lr.model.Score;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultR1Fragment extends BaseFragment {

    public ArrayList<LRData> results;
    public HashMap<String, String> params;
    public Score score;
    public Context context;
    public Baby baby;

    public String testName;
    public Disposable eventSubscription;

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.get()
            .unregister(eventSubscription);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            results = (ArrayList<LRData>)getArguments().getSerializable("result");
            params = (HashMap<String, String>)getArguments().getSerializable("map");
            baby = (Baby)getArguments().getSerializable("baby");
            // score and testName are set only for a non-empty result list, yet onCreateView calls
            // score.getScore(), so the fragment relies on at least one result.
            if (results != null && !results.isEmpty()) {
                score = ScoreCalculator.buildBasicScore(results, params);
                // The name shown in the rating line comes from the first result alone.
                this.testName = results.get(0).getAname();
            }
        }

        eventSubscription = RxBus.get()
            .register(EventType.class, eventType -> {
                if (eventType.getTag().equals("vip")) {
                    // The value is read but not used
                    long userId = LRApplication.getInstance().vipExpireTime;
                }
            });
    }

    public static ResultR1Fragment newInstance(ArrayList<LRData> results, HashMap<String, String> params, Baby baby) {
        Bundle args = new Bundle();
        args.putSerializable("result", results);
        args.putSerializable("map", params);
        args.putSerializable("baby", baby);
        ResultR1Fragment fragment = new ResultR1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_r1_result, null);

        ImageView icon = findView(view, R.id.icon);
        if (StringUtils.isEmpty(baby.getPhoto())) {
            Picasso.with(context)
                .load(R.drawable.icon_default)
                .into(icon);
        } else {
            RequestCreator rc = Picasso.with(context)
                .load(ApiUrls.buildUploadUrl(baby.getPhoto()));
            rc.placeholder(R.drawable.icon_default);
            rc.error(R.drawable.icon_default);
            rc.into(icon);
        }

        TextView scoreText = findView(view, R.id.score);
        scoreText.setText(String.format("%s", score.getScore()));

        TextView lr = findView(view, R.id.lr);

        int resultStringId;

        // With total 50 and score 35: 35 is not at least 40 (80%) but is at least 30 (60%), so the
        // middle rating is chosen. A score of 25 falls to the weak rating.
        if (score.getScore() >= score.getTotal() * 0.8) {
            resultStringId = R.string.l2_result_good;
        } else if (score.getScore() >= score.getTotal() * 0.6) {
            resultStringId = R.string.l2_result_better;
        } else {
            resultStringId = R.string.l2_result_weak;
        }

        lr.setText(String.format("%s： %s", testName, getResources().getString(resultStringId)));

        TextView infoView = findView(view, R.id.info);
        int yearsBetween = DateUtils.yearsBetween(baby.getBirthday());
        // When the child is under one whole year, yearsBetween returns 0 and DateUtils.formatAge
        // is shown instead of a bare 0.
        infoView.setText(String.format("姓名: %s  性别: %s  年龄: %s", baby.getName(), baby.getSexName(), yearsBetween == 0 ? DateUtils.formatAge(baby.getBirthday()) : yearsBetween));
        TextView resultTips = findView(view, R.id.result_tips);
        resultTips.setText(String.format("总分: %s  得分: %s  用时: %s",
            score.getTotal(),
            score.getScore(),
            ScoreCalculator.formatDuration(score.getCost())));

        RecyclerView recycler = findView(view, R.id.recycler);
        // Ten vertical spans place the result cells in rows of ten.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(10, StaggeredGridLayoutManager.VERTICAL);
        recycler.setLayoutManager(staggeredGridLayoutManager);
        recycler.setAdapter(new ResultGridAdapter());

        return view;
    }

    /**
     * As a non-static inner class, it reads the fragment's results and context directly;
     * getItemCount makes the grid show exactly one cell per result.
     */
    public class ResultGridAdapter extends RecyclerView.Adapter<ResultGridAdapter.IndexHolder> {
        @Override
        public IndexHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new IndexHolder(LayoutInflater.from(context).inflate(R.layout.data_item, null));
        }

        @Override
        public void onBindViewHolder(IndexHolder indexHolder, final int position) {
            // Positions start at 0, so the first cell shows "1".
            indexHolder.indexText.setText(String.format("%s", position + 1));
            LRData data = results.get(position);
            // A cell is selected when its error count does not exceed its count; errorCount 2 with
            // count 3 selects it, while 4 with 3 does not.
            indexHolder.indexText.setSelected(data.getErrorCount() <= data.getCount());
            // Clicks on an item are consumed without any action
            indexHolder.itemView.setOnClickListener(v -> {
            });
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        public class IndexHolder extends RecyclerView.ViewHolder {
            public TextView indexText;

            public IndexHolder(View itemView) {
                super(itemView);
                indexText = itemView.findViewById(R.id.index);
            }
        }
    }
}
