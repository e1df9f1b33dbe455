/*
 * Result screen for a single-ability test. onCreate restores the answers, the text map and the
 * child from the arguments, builds a basic score and takes the ability name from the first answer.
 * onCreateView shows the photo, the score, a three-level rating with descriptive text, and a
 * ten-column grid with one numbered cell per answer. An RxBus listener for "vip" events lives from
 * onCreate to onDestroy.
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
import io.zenrozo.lr.widget.TextViewExpandableAnimation;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultL2Fragment extends BaseFragment {
    public Context context;
    public ArrayList<LRData> results;
    public Score score;
    /**
     * The ability name shown before the rating, taken from the first answer.
     */
    public String leadName;
    public HashMap<String, String> answerMap;
    public Baby baby;
    public Disposable subscription;

    public static ResultL2Fragment newInstance(ArrayList<LRData> result, HashMap<String, String> answerMap, Baby baby) {
        Bundle args = new Bundle();

        args.putSerializable("result", result);
        args.putSerializable("map", answerMap);
        args.putSerializable("baby", baby);
        ResultL2Fragment fragment = new ResultL2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        RxBus.get().unregister(subscription);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            results = (ArrayList<LRData>) getArguments().getSerializable("result");
            answerMap = (HashMap<String, String>) getArguments().getSerializable("map");
            baby = (Baby) getArguments().getSerializable("baby");
            // With a null or empty list, score and leadName stay null, so this screen needs at
            // least one answer to build its view.
            if (results != null && !results.isEmpty()) {
                score = ScoreCalculator.buildBasicScore(results, answerMap);
                leadName = results.get(0).getAname();
            }
        }

        subscription = RxBus.get().register(EventType.class, eventType -> {
            if (eventType.getTag().equals("vip")) {
                long vip = LRApplication.getInstance().vipExpireTime;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout params of the XML root element are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_l2_result, null);

        ImageView icon = findView(view, R.id.icon);
        if (StringUtils.isEmpty(baby.getPhoto())) {
            Picasso.with(context).load(R.drawable.icon_default).into(icon);
        } else {
            RequestCreator requestCreator = Picasso.with(context).load(ApiUrls.buildUploadUrl(baby.getPhoto()));
            requestCreator.placeholder(R.drawable.icon_default);
            requestCreator.error(R.drawable.icon_default);

            requestCreator.into(icon);
        }

        ((TextView) findView(view, R.id.score)).setText(String.format("%s", score.getScore()));

        TextView lr = findView(view, R.id.lr);

        TextView title = findView(view, R.id.score_title);
        TextViewExpandableAnimation content = findView(view, R.id.score_content);

        TextViewExpandableAnimation suggestion = findView(view, R.id.suggestion_content);
        content.setText(answerMap.get("desc"));
        content.setExpanded(true);
        // The rating depends on the score's share of the total. With a total of 20, a score of 16
        // is good (16 ≥ 16.0), 12 is better (12 ≥ 12.0) and 11 is weak. Only the weak case shows
        // the suggestion.
        if(score.getScore() >= score.getTotal() * 0.8){
            lr.setText(String.format("%s： %s", leadName, getResources().getString(R.string.l2_result_good)));
            title.setText(String.format("%s： %s", leadName, getResources().getString(R.string.l2_result_good)));
        }else if(score.getScore() >= score.getTotal() * 0.6){
            lr.setText(String.format("%s： %s", leadName, getResources().getString(R.string.l2_result_better)));
            title.setText(String.format("%s： %s", leadName, getResources().getString(R.string.l2_result_better)));
        }else {
            lr.setText(String.format("%s： %s", leadName, getResources().getString(R.string.l2_result_weak)));
            title.setText(String.format("%s： %s", leadName, getResources().getString(R.string.l2_result_weak)));
            findView(view, R.id.suggestion_container).setVisibility(View.VISIBLE);
            suggestion.setText(answerMap.get("suggestion"));
            suggestion.setExpanded(true);
        }

        TextView info = findView(view, R.id.info);
        // Under one whole year, the age comes from DateUtils.formatAge instead of the year count.
        int year = DateUtils.yearsBetween(baby.getBirthday());
        info.setText(String.format("姓名: %s  性别: %s  年龄: %s", baby.getName(), baby.getSexName(), year == 0 ? DateUtils.formatAge(baby.getBirthday()) : year));
        ((TextView) findView(view, R.id.result_tips)).setText(String.format("总分: %s  得分: %s  用时: %s", score.getTotal(), score.getScore(), ScoreCalculator.formatDuration(score.getCost())));

        RecyclerView recyclerView = findView(view, R.id.recycler);


        // Ten fixed columns filled row by row, so answers 1 to 10 make up the first row.
        StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(10, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        ResultAdapter adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Binds each answer in results to one numbered cell. It reads the outer fragment's list
     * directly, so that list must stay in place while the grid is shown.
     */
    public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each cell is inflated without a parent.
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.data_item, null));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position){
            // Cells are numbered from 1, not from the zero-based position.
            viewHolder.indexView.setText(String.format("%s", position + 1));
            LRData data = ResultL2Fragment.this.results.get(position);
            // A cell is marked selected when the answer's error count does not exceed its count;
            // for example, 2 errors against a count of 3 is selected.
            viewHolder.indexView.setSelected(data.getErrorCount() <= data.getCount());
            viewHolder.itemView.setOnClickListener(v -> {

            });
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView indexView;

            public ViewHolder(View v) {
                super(v);

                indexView = itemView.findViewById(R.id.index);
            }
        }
    }
}
