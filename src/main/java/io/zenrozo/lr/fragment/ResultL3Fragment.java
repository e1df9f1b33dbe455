/*
 * Builds a result screen for one child: the photo, the lScore and rScore values, a verdict chosen
 * from the gap between them, texts taken from the result parameter map, and one labelled bar
 * column per ability in each of two groups. newInstance packs the results, the parameter map and
 * the child into the arguments. onCreate unpacks them and hands the results, the map and two empty
 * id-ordered sets to ScoreCalculator.buildScore. onCreateView then reads the score, the map, the
 * child and both sets to build the views. An event-bus subscription opened in onCreate is released
 * in onDestroy.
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
import app.view.ErrorBarView;
import app.util.DateUtils;
import app.util.DeviceInfo;
import app.util.StringUtils;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class ResultL3Fragment extends BaseFragment {

    /**
     * Set in onAttach, which runs before onCreate and onCreateView, so Picasso and every view
     * created here get a non-null context.
     */
    public Context context;
    public Score score;
    /**
     * Both sets order abilities by ascending id and keep one ability per id, so columns appear
     * left to right in id order.
     */
    public SortedSet<ResultAbility> leftAbilities;
    public SortedSet<ResultAbility> rightAbilities;

    public HashMap<String, String> resultParams;
    public Baby baby;

    public Disposable eventSubscription;

    /**
     * The keys "result", "map" and "baby" must match the ones onCreate reads back; the fragment
     * has no other way to receive its data.
     */
    public static ResultL3Fragment newInstance(ArrayList<LRData> results, HashMap<String, String> resultParams, Baby baby) {
        Bundle args = new Bundle();
        args.putSerializable("result", results);
        args.putSerializable("map", resultParams);
        args.putSerializable("baby", baby);
        ResultL3Fragment resultL3Fragment = new ResultL3Fragment();
        resultL3Fragment.setArguments(args);
        return resultL3Fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; the Disposable is kept in a field so that it
        // can be released here.
        RxBus.get()
            .unregister(eventSubscription);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, score, resultParams, baby and both sets stay null, and onCreateView
        // dereferences all of them.
        if (getArguments() != null) {
            ArrayList<LRData> results = (ArrayList<LRData>)getArguments().getSerializable("result");
            resultParams = (HashMap<String, String>)getArguments().getSerializable("map");
            baby = (Baby)getArguments().getSerializable("baby");

            // Equal ids compare as zero, so a TreeSet built with this comparator keeps only the
            // first ability added for a given id.
            Comparator<ResultAbility> comparator = (o1, o2) -> o1.getId() - o2.getId();
            leftAbilities = new TreeSet<>(comparator);
            rightAbilities = new TreeSet<>(comparator);
            // The two empty sets are passed in along with the results and the map, and
            // onCreateView later draws whatever they hold.
            score = ScoreCalculator.buildScore(results, resultParams, leftAbilities, rightAbilities);
        }

        eventSubscription = RxBus.get()
            .register(EventType.class, eventType -> {
                if (eventType.getTag().equals("vip")) {
                    // The value is read but not used
                    long userId = LRApplication.getInstance().vipExpireTime;
                }
            });
    }

    // Puts each character on its own line; three-character names get one extra line break
    public final String toVerticalText(String s) {
        // For "abc" the loop yields "a\nb\nc\n" and the length check adds one more "\n", giving
        // "a\nb\nc\n\n"; a two-character name gets no extra break.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            builder.append(s.substring(i, i + 1));
            builder.append("\n");
        }
        if (s.length() == 3) builder.append("\n");
        return builder.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_l3_result, null);

        ImageView icon = view.findViewById(R.id.icon);
        // With no photo only the default drawable is loaded. Otherwise the upload URL is loaded,
        // and the default drawable is set as both placeholder and error before the target is set.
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

        int lScore = score.getlScore();
        int rScore = score.getrScore();
        ((TextView)view.findViewById(R.id.l_score)).setText(String.format("%s", lScore));
        ((TextView)view.findViewById(R.id.r_score)).setText(String.format("%s", rScore));
        TextView lr = view.findViewById(R.id.lr);

        // The verdict depends on the gap between the two scores compared with 10% of the total.
        // With total 100, lScore 52 and rScore 47, the gap of 5 is under 10, so the unknown text
        // and the "desc" entry are shown. With lScore 60 and rScore 30, the gap of 30 is positive,
        // so the l text and "l_desc" are used.
        int delta = score.getlScore() - score.getrScore();
        TextView scoreTitle = findView(view, R.id.score_title);
        TextViewExpandableAnimation scoreContent = findView(view, R.id.score_content);
        TextViewExpandableAnimation goodContent = findView(view, R.id.good_content);
        TextViewExpandableAnimation suggestionContent = findView(view, R.id.suggestion_content);
        if (Math.abs(delta) < score.getTotal() * 0.1) {
            lr.setText(R.string.l3_lr_unknown);
            scoreTitle.setText(R.string.l3_lr_unknown);
            scoreContent.setText(resultParams.get("desc"));

            // The score container is hidden only in the balanced case; the other two branches
            // leave it as the layout defines it.
            findView(view, R.id.score_container).setVisibility(View.GONE);
        } else if (delta > 0) {
            lr.setText(R.string.l3_lr_l);
            scoreTitle.setText(R.string.l3_lr_l);
            scoreContent.setText(resultParams.get("l_desc"));
        } else {
            lr.setText(R.string.l3_lr_r);
            scoreTitle.setText(R.string.l3_lr_r);
            scoreContent.setText(resultParams.get("r_desc"));
        }
        scoreContent.setExpanded(true);

        StringBuilder goodBuilder = new StringBuilder();
        String good1Result = resultParams.get("good1_result");
        String good2Result = resultParams.get("good2_result");
        // Each non-empty result is followed by line breaks, so with both present the text is
        // good1, a blank line, then good2 and a final newline.
        goodBuilder.append(StringUtils.isNotEmpty(good1Result) ? (good1Result + "\n\n") : "")
            .append(StringUtils.isNotEmpty(good2Result) ? (good2Result + "\n") : "");
        String good = goodBuilder.toString();
        // When both results are empty the builder stays empty and the container keeps its layout
        // visibility, because only the non-empty case sets it to VISIBLE.
        if (!StringUtils.isEmpty(good)) {
            findView(view, R.id.good_container).setVisibility(View.VISIBLE);
            goodContent.setText(good);
            goodContent.setExpanded(true);
        }

        StringBuilder suggestionBuilder = new StringBuilder();
        String weak1Result = resultParams.get("weak1_result");
        String weak1Suggestion = resultParams.get("weak1_suggestion");
        String weak2Result = resultParams.get("weak2_result");
        String weak2Suggestion = resultParams.get("weak2_suggestion");
        // Each weak entry is written as its result, a newline, then its suggestion; the suggestion
        // is included only when the matching result is non-empty.
        suggestionBuilder.append(StringUtils.isNotEmpty(weak1Result) ? (weak1Result + "\n" + weak1Suggestion + "\n\n") : "")
            .append(StringUtils.isNotEmpty(weak2Result) ? (weak2Result + "\n" + weak2Suggestion + "\n") : "");
        String suggestion = suggestionBuilder.toString();
        if (!StringUtils.isEmpty(suggestion)) {
            findView(view, R.id.suggestion_container).setVisibility(View.VISIBLE);
            suggestionContent.setText(suggestion);
            suggestionContent.setExpanded(true);
        }

        TextView infoView = view.findViewById(R.id.info);
        // Age is shown as whole years between the birthday and now, as returned by
        // DateUtils.yearsBetween.
        infoView.setText(String.format("姓名: %s  性别: %s  年龄: %s", baby.getName(), baby.getSexName(), DateUtils.yearsBetween(baby.getBirthday())));
        TextView resultTips = view.findViewById(R.id.result_tips);
        resultTips.setText(String.format("总分: %s  得分: %s  用时: %s",
            score.getTotal(),
            score.getScore(),
            ScoreCalculator.formatDuration(score.getCost())));

        // Every column gets zero width and weight 1, so the columns share the row equally; with
        // four abilities each takes a quarter. The same two params objects are reused for every
        // added child.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        columnParams.weight = 1;
        int padding = DeviceInfo.dpToPx(context, 5);
        LinearLayout leftGroup = view.findViewById(R.id.l_group);
        LinearLayout leftGroupScore = view.findViewById(R.id.l_group_score);

        for (ResultAbility ability : leftAbilities) {
            // The error fraction is scaled by 10000 and rounded, so 0.1234 becomes 1234 before it
            // is given to ErrorBarView.
            int errorPercent = Math.round(ability.getErrorPersent() * 10000);

            ErrorBarView barView = new ErrorBarView(context, errorPercent);
            barView.setPadding(padding, padding, padding, padding);
            barView.setGravity(Gravity.CENTER_HORIZONTAL);
            barView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            barView.setText(toVerticalText(ability.getName()));
            barView.setTextColor(Color.WHITE);
            barView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout barWrapper = new LinearLayout(context);
            barWrapper.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            barWrapper.addView(barView, barParams);
            leftGroup.addView(barWrapper, columnParams);

            TextView scoreText = new TextView(context);
            // The score shown under each bar is the score times the scale, rounded; for example
            // 8.5 × 2 = 17 is shown as "17分".
            scoreText.setText(String.format("%s分", Math.round(ability.getScore() * ability.getScale())));
            scoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            scoreText.setGravity(Gravity.CENTER_HORIZONTAL);
            leftGroupScore.addView(scoreText, columnParams);
        }

        LinearLayout rightGroup = view.findViewById(R.id.r_group);
        LinearLayout rightGroupScore = view.findViewById(R.id.r_group_score);

        for (ResultAbility ability: rightAbilities) {
            int errorPercent = Math.round(ability.getErrorPersent() * 10000);

            ErrorBarView barView = new ErrorBarView(context, errorPercent);
            barView.setPadding(padding, padding, padding, padding);
            // Bars in this group use CENTER gravity for their text, while the bars in the first
            // group use CENTER_HORIZONTAL.
            barView.setGravity(Gravity.CENTER);
            barView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            barView.setText(toVerticalText(ability.getName()));
            barView.setTextColor(Color.WHITE);
            barView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout barWrapper = new LinearLayout(context);
            barWrapper.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            barWrapper.addView(barView, barParams);
            rightGroup.addView(barWrapper, columnParams);

            TextView scoreText = new TextView(context);
            scoreText.setText(String.format("%s分", Math.round(ability.getScore() * ability.getScale())));
            scoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            scoreText.setGravity(Gravity.CENTER_HORIZONTAL);
            rightGroupScore.addView(scoreText, columnParams);
        }

        return view;
    }
}
