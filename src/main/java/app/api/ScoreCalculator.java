/*
 * Turns answer records into a pipe-delimited summary with a total time, and turns server stats
 * into Score objects with per-ability results. The constructor keeps the list and fills summary
 * and totalCost right away. The static buildScore and buildBasicScore read numbers from a string
 * map keyed "score", "cost", "l_score", "r_score" and "ability_list".
 */
package app.api;

import android.util.SparseArray;

import app.util.StringUtils;

import io.zenrozo.lr.model.LRData;
import io.zenrozo.lr.model.ResultAbility;
import io.zenrozo.lr.model.Score;

import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

public class ScoreCalculator {
    public List<LRData> records;
    public long totalCost;
    private static final String DELIMITER = "|";
    private static final String VALUE_DELIMITER = ":";
    private static final int SKIP_STATUS = 2;
    private static final int USE_HELP_STATUS = 1;
    private static final int DEFAULT_STATUS = 0;
    public String summary;

    public ScoreCalculator(List<LRData> records) {
        this.records = records;
        buildSummary();
    }

    // Each record becomes "id:aid:lr:count:errorCount:costMillis:status", records joined by "|".
    public final void buildSummary() {
        StringBuilder summaryBuilder = new StringBuilder();
        for (int idx = 0; idx < records.size(); idx++) {
            LRData lrData = records.get(idx);
            // Costs are in nanoseconds and are truncated to whole milliseconds, so 1,999,999 ns
            // gives 1 ms. totalCost is never reset, so a second call adds every cost again.
            long costMillis = TimeUnit.MILLISECONDS.convert(lrData.getCost(), TimeUnit.NANOSECONDS);
            totalCost += costMillis;
            // Skip takes precedence over help: a skipped record gets status 2 even if help was
            // used, a helped record gets 1, and any other gets 0.
            summaryBuilder.append(lrData.getId())
                    .append(VALUE_DELIMITER)
                    .append(lrData.getAid())
                    .append(VALUE_DELIMITER)
                    .append(lrData.getLr())
                    .append(VALUE_DELIMITER)
                    .append(lrData.getCount())
                    .append(VALUE_DELIMITER)
                    .append(lrData.getErrorCount())
                    .append(VALUE_DELIMITER)
                    .append(costMillis)
                    .append(VALUE_DELIMITER)
                    .append(lrData.isSkip() ? SKIP_STATUS : lrData.isUseHelp() ? USE_HELP_STATUS : DEFAULT_STATUS);
            // No delimiter follows the last record, so one record gives no "|" and an empty list
            // gives an empty summary.
            if (idx != records.size() - 1) summaryBuilder.append(DELIMITER);
        }
        summary = summaryBuilder.toString();
    }

    public long getTotalCost() {
        return totalCost;
    }

    public String getSummary() {
        return summary;
    }

    public static Score buildScore(List<LRData> records, HashMap<String, String> stats, SortedSet<ResultAbility> leftAbilities, SortedSet<ResultAbility> rightAbilities) {
        Score score = new Score();
        // Each record is worth 10 points, so 12 records give a total of 120.
        score.setTotal(records.size() * 10);
        // Values are parsed as floats and truncated, so "7.9" gives 7. A missing key makes
        // Float.valueOf throw, and cost must be whole-number text for Long.parseLong.
        score.setlScore(Float.valueOf(stats.get("l_score")).intValue());
        score.setrScore(Float.valueOf(stats.get("r_score")).intValue());
        score.setScore(Float.valueOf(stats.get("score")).intValue());
        score.setCost(Long.parseLong(stats.get("cost")));
        SparseArray<Float> abilityScores = new SparseArray<>();
        String abilityList = stats.get("ability_list");
        if (!StringUtils.isEmpty(abilityList)) {
            // ability_list holds "aid:score" pairs joined by "|"; for example, "3:7.5|4:10" maps
            // ability 3 to 7.5 and ability 4 to 10.
            for (String entry : abilityList.split("\\|")) {
                String[] parts = entry.split(":");
                abilityScores.put(Integer.parseInt(parts[0]), Float.parseFloat(parts[1]));
            }
        }
        SparseArray<ResultAbility> abilities = new SparseArray<>();
        for (LRData record : records) {
            ResultAbility ability = abilities.get(record.getAid());
            if (ability == null) {
                // One ResultAbility is made per ability id, at its first record, and later records
                // with that id only raise its count. An ability missing from ability_list scores
                // 0.
                ability = new ResultAbility(record.getAid(), record.getAname(), record.getLr(), 10 / (float) records.size());
                abilities.put(record.getAid(), ability);
            }
            ability.setScore(Double.valueOf(abilityScores.get(record.getAid(), 0f)).intValue());
            ability.setCount(ability.getCount() + 1);
        }
        for (int i = 0; i < abilities.size(); i++) {
            ResultAbility ability = abilities.get(abilities.keyAt(i));
            // The error share is 1 minus the score over 10 points per record: a score of 7 over 2
            // records gives 1 - 7/20 = 0.65. An lr of 0 goes to the left set and any other value
            // to the right.
            ability.setErrorPersent(1 - ability.getScore() * 1f / ( ability.getCount() * 10));
            if (ability.getLr() == 0) leftAbilities.add(ability); else rightAbilities.add(ability);
        }
        return score;
    }

    public static Score buildBasicScore(List<LRData> records, HashMap<String, String> stats) {
        Score score = new Score();
        score.setTotal(records.size() * 10);
        score.setScore(Float.valueOf(stats.get("score")).intValue());
        score.setCost(Long.parseLong(stats.get("cost")));
        return score;
    }

    public static String formatDuration(long millis) {
        // Seconds are truncated and not zero-padded: 125000 ms gives 2'5" and 45000 ms gives 45".
        long seconds = TimeUnit.SECONDS.convert(millis, TimeUnit.MILLISECONDS);
        long min = seconds / 60;
        long sec = seconds % 60;
        return min > 0 ? String.format("%s'%s\"", min, sec) : String.format("%s\"", sec);
    }
}
