/*
 * Drives the result, level-passed and level-list screens under Robolectric, and checks
 * ScoreCalculator's summary and score building directly. Each screen test signs up its own phone
 * number, so no two tests share an account. It fetches an item's questions through ApiUrls and
 * edits their records (cost, error count, skip, help). It then launches a screen with those
 * records as intent extras. AppRunner.waitUntil and settle let loading, dialogs and animations
 * finish before asserting, and the shadow of each activity yields the intents it started.
 */
package io.zenrozo.lr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import app.api.ApiUrls;
import app.api.ResultParser;
import app.api.ScoreCalculator;
import app.question.QuestionBase;
import app.util.DateUtils;
import app.util.Md5Util;
import app.util.PreferenceUtil;
import app.view.ErrorBarView;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.lr.activity.LRListActivity;
import io.zenrozo.lr.activity.AbilityActivity;
import io.zenrozo.lr.activity.PassedActivity;
import io.zenrozo.lr.activity.PrepareTestActivity;
import io.zenrozo.lr.activity.ResultActivity;
import io.zenrozo.lr.activity.SingleListActivity;
import io.zenrozo.lr.fragment.ResultL1Fragment;
import io.zenrozo.lr.fragment.ResultL2Fragment;
import io.zenrozo.lr.fragment.ResultL3Fragment;
import io.zenrozo.lr.fragment.ResultR1Fragment;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.Item;
import io.zenrozo.lr.model.LRData;
import io.zenrozo.lr.model.ResultAbility;
import io.zenrozo.lr.model.Score;
import io.zenrozo.lr.widget.TextViewExpandableAnimation;

/** ResultActivity, PassedActivity, SingleListActivity, LRListActivity; ScoreCalculator and the pass rule. */
@RunWith(RobolectricTestRunner.class)
public class ResultJobsTest {

    /**
     * Every account gets this password; listIntent sends its md5Safe hash as "key", and the
     * refused-score test restores the same hash into ResultActivity.key.
     */
    private static final String PASSWORD = "123456";

    /** The item's questions from the server, parsed as PrepareTestActivity and TestActivity parse them. */
    private static ArrayList<LRData> questions(Baby baby, Item item, int ability) throws Exception {
        // The URL carries the item, the baby's uuid, birthday and sex, and the ability. Callers
        // pass -1 for L1 and R3 and a real ability id for the others.
        try (InputStream in = new URL(ApiUrls.buildListUrl(item, baby.getUuid(), baby.getBirthday(), baby.getSex(), ability)).openStream()) {
            // The whole response body is read as UTF-8 before parsing, and only the parsed list is
            // kept.
            ArrayList<LRData> list = ResultParser.parseLrDataList(new String(in.readAllBytes(), "UTF-8")).getData();
            list.forEach(QuestionBase::createQuestion);
            return list;
        }
    }

    /**
     * A fresh account plus its baby: the baby supplies uuid, birthday and sex to question URLs and
     * travels as the "baby" extra of list intents.
     */
    private static Baby signUp(String phone) {
        AppRunner.signUp(phone, PASSWORD);
        return AppRunner.addBaby(phone, PASSWORD);
    }

    /** The list screens as MainTestActivity starts them. */
    private static Intent listIntent(Baby baby, String phone) {
        return new Intent().putExtra("baby", baby).putExtra("account", phone).putExtra("key", Md5Util.md5Safe(PASSWORD));
    }

    /** PassedActivity as TestActivity starts it at the end of an R2 / R3 test. */
    private static PassedActivity passed(Item item, ArrayList<LRData> records, int ability, int value) {
        // value is the zero-based level just played. value 1 is announced as the second level, and
        // its next button opens value 2. value 5, the sixth level, has no next button.
        return AppRunner.launch(PassedActivity.class, new Intent().putExtra("item", item).putExtra("datas", records)
                .putExtra("ability", ability).putExtra("value", value));
    }

