/*
 * Result screen for a left/right comparison test. onCreate restores the answers, the text map and
 * the child from the arguments, and has ScoreCalculator fill two id-ordered ability sets while it
 * builds the score. onCreateView then shows the child's photo and details, the two side scores, a
 * verdict with matching text from answerMap, and one vertical bar with a score label for each
 * ability on each side. An RxBus listener for "vip" events lives from onCreate to onDestroy.
 */
package io.zenrozo.lr.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.api.ApiUrls;
import app.api.ScoreCalculator;
import app.util.DateUtils;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util.StringUtils;
import app.view.ErrorBarView;
import io.reactivex.disposables.Disposable;

import io.zenrozo.base.fragment.BaseFragment;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.LRData;
import io.zenrozo.lr.model.ResultAbility;
import io.zenrozo.lr.model.Score;
import io.zenrozo.lr.widget.TextViewExpandableAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class ResultL1Fragment extends BaseFragment {

    public Context context;
    public Score score;
    /**
     * Filled by ScoreCalculator.buildScore. The comparator orders by id, so two abilities with the
     * same id count as one and only the first one added stays.
     */
    public SortedSet<ResultAbility> leftAbilities;
    public SortedSet<ResultAbility> rightAbilities;
    /**
     * Text for the verdict section, keyed by "desc", "l_desc", "r_desc" and "suggestion".
     */
    public HashMap<String, String> answerMap;
    public Baby baby;
    public Disposable subscription;

    public static ResultL1Fragment newInstance(ArrayList result, HashMap<String, String> answerMap, Baby baby) {
        Bundle args = new Bundle();

        args.putSerializable("result", result);
        args.putSerializable("map", answerMap);
        args.putSerializable("baby", baby);

        ResultL1Fragment fragment = new ResultL1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        RxBus.get().unregister(subscription);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ArrayList<LRData> result = (ArrayList<LRData>) getArguments().getSerializable("result");
            answerMap = (HashMap<String, String>) getArguments().getSerializable("map");
            baby = (Baby) getArguments().getSerializable("baby");

            // Empty sets are created here and passed in, so buildScore can add to them while it
            // computes the score.
            leftAbilities = new TreeSet<>((o1, o2) -> o1.getId() - o2.getId());
            rightAbilities = new TreeSet<>((o1, o2) -> o1.getId() - o2.getId());
            score = ScoreCalculator.buildScore(result, answerMap, leftAbilities, rightAbilities);
        }

        // Registered here and unregistered in onDestroy.
        subscription = RxBus.get().register(EventType.class, eventType -> {
            if (eventType.getTag().equals("vip")) {
                long vip = LRApplication.getInstance().vipExpireTime;
            }
        });
    }

    /**
     * Puts each character on its own line so that a name reads top to bottom in a bar. "ABC" gives
     * "A\nB\nC\n\n", because an extra line break is added only for text of exactly three
     * characters. Empty text gives an empty string.
     */
    public final String toVertical(String text) {
        int size = text.length();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < size; i++) {
            out.append(text.substring(i, i + 1)).append("\n");
        }

        return out.append(text.length() == 3 ? "\n" : "").toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for Picasso, the bar views and dpToPx in onCreateView.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout params of the XML root element are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_l1_result, null);
        ImageView icon = view.findViewById(R.id.icon);
        // With no photo the default icon loads. Otherwise the upload URL loads, with the default
        // icon as both placeholder and error image.
        if (StringUtils.isEmpty(baby.getPhoto())) {
            Picasso.with(context).load(R.drawable.icon_default).into(icon);
        } else {
            RequestCreator requestCreator = Picasso.with(context).load(ApiUrls.buildUploadUrl(baby.getPhoto()));
            requestCreator.placeholder(R.drawable.icon_default);
            requestCreator.error(R.drawable.icon_default);

            requestCreator.into(icon);
        }

        ((TextView) view.findViewById(R.id.l_score)).setText(String.format("%s", score.getlScore()));
        ((TextView) view.findViewById(R.id.r_score)).setText(String.format("%s", score.getrScore()));
        TextView lr = view.findViewById(R.id.lr);

        // Positive when the left side scored more.
        int delta = score.getlScore() - score.getrScore();
        TextView title = findView(view, R.id.score_title);
        TextViewExpandableAnimation content = findView(view, R.id.score_content);
        TextViewExpandableAnimation suggestion = findView(view, R.id.suggestion_content);
        // A difference below a tenth of the total counts as undecided. With a total of 50 the
        // cut-off is 5.0: scores of 30 and 27 (delta 3) give the unknown text and keep the
        // suggestion hidden, while 30 and 20 (delta 10) pick the left text and show the
        // suggestion.
        if (Math.abs(delta) < score.getTotal() * 0.1) {
            lr.setText(R.string.l1_lr_unknown);
            title.setText(R.string.l1_lr_unknown);
            content.setText(answerMap.get("desc"));
        } else {
            findView(view, R.id.suggestion_container).setVisibility(View.VISIBLE);
            if (delta > 0) {
                lr.setText(R.string.l1_lr_l);
                title.setText(R.string.l1_lr_l);
                content.setText(answerMap.get("l_desc"));
                content.setExpanded(true);
                suggestion.setText(answerMap.get("suggestion"));
                suggestion.setExpanded(true);
            } else {
                lr.setText(R.string.l1_lr_r);
                title.setText(R.string.l1_lr_r);
                content.setText(answerMap.get("r_desc"));
                content.setExpanded(true);
                suggestion.setText(answerMap.get("suggestion"));
                suggestion.setExpanded(true);
            }
        }

        TextView info = view.findViewById(R.id.info);
        // Under one whole year, the age comes from DateUtils.formatAge instead of the year count.
        int year = DateUtils.yearsBetween(baby.getBirthday());
        info.setText(String.format("姓名: %s  性别: %s  年龄: %s", baby.getName(), baby.getSexName(), year == 0 ? DateUtils.formatAge(baby.getBirthday()) : year));

        ((TextView) view.findViewById(R.id.result_tips)).setText(String.format("总分: %s  得分: %s  用时: %s", score.getTotal(), score.getScore(), ScoreCalculator.formatDuration(score.getCost())));
        // Each ability column gets an equal share of the width through weight 1 and zero width.
        // The bar inside a column wraps its content width and fills the column height.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        columnParams.weight = 1;
        LinearLayout abilityGroup = view.findViewById(R.id.l_group);
        LinearLayout scoreGroup = view.findViewById(R.id.l_group_score);
        int padding = DeviceInfo.dpToPx(context, 5);
        for (ResultAbility ability : leftAbilities) {
            // The error share is scaled by 10000 and rounded before it reaches ErrorBarView, so
            // 0.25 becomes 2500.
            int percent = Math.round(ability.getErrorPersent() * 10000);
            Logger.log(ability.getId(), ability.getErrorPersent(), percent);
            ErrorBarView barView = new ErrorBarView(context, percent);
            barView.setPadding(padding, padding, padding, padding);
            barView.setGravity(Gravity.CENTER_HORIZONTAL);
            barView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            barView.setText(toVertical(ability.getName()));
            barView.setTextColor(Color.WHITE);
            barView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout vertical = new LinearLayout(context);
            vertical.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            vertical.addView(barView, barParams);
            abilityGroup.addView(vertical, columnParams);

            // The label row lines up with the bar row column by column, because both use the same
            // weighted params and the same id order.
            TextView tv = new TextView(context);
            tv.setText(String.format("%s分", ability.getScore()));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            scoreGroup.addView(tv, columnParams);
        }

        // The same two-row layout is repeated for the right side; here the bar text is fully
        // centered.
        abilityGroup = view.findViewById(R.id.r_group);
        scoreGroup = view.findViewById(R.id.r_group_score);
        for (ResultAbility ability : rightAbilities) {
            int percent = Math.round(ability.getErrorPersent() * 10000);
            ErrorBarView barView = new ErrorBarView(context, percent);
            barView.setPadding(padding, padding, padding, padding);
            barView.setGravity(Gravity.CENTER);
            barView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            barView.setText(toVertical(ability.getName()));
            barView.setTextColor(Color.WHITE);
            barView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout vertical = new LinearLayout(context);
            vertical.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            vertical.addView(barView, barParams);
            abilityGroup.addView(vertical, columnParams);

            TextView tv = new TextView(context);
            tv.setText(String.format("%s分", ability.getScore()));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            scoreGroup.addView(tv, columnParams);
        }

        return view;
    }
}