    private static Intent started(Activity activity) {
        // Robolectric removes the intent it returns, so each call sees only activities started
        // since the last one, and null means the click started nothing.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks the intent that opens PrepareTestActivity. In every call here, years is value + 2:
     * value 0 gives pastDate(2) and value 3 gives pastDate(5).
     */
    private static void assertPrepare(Intent intent, Item item, int ability, int value, int years) {
        assertEquals(PrepareTestActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(item, intent.getSerializableExtra("item"));
        assertEquals(ability, intent.getIntExtra("ability", 0));
        // The default -9 makes a missing extra fail even when 0 is expected. The ability default
        // of 0 is never an expected value here, since tests pass 3, 11, 12 or -1.
        assertEquals(value, intent.getIntExtra("value", -9));
        assertEquals(DateUtils.pastDate(years), intent.getStringExtra("birthday"));
    }

    /** Clicks the clickable view around the shown text (list dialog rows). */
    private static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Dialog rows put the listener on a container, not on the text, so the search climbs to
        // the first ancestor with one. If the text is not on screen, find gives null and this
        // throws, failing the test.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRunner.settle(100);
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters, so a Spanned or other CharSequence matches a
        // plain String. The search is depth-first, and the first match in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // The instanceof test in the condition makes a leaf view run the loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Fragment report(ResultActivity result) {
        // The report fragment appears only once the score has come back. The refused-score test
        // shows that no fragment is added on an error, so the wait has to come before get(0).
        AppRunner.waitUntil("the report", () -> !result.getSupportFragmentManager().getFragments().isEmpty());
        return result.getSupportFragmentManager().getFragments().get(0);
    }

    private static ResultActivity result(Item item, ArrayList<LRData> records) {
        // ResultActivity takes the records under "result"; PassedActivity, in passed(), takes them
        // under "datas".
        return AppRunner.launch(ResultActivity.class, new Intent().putExtra("item", item).putExtra("result", records));
    }

    /**
     * Ten L1 records cost 2 s each, so the time line shows 20". The total is 10 × 10 = 100.
     * Records 0 and 1 score 0 and record 2 scores half (5), so the score is 7 × 10 + 5 = 75.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text wraps as on a phone, for TextViewExpandableAnimation
    public void resultPostsTheSummaryShowsTheReportAndCopies() throws Exception {
        Baby baby = signUp("13914000001");
        ArrayList<LRData> records = questions(baby, Item.L1, -1);
        // Costs are nanoseconds: the summary test shows 1_500_000_000 becoming 1500 ms.
        records.forEach(record -> record.setCost(2_000_000_000L));
        records.get(0).setErrorCount(Integer.MAX_VALUE); // answer shown: 0 points
        records.get(1).setSkip(true);                    // 0 points
        records.get(2).setUseHelp(true);                 // half
        ResultActivity result = result(Item.L1, records);
        View view = report(result).getView();
        assertEquals("总分: 100  得分: 75  用时: 20\"", ((TextView) view.findViewById(R.id.result_tips)).getText().toString());
        // Maps each ability bar's text, with its wrap newline removed, to its errorPercent. The
        // bar is the first child of each column in both the left and right groups.
        HashMap<String, Integer> bars = new HashMap<>();
        for (int group : new int[]{R.id.l_group, R.id.r_group}) {
            ViewGroup columns = view.findViewById(group);
            for (int i = 0; i < columns.getChildCount(); i++) {
                ErrorBarView bar = (ErrorBarView) ((ViewGroup) columns.getChildAt(i)).getChildAt(0);
                bars.put(bar.getText().toString().replace("\n", ""), bar.errorPercent);
            }
        }
        // Ten bars for ten records, one per record. 10000 is a full error (records 0 and 1), 5000
        // is half (the helped record 2), and 0 is an untouched record.
        assertEquals(10, bars.size());
        assertEquals(10000, (int) bars.get(records.get(0).getAname()));
        assertEquals(10000, (int) bars.get(records.get(1).getAname()));
        assertEquals(5000, (int) bars.get(records.get(2).getAname()));
        assertEquals(0, (int) bars.get(records.get(3).getAname()));
        TextViewExpandableAnimation content = view.findViewById(R.id.score_content);
        assertTrue(AppRunner.texts(result).contains(content.getTextContent().toString()));
        // Folding needs more than one line. Without that, maxLines 1 below would not mean the text
        // is folded.
        assertTrue(content.lineCount > 1);
        assertEquals(1, content.contentText.getMaxLines()); // folded, with the toggle to unfold
        assertEquals(result.getString(R.string.expand), content.hintText.getText().toString());
        boolean[] open = new boolean[1];
        // The listener reports the new state. Unfolding animates the maximum line count, hence the
        // wait for it to reach lineCount.
        content.setOnStateChangeListener(isOpen -> open[0] = isOpen);
        content.contentText.performClick();
        assertTrue(open[0]);
        AppRunner.waitUntil("the text unfolded", () -> content.contentText.getMaxLines() == content.lineCount);
        assertEquals(result.getString(R.string.shrink), content.hintText.getText().toString());
        // set again: measured again and folded
        content.setText(content.getTextContent() + "。");
        AppRunner.waitUntil("the text folded", () -> content.contentText.getMaxLines() == 1);
        assertEquals(result.getString(R.string.expand), content.hintText.getText().toString());

        // The share dialog needs time to show before its rows can be found.
        result.findViewById(R.id.share).performClick();
        AppRunner.settle(300);
        // a key other than back leaves the dialog up
        result.findViewById(R.id.content_container).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppRunner.settle(300);
        // The row copies the phone this test signed up with to the clipboard and then shows the
        // share_copied toast.
        clickText(result, "发送给好友");
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13914000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(result.getString(R.string.share_copied), ShadowToast.getTextOfLatestToast());

        // the other items' reports, all answered right
        Object[][] others = {{Item.L2, ResultL2Fragment.class, 3}, {Item.L3, ResultL3Fragment.class, 20}, {Item.R1, ResultR1Fragment.class, 3}};
        // These items keep their records untouched, so every answer is right.
        for (Object[] other : others) {
            ResultActivity next = result((Item) other[0], questions(baby, (Item) other[0], 3));
            // Each item gets its own report fragment class.
            assertEquals(other[1], report(next).getClass());
            // other[2] is the item's question count, at 10 points each: L3's 20 questions give 200
            // for both total and score. The cost stays unset, hence 0".
            int total = (int) other[2] * 10;
            assertTrue(AppRunner.texts(next).contains("总分: " + total + "  得分: " + total + "  用时: 0\""));
        }
    }

    @Test
    public void refusedScoreShowsTheErrorViewAndATapAsksAgain() throws Exception {
        Baby baby = signUp("13914000002");
        // A wrong stored key makes the score request fail, so the activity shows the error state
        // and adds no report.
        PreferenceUtil.putString(RuntimeEnvironment.getApplication(), R.string.key, "not the key");
        ResultActivity result = result(Item.L2, questions(baby, Item.L2, 3));
        AppRunner.waitUntil("the error", () -> result.emptyView.getState() == EmptyView.State.EXCEPTION);
        assertTrue(AppRunner.texts(result).contains("账号或密码错误"));
        assertTrue(result.getSupportFragmentManager().getFragments().isEmpty());

        // The retry uses the activity's key field, so correcting it is enough; the preference
        // still holds the wrong value.
        result.key = Md5Util.md5Safe(PASSWORD); // logged in again
        // Tapping the error view asks again. This time the report is added and the view switches
        // to CONTENT.
        result.emptyView.performClick();
        assertEquals(ResultL2Fragment.class, report(result).getClass());
        assertEquals(EmptyView.State.CONTENT, result.emptyView.getState());
    }

    @Test
    public void passedLevelShowsItsStarsOpensTheNextAndShares() throws Exception {
        Baby baby = signUp("13914000003");
        // Ability 12, level index 1, all answers right, so it passes.
        PassedActivity passed = passed(Item.R2, questions(baby, Item.R2, 12), 12, 1);
        assertTrue(passed.passed);
        assertTrue(AppRunner.texts(passed).contains("恭喜宝宝闯过了空间想象第2关！"));
        // Stars are added over time, so the test waits for them.
        AppRunner.waitUntil("two stars", () -> passed.starContainer.getChildCount() == 2);
        passed.findViewById(R.id.next).performClick();
        // Next opens the following level (value 2, four years back) and finishes the pass screen.
        assertPrepare(started(passed), Item.R2, 12, 2, 4);
        assertTrue(passed.isFinishing());

        passed.findViewById(R.id.share).performClick();
        AppRunner.settle(300);
        // The moments row ends in the buy_no_wechat toast here, because its share target is not
        // available under Robolectric.
        clickText(passed, "分享到朋友圈");
        assertEquals(passed.getString(R.string.buy_no_wechat), ShadowToast.getTextOfLatestToast());

        // the sixth level is the last: no next level
        PassedActivity last = passed(Item.R2, questions(baby, Item.R2, 12), 12, 5);
        assertTrue(last.passed);
        assertEquals(View.GONE, last.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void passRuleAllowsATenthOfTheQuestionsMissed() throws Exception {
        Baby baby = signUp("13914000004");
        ArrayList<LRData> records = questions(baby, Item.R3, -1);
        // R3 gives ten questions, so a tenth is exactly one question.
        assertEquals(10, records.size());
        // errorCount equal to count counts as missed, while count - 1 still counts as found. One
        // miss in ten passes.
        records.get(0).setErrorCount(records.get(0).getCount());     // all its tries used up
        records.get(1).setErrorCount(records.get(1).getCount() - 1); // still found
        assertTrue(passed(Item.R3, records, -1, 0).passed);

        // Now two of ten are missed, so the level fails.
        records.get(1).setErrorCount(Integer.MAX_VALUE);             // answer shown
        PassedActivity failed = passed(Item.R3, records, -1, 3);
        assertFalse(failed.passed);
        assertTrue(AppRunner.texts(failed).contains(failed.getString(R.string.passed_failed_title)));
        // A failed level hides sharing.
        assertEquals(View.GONE, failed.findViewById(R.id.share).getVisibility());
        // After 700 ms still no star has been added.
        AppRunner.settle(700);
        assertEquals(0, failed.starContainer.getChildCount());
        // On a fail, next replays the same level: value 3 with pastDate(5).
        failed.findViewById(R.id.next).performClick();
        assertPrepare(started(failed), Item.R3, -1, 3, 5);
    }

    @Test
    public void singleListStartsTheCurrentLevelAndAPassUnlocksTheNext() throws Exception {
        Baby baby = signUp("13914000005");
        SingleListActivity list = AppRunner.launch(SingleListActivity.class, listIntent(baby, "13914000005"));
        // The list waits until all 20 abilities have loaded.
        AppRunner.waitUntil("the abilities", () -> list.abilities.size() == 20);
        AppRunner.settle(100);
        assertEquals(11, list.abilities.get(1).getId()); // right-brain abilities in the odd slots
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Level 2 is still locked, so the click starts nothing.
        level(rows, 2).performClick();
        assertNull(started(list));
        level(rows, 1).performClick();
        // The current level opens R2 for ability 11 at value 0, two years back.
        assertPrepare(started(list), Item.R2, 11, 0, 2);

        // Passing level index 0 while the list is open unlocks level 2 there, but level 3 stays
        // locked.
        passed(Item.R2, questions(baby, Item.R2, 11), 11, 0);
        AppRunner.waitUntil("level 2 unlocked", () -> level(rows, 2).isEnabled());
        assertFalse(level(rows, 3).isEnabled());
        level(rows, 2).performClick();
        assertPrepare(started(list), Item.R2, 11, 1, 3);
        // A level already passed does not restart the test. AppRunner.follow gives the started
        // PassedActivity, which has value -1, no next button and a single star.
        level(rows, 1).performClick();
        PassedActivity passed = (PassedActivity) AppRunner.follow(list);
        assertEquals(-1, passed.value);
        assertTrue(AppRunner.texts(passed).contains("恭喜宝宝闯过了" + list.abilities.get(1).getName() + "第1关！"));
        assertEquals(View.GONE, passed.findViewById(R.id.next).getVisibility());
        AppRunner.waitUntil("its star", () -> passed.starContainer.getChildCount() == 1);
    }

    /** The level view of the second ability (id 11) in SingleListActivity's list. */
    private static View level(RecyclerView rows, int level) {
        // level is 1 to 3 and picks single_01 to single_03; any other value throws
        // ArrayIndexOutOfBoundsException. Adapter position 1 is the ability with id 11.
        return rows.findViewHolderForAdapterPosition(1).itemView.findViewById(new int[]{R.id.single_01, R.id.single_02, R.id.single_03}[level - 1]);
    }

    @Test
    public void lrListStartsTheCurrentLevelAndAPassUnlocksTheNext() throws Exception {
        Baby baby = signUp("13914000006");
        LRListActivity list = AppRunner.launch(LRListActivity.class, listIntent(baby, "13914000006"));
        // The levels load asynchronously; six is the count for this ability.
        AppRunner.waitUntil("the levels", () -> list.ability.getCount() == 6);
        AppRunner.settle(100);
        RecyclerView levels = list.findViewById(R.id.recycler);
        // Only the first of the six levels is open, so five rows show the locked label.
        assertEquals(5, AppRunner.texts(list).stream().filter(list.getString(R.string.locked)::equals).count());
        // The second row is locked and starts nothing.
        levels.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(started(list));
        levels.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first level opens R3 with ability -1 at value 0, two years back.
        assertPrepare(started(list), Item.R3, -1, 0, 2);

        // Passing level index 0 removes the lock icon from row 2 and leaves four locked labels.
        passed(Item.R3, questions(baby, Item.R3, -1), -1, 0);
        AppRunner.waitUntil("level 2 unlocked", () -> levels.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lock).getVisibility() == View.GONE);
        assertEquals(4, AppRunner.texts(list).stream().filter(list.getString(R.string.locked)::equals).count());
        levels.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The unlocked second level opens at value 1, three years back.
        assertPrepare(started(list), Item.R3, -1, 1, 3);
        // Re-opening the passed first level shows PassedActivity with value -1 instead of a new
        // test.
        levels.findViewHolderForAdapterPosition(0).itemView.performClick();
        PassedActivity passed = (PassedActivity) AppRunner.follow(list);
        assertEquals(-1, passed.value);
        assertTrue(AppRunner.texts(passed).contains("恭喜宝宝闯过了全脑智力第1关！"));
    }

    @Test
    public void summaryHasEachRecordAndTheCostInMillis() {
        LRData right = record(7, 3, 0, 2, 0, 1_500_000_000L);
        LRData helped = record(8, 3, 0, 1, 1, 250_000_000L);
        helped.setUseHelp(true);
        LRData skipped = record(9, 12, 1, 3, 0, 0);
        skipped.setSkip(true);
        skipped.setUseHelp(true);
        ScoreCalculator calculator = new ScoreCalculator(Arrays.asList(right, helped, skipped));
        // Each record becomes id:aid:lr:count:errors:costMillis:flag, and records are joined by
        // "|". The flag is 0 for right, 1 for helped and 2 for skipped, and a skip outranks help.
        // Costs drop to millis: 250_000_000 ns becomes 250.
        assertEquals("7:3:0:2:0:1500:0|8:3:0:1:1:250:1|9:12:1:3:0:0:2", calculator.getSummary());
        // The total cost is 1500 + 250 + 0 = 1750 ms.
        assertEquals(1750, calculator.getTotalCost());
    }

    @Test
    public void scoreSplitsTheAbilitiesBySideWithTheirErrorShare() {
        HashMap<String, String> stats = new HashMap<>();
        stats.put("score", "20");
        stats.put("l_score", "15");
        stats.put("r_score", "5");
        stats.put("cost", "75000");
        stats.put("ability_list", "3:15|12:5");
        // Ordering by id keeps one entry per ability; buildScore fills these sets with the left
        // and right abilities.
        SortedSet<ResultAbility> left = new TreeSet<>((a, b) -> a.getId() - b.getId());
        SortedSet<ResultAbility> right = new TreeSet<>((a, b) -> a.getId() - b.getId());
        // Two records of ability 3 are on the left (lr 0), and one record of ability 12 is on the
        // right (lr 1).
        Score score = ScoreCalculator.buildScore(Arrays.asList(record(7, 3, 0, 1, 0, 0), record(8, 3, 0, 1, 1, 0),
                record(9, 12, 1, 1, 1, 0)), stats, left, right);
        // The total is 3 records × 10 points. The score, side scores and cost come from the stats
        // map, not from the records.
        assertEquals(30, score.getTotal());
        assertEquals(20, score.getScore());
        assertEquals(15, score.getlScore());
        assertEquals(5, score.getrScore());
        // The cost of 75000 ms is 75 s, shown as 1'15".
        assertEquals("1'15\"", ScoreCalculator.formatDuration(score.getCost()));
        assertEquals(1, left.size());
        assertEquals(1, right.size());
        assertEquals(2, left.first().getCount());
        assertEquals(15, left.first().getScore());
        // The expected shares fit 1 − score / (count × 10): on the left, 1 − 15/20 = 0.25; on the
        // right, 1 − 5/10 = 0.5.
        assertEquals(0.25f, left.first().getErrorPersent(), 1e-6);
        assertEquals(12, right.first().getId());
        assertEquals(0.5f, right.first().getErrorPersent(), 1e-6);

        // no score for an ability (12), or no list at all: 0 points
        stats.put("ability_list", "3:15");
        // The set is cleared so that the rebuilt ability 12 is its only entry.
        right.clear();
        ScoreCalculator.buildScore(Collections.singletonList(record(9, 12, 1, 1, 1, 0)), stats, left, right);
        assertEquals(0, right.first().getScore());
        stats.remove("ability_list");
        right.clear();
        ScoreCalculator.buildScore(Collections.singletonList(record(9, 12, 1, 1, 1, 0)), stats, left, right);
        // With no ability_list, the score is 0, so the share is 1 − 0/10 = 1.
        assertEquals(1f, right.first().getErrorPersent(), 1e-6);
    }

    @Test
    public void aListOfOtherThanTwentyAbilitiesKeepsTheServersOrder() throws Exception {
        Baby baby = signUp("13914000009");
        // Twelve abilities with ids 1 to 12, in order, in the server's reply shape.
        StringBuilder twelve = new StringBuilder("{\"code\":0,\"data\":[");
        for (int id = 1; id <= 12; id++) {
            twelve.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"name\":\"a").append(id).append("\"}");
        }
        // Both screens load while AppRunner.answering supplies this body.
        AppRunner.answering(twelve.append("]}").toString(), () -> {
            AbilityActivity abilities = AppRunner.launch(AbilityActivity.class, new Intent().putExtra("flag_test_true_practice_false", true));
            AppRunner.waitUntil("the abilities", () -> abilities.abilities.size() == 12);
            SingleListActivity list = AppRunner.launch(SingleListActivity.class, listIntent(baby, "13914000009"));
            AppRunner.waitUntil("the levels", () -> list.abilities.size() == 12);
            // With twenty abilities the list reorders them (id 11 lands in slot 1); with twelve,
            // both screens keep ids 1 to 12 in the server's order.
            for (int i = 0; i < 12; i++) {
                assertEquals(i + 1, abilities.abilities.get(i).getId());
                assertEquals(i + 1, list.abilities.get(i).getId());
            }
        });
    }

    private static LRData record(int id, int aid, int lr, int count, int errors, long costNanos) {
        LRData data = new LRData();
        data.setId(id);
        data.setAid(aid);
        data.setLr(lr);
        // The name comes from the aid, so records that share an aid share an ability name and a
        // bar.
        data.setAname("能力" + aid);
        data.setCount(count);
        data.setErrorCount(errors);
        data.setCost(costNanos);
        return data;
    }
}
