/*
 * Exercises the question flow end to end, and each question view on its own. The flow tests create
 * an account and baby with a chosen served count, pick an ability, and run PrepareTestActivity
 * into TestActivity. They answer every page with simulated touches and key clicks, then check the
 * next screen's extras and the commit values posted on RxBus. The view tests build one question
 * from an answer string over a full-size picture, so touch coordinates equal answer units, and
 * record what the view reports through Host. Frames are paused before each test so the looper can
 * go idle.
 */
package io.zenrozo.lr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.question.CircleQuizView;
import app.question.ColorPickQuestionView;
import app.question.NumberQuizView;
import app.question.PathQuizView;
import app.question.QuestionBase;
import app.question.QuestionView;
import app.util.DeviceInfo;
import app.util.Md5Util;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.lr.activity.AbilityActivity;
import io.zenrozo.lr.activity.BuyNewActivity;
import io.zenrozo.lr.activity.PassedActivity;
import io.zenrozo.lr.activity.PracticeActivity;
import io.zenrozo.lr.activity.PrepareTestActivity;
import io.zenrozo.lr.activity.ResultActivity;
import io.zenrozo.lr.activity.TestActivity;
import io.zenrozo.lr.aq.LRFragment;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.Item;
import io.zenrozo.lr.model.LRData;

/** AbilityActivity, PrepareTestActivity, TestActivity with the question views, PracticeActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {

    private static final String PASSWORD = "123456";

    @Before
    public void pauseFrames() {
        // PrepareTestActivity's animator restarts itself for ever: with frames on, the looper never idles.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void anAbilityTestRunsFromTheListToTheReport() throws Exception {
        // A fresh baby with nothing served, so no reward or quota dialog interrupts the run.
        babyOf("13913000001", 0);
        AbilityActivity abilities = AppRunner.launch(AbilityActivity.class, new Intent().putExtra("flag_test_true_practice_false", true));
        // The list loads asynchronously; 20 entries means both columns have arrived.
        AppRunner.waitUntil("abilities", () -> abilities.abilities.size() == 20);
        // left abilities (1-10) in the even places, right ones (11-20) in the odd: two columns
        assertEquals(1, abilities.abilities.get(0).getId());
        assertEquals(11, abilities.abilities.get(1).getId());
        assertEquals(2, abilities.abilities.get(2).getId());
        android.support.v7.widget.RecyclerView list = abilities.findViewById(R.id.recycler);
        // Position 1 is the first right-hand ability, id 11, and its prepare intent carries
        // Item.L2.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent prepare = Shadows.shadowOf(abilities).getNextStartedActivity();
        assertEquals(Item.L2, prepare.getSerializableExtra("item"));
        assertEquals(11, prepare.getIntExtra("ability", 0));
        long start = System.currentTimeMillis();
        TestActivity test = prepare(prepare);
        // The preparation screen holds for at least three seconds before it starts the test.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // Three questions were loaded, and the pager is on the first of them.
        assertEquals("1/3", text(test.getWindow().getDecorView(), R.id.count));
        // Subscribed before the test runs, so the commit posted when the activity is destroyed is
        // caught.
        List<Integer> commits = commits();

        test.findViewById(R.id.voice).performClick();
        // After the voice click, the activity holds an audio player.
        assertTrue(TestActivity.getAudioPlayer(test) != null);
        QuestionView first = page(TestActivity.getFragments(test), 0);
        // the half-scale picture, with the answers in full-size units
        assertEquals(first.imageView.getWidth() / 600f, first.scale, 0.01f);
        test.findViewById(R.id.help).performClick();
        ViewGroup gate = dialog(test);
        // The gate shows a multiplication, and splitting on non-digits yields its two factors. For
        // example, a text of "3 x 4 =" gives 3 and 4, so the product is 12.
        String[] factors = text(gate, R.id.text).split("\\D+");
        int product = Integer.parseInt(factors[0]) * Integer.parseInt(factors[1]);
        ((EditText) gate.findViewById(R.id.result)).setText(String.valueOf(product + 1));
        // After 700 ms with the wrong product typed, the gate must still be showing.
        AppRunner.settle(700);
        assertTrue(dialog(test) != null);
        ((EditText) gate.findViewById(R.id.result)).setText(String.valueOf(product));
        AppRunner.waitUntil("gate closed", () -> dialog(test) == null);
        // Passing the gate marks the current question as having used help.
        assertTrue(TestActivity.getCurrentData(test).getData().isUseHelp());

        // Every question gets one wrong try before the right answer, so each record below has an
        // error count of 1 and a positive cost.
        Intent result = answerAll(test, true);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(Item.L2, result.getSerializableExtra("item"));
        ArrayList<LRData> records = (ArrayList<LRData>) result.getSerializableExtra("result");
        assertEquals(3, records.size());
        for (LRData record : records) {
            assertEquals(record.getAnswer(), 1, record.getErrorCount());
            assertTrue(record.getCost() > 0);
        }
        assertTrue(test.isFinishing());
        // Destroying the finished activity is what posts the commit; the single value 3 follows
        // three answered questions.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(test);
        assertEquals(List.of(3), commits);
    }

    @Test
    public void practiceModeAsksForMoreAtTheEndThenReports() throws Exception {
        babyOf("13913000002", 0);
        AbilityActivity abilities = AppRunner.launch(AbilityActivity.class, new Intent().putExtra("flag_test_true_practice_false", false));
        AppRunner.waitUntil("abilities", () -> abilities.abilities.size() == 20);
        android.support.v7.widget.RecyclerView list = abilities.findViewById(R.id.recycler);
        // Position 4 in the two-column list is the third left-hand ability, id 3, which practice
        // mode serves as Item.R1.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent prepare = Shadows.shadowOf(abilities).getNextStartedActivity();
        assertEquals(Item.R1, prepare.getSerializableExtra("item"));
        assertEquals(3, prepare.getIntExtra("ability", 0));
        TestActivity test = prepare(prepare);
        Intent result = answerAll(test, false);
        // the next page (p=1) of ability 3 is empty on the server, so the test ends there
        assertEquals(2, (int) org.robolectric.util.ReflectionHelpers.getField(test, "nextPage"));
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(Item.R1, result.getSerializableExtra("item"));
        assertEquals(3, ((ArrayList<?>) result.getSerializableExtra("result")).size());
    }

    @Test
    public void practiceModeGoesOnWithTheQuestionsItAdds() throws Exception {
        babyOf("13913000007", 0);
        // ability 15 has 21 R1 questions on the server: a full first page of 20 and one on page 1
        TestActivity test = prepare(new Intent().putExtra("item", Item.R1).putExtra("ability", 15));
        List<LRFragment> fragments = TestActivity.getFragments(test);
        // Each of the first 20 answers waits for the pager to move. This gives the request for
        // more, made at the last page, time to add the 21st question.
        for (int i = 0; i < 20; i++) {
            answer(page(fragments, i), false);
            int next = i + 1;
            AppRunner.waitUntil("question " + next, () -> TestActivity.getCurrentIndex(test) == next);
        }
        // the 20 more asked for at the last page were added behind it, and the pager moved on
        assertEquals("21/21", text(test.getWindow().getDecorView(), R.id.count));
        answer(page(fragments, 20), true);
        // the added question reports its misses (onWrongPick) at its own position
        assertEquals(20, ((android.util.SparseIntArray) org.robolectric.util.ReflectionHelpers.getField(test, "missedPositions")).get(20, -1));
        // The result screen is started only after the last answer has been handled, so it is
        // polled.
        AppRunner.waitUntil("result", () -> Shadows.shadowOf(test).peekNextStartedActivity() != null);
        Intent result = Shadows.shadowOf(test).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        ArrayList<LRData> records = (ArrayList<LRData>) result.getSerializableExtra("result");
        assertEquals(21, records.size());
        assertEquals(1, records.get(20).getErrorCount());
        assertTrue(records.get(19).getCost() > 0); // the question that asked for more has its time too
    }

    @Test
    public void aLevelTestEndsOnTheLevelResult() throws Exception {
        babyOf("13913000003", 0);
        // The value extra makes this a level test. Its end screen is PassedActivity, which carries
        // the item, ability and value plus the three answered records as datas.
        TestActivity test = prepare(new Intent().putExtra("item", Item.R2).putExtra("ability", 5).putExtra("value", 2));
        Intent passed = answerAll(test, false);
        assertEquals(PassedActivity.class.getName(), passed.getComponent().getClassName());
        assertEquals(Item.R2, passed.getSerializableExtra("item"));
        assertEquals(5, passed.getIntExtra("ability", 0));
        assertEquals(2, passed.getIntExtra("value", 0));
        assertEquals(3, ((ArrayList<?>) passed.getSerializableExtra("datas")).size());
    }

    @Test
    public void aFailedLoadClosesThePreparation() throws Exception {
        Baby baby = babyOf("13913000004", 0);
        // An unknown uuid is saved as the current baby, so loading the questions fails.
        baby.uuid = "no-such-baby";
        app.util.PreferenceUtil.putObject(org.robolectric.RuntimeEnvironment.getApplication(), R.string.current_baby, baby);
        PrepareTestActivity prepare = AppRunner.launch(PrepareTestActivity.class, new Intent().putExtra("item", Item.L1));
        AppRunner.waitUntil("closed", prepare::isFinishing);
        // The failed load only closes the preparation; no test screen is started.
        assertNull(Shadows.shadowOf(prepare).getNextStartedActivity());
    }

    @Test
    public void everyTenthQuestionRewardsAndLeavingEarlyWarns() throws Exception {
        babyOf("13913000005", 9);
        TestActivity test = prepare(new Intent().putExtra("item", Item.L1));
        List<Integer> commits = commits();
        answer(page(TestActivity.getFragments(test), 0), false);
        // 9 served + 1: the tenth answer earns a hamburger
        AppRunner.waitUntil("reward", () -> dialog(test) != null);
        assertEquals(test.getString(R.string.test_hamburger_ok_title), text(dialog(test), R.id.dialog_title));
        // Dismissing the reward removes it from the content frame, so dialog returns null again.
        dialog(test).findViewById(R.id.go).performClick();
        assertNull(dialog(test));
        for (int i = 1; i < 3; i++) {
            answer(page(TestActivity.getFragments(test), i), false);
            int next = i + 1;
            AppRunner.waitUntil("question " + next, () -> TestActivity.getCurrentIndex(test) == next);
        }
        // 9 + 3 = 12: two of the next ten done, eight to go
        test.onBackPressed();
        assertEquals(test.getString(R.string.test_hamburger_less_title, 8), text(dialog(test), R.id.dialog_title));
        // Closing the warning keeps the test open; only the warning's go button finishes the
        // activity.
        dialog(test).findViewById(R.id.close).performClick();
        assertFalse(test.isFinishing());
        test.onBackPressed();
        dialog(test).findViewById(R.id.go).performClick();
        assertTrue(test.isFinishing());
        // Destroying the activity posts the commit checked below.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(test);
        // three left-brain questions answered
        assertEquals(List.of(300000), commits);
    }

    @Test
    public void theFreeQuotaUsedUpAsksForVip() throws Exception {
        // 29 served leaves remain = 30 - 29 = 1 free question, as set by babyOf.
        babyOf("13913000006", 29);
        TestActivity test = prepare(new Intent().putExtra("item", Item.L2).putExtra("ability", 1));
        // The first question is still free, so no dialog appears at the start.
        assertNull(dialog(test));
        answer(page(TestActivity.getFragments(test), 0), false);
        // one free question left: the second one asks for VIP and cannot be dismissed
        AppRunner.waitUntil("vip dialog", () -> dialog(test) != null);
        ViewGroup vip = dialog(test);
        assertEquals(test.getString(R.string.test_buy_title), text(vip, R.id.title));
        // A click on the dialog's body does not close it; only confirm leads on, to
        // BuyNewActivity.
        vip.performClick();
        assertTrue(dialog(test) != null);
        vip.findViewById(R.id.confirm).performClick();
        assertEquals(BuyNewActivity.class.getName(), Shadows.shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        // bought: BuyGiftPrizeJobsTest's pay test closes it with the pay callback's "vip" event
    }

    @Test
    public void practiceRunsItsQuestionsToTheEnd() {
        // Runs without any account setup; the count view shows the 1-based position out of six.
        PracticeActivity practice = AppRunner.launch(PracticeActivity.class);
        assertEquals(6, practice.questions.size());
        for (int i = 0; i < 6; i++) {
            assertEquals((i + 1) + "/6", practice.countView.getText().toString());
            answer(page(practice.fragments, i), true);
            int next = i + 1;
            // After the last answer the activity finishes instead of moving the pager, hence the
            // two conditions.
            AppRunner.waitUntil("question " + next, () -> practice.currentIndex == next || practice.isFinishing());
        }
        assertTrue(practice.isFinishing());
        // every form but the tap count takes one wrong try
        for (QuestionBase question : practice.questions) {
            assertEquals(question.getData().getAnswer(), question.getData().getAnswer().startsWith("t{") ? 0 : 1,
                    question.getData().getErrorCount());
        }
    }

    @Test
    public void practiceHintEndsOnTheQuestionThatStartedIt() {
        PracticeActivity practice = AppRunner.launch(PracticeActivity.class);
        QuestionView first = page(practice.fragments, 0);
        // A wrong pick on region 1 of the first question starts its hint overlay.
        practice.fragments.get(0).onWrongPick(1);
        AppRunner.waitUntil("the hint", () -> first.helpView != null && first.helpView.getParent() != null);
        practice.answered.delete(1); // its picture not ready yet, so not tried
        practice.pager.setCurrentItem(1); // on to the next question while the hint runs
        // The hint must still be removed from the first question even though the pager has moved
        // on.
        AppRunner.waitUntil("the hint to end", () -> first.helpView.getParent() == null);
    }

    /** Records what a question view reports to its host. */
    private static final class Host implements QuestionBase.QuestionCallback {
        /**
         * Region indices in the order the view reported them solved, compared with lists such as
         * [0, 1].
         */
        final List<Integer> picked = new ArrayList<>();
        /**
         * How many times onAllFinished ran; each view test expects exactly one.
         */
        int finished;

        @Override
        public void onWrongPick(int regionIndex) {
        }

        @Override
        public void onRegionPicked(int regionIndex) {
            picked.add(regionIndex);
        }

        @Override
        public void onAnswerSelected(String point) {
        }

        @Override
        public void onAllFinished() {
            finished++;
        }
    }

    /**
     * JUnit 4 builds a new test instance per test method, so picks never carry over between tests.
     * A test with two views clears the list itself.
     */
    private final Host host = new Host();

    /** The view of a question with this answer, its picture from the server shown at full size (pixels = answer units). */
    private <V extends QuestionView> V ready(String answer) {
        // Starts StubServer so the view can fetch its picture by the photo path.
        stubserver.StubServer.start();
        LRData data = new LRData();
        data.setAnswer(answer);
        data.setPhoto("lr/a01/1.png");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // createQuestion chooses the form from the answer's prefix, and createView binds the view
        // to Host.
        QuestionView view = QuestionBase.createQuestion(data).createView(activity, host);
        // the picture's margins are 10dp, 30dp, 10dp and 15dp
        activity.setContentView(view, new ViewGroup.LayoutParams(600 + DeviceInfo.dpToPx(activity, 20), 400 + DeviceInfo.dpToPx(activity, 45)));
        AppRunner.waitUntil("picture", () -> view.ready);
        assertEquals(1f, view.scale, 0.001f);
        return (V) view;
    }

    @Test
    public void aCircleHitsTheOneTargetItFramesClosely() {
        // Two circle targets, each a 120-unit square, side by side.
        CircleQuizView view = ready("c{[(60,60,180,180)][(200,60,320,180)]}");
        assertEquals(2, view.circleRegions.size());
        // An exact frame of target 0 hits it and selects it.
        assertTrue(view.checkCircleHit(new RectF(60, 60, 180, 180)));
        assertEquals(0, view.selectedIndex);
        // A loop 140 units wide around the 120-unit target 1 still hits it and moves the selection
        // there.
        assertTrue(view.checkCircleHit(new RectF(190, 50, 330, 190)));
        assertEquals(1, view.selectedIndex);
        // a small loop still hits when it holds the centre; a corner or empty space misses
        assertTrue(view.checkCircleHit(new RectF(110, 110, 130, 130)));
        view.selectedIndex = -1;
        // The selection is reset before the misses. A 20-unit loop in the corner misses because it
        // does not hold the centre at (120,120).
        assertFalse(view.checkCircleHit(new RectF(60, 60, 80, 80)));
        assertFalse(view.checkCircleHit(new RectF(400, 240, 480, 320)));
        // a loop over four times the target's size, or over two targets at once, misses
        assertFalse(view.checkCircleHit(new RectF(0, 0, 250, 250)));
        // This loop runs from x 120 to 260, taking in both targets' centres, at 120 and 260.
        assertFalse(view.checkCircleHit(new RectF(120, 60, 260, 180)));

        // A stroke in empty space counts one error; the settle lets the view clear the wrong
        // stroke.
        touch(view, 400, 240, 480, 240, 480, 320, 400, 320);
        AppRunner.settle(600);
        assertEquals(1, view.data.getErrorCount());
        // Circling target 0 twice: the first stroke solves it and the second counts as an error.
        touch(view, 60, 60, 180, 60, 180, 180, 60, 180);
        touch(view, 60, 60, 180, 60, 180, 180, 60, 180);
        AppRunner.settle(600);
        // circling a solved target again is an error too
        assertEquals(List.of(0), host.picked);
        assertEquals(2, view.data.getErrorCount());
        touch(view, 200, 60, 320, 60, 320, 180, 200, 180);
        assertEquals(List.of(0, 1), host.picked);
        // 1600 ms lets the delayed completion call onAllFinished.
        AppRunner.settle(1600);
        assertEquals(1, host.finished);
    }

    @Test
    public void numberKeysCheckTheWholeNumber() {
        // Each region is a number followed by its bounds: 12 in the left square and 5 in the
        // right.
        NumberQuizView view = ready("w{[12(100,100,200,200)][5(300,100,400,200)]}");
        assertEquals("12", view.answerRegions.get(0).answer);
        assertEquals(new RectF(100, 100, 200, 200), view.answerRegions.get(0).bounds);
        touch(view, 150, 150);
        assertEquals(View.VISIBLE, view.keypadView.getVisibility());
        // A single digit of a two-digit answer is not checked yet.
        keys(view, "1");
        assertEquals(0, view.data.getErrorCount());
        keys(view, "3");
        // a wrong number as long as the answer counts one error and starts again
        assertEquals(1, view.data.getErrorCount());
        assertEquals("", view.typedInput);
        // Delete is pressed on the now-empty input, and typing the right number afterwards still
        // completes the region.
        view.keypadView.findViewWithTag("delete").performClick();
        keys(view, "12");
        assertEquals(List.of(0), host.picked);
        assertEquals(View.GONE, view.keypadView.getVisibility());
        // A tap outside every region leaves the keypad hidden.
        touch(view, 240, 240);
        assertEquals(View.GONE, view.keypadView.getVisibility());
        touch(view, 350, 150);
        keys(view, "5");
        assertEquals(List.of(0, 1), host.picked);
        AppRunner.settle(1600);
        assertEquals(1, host.finished);
        // Only the one wrong number counted; the right entries added no errors.
        assertEquals(1, view.data.getErrorCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the canvas draws for real
    public void aWrongNumbersRedrawSkipsARegionTappedMeanwhile() {
        // With real drawing, the redraw after a wrong number must not clear region 1, which was
        // tapped before that redraw ran.
        NumberQuizView view = ready("w{[12(100,100,200,200)][5(300,100,400,200)]}");
        touch(view, 150, 150);
        keys(view, "13");
        touch(view, 350, 150); // before the wrong number is cleared from the picture
        // Waits past shortDelay so the delayed clearing of the wrong number has run.
        AppRunner.settle(QuestionView.shortDelay + 100);
        keys(view, "5");
        // Only region 1 is solved; region 0 was left after its wrong number.
        assertEquals(List.of(1), host.picked);
    }

    @Test
    public void onlyTheFirstColourOfARegionIsRight() {
        // Each region lists its colours, the right one first, followed by its bounds; the selector
        // gets one button per colour.
        ColorPickQuestionView view = ready("d{[#E53935,#43A047,#1E88E5(200,100,400,300)][#FDD835,#8E24AA(40,80,180,280)]}");
        touch(view, 300, 200);
        assertEquals(View.VISIBLE, view.selectorView.getVisibility());
        assertEquals(3, view.colorContainer.getChildCount());
        pick(view, "#1E88E5");
        pick(view, "#43A047");
        // Two wrong colours count two errors and solve nothing.
        assertEquals(2, view.data.getErrorCount());
        assertTrue(host.picked.isEmpty());
        pick(view, "#E53935");
        assertEquals(List.of(0), host.picked);
        assertEquals(View.GONE, view.selectorView.getVisibility());
        touch(view, 100, 200);
        assertEquals(2, view.colorContainer.getChildCount());
        pick(view, "#FDD835");
        assertEquals(List.of(0, 1), host.picked);
        AppRunner.settle(1600);
        assertEquals(1, host.finished);
    }

    @Test
    public void aPathJoinsItsEndsThroughEveryMiddleRegion() {
        // Two lines, each joining two end regions; the second runs from bottom-left to top-right.
        PathQuizView lines = ready("p{[(40,40,140,140)(460,240,560,340)][(40,240,140,340)(460,40,560,140)]}");
        assertEquals(2, lines.pathRegions.size());
        // either way round; a line to the other path's end is an error
        touch(lines, 510, 290, 300, 180, 90, 90);
        assertEquals(List.of(0), host.picked);
        // From path 1's start at (90,290) to path 0's end at (510,290), which counts as one error.
        touch(lines, 90, 290, 510, 290);
        AppRunner.settle(600);
        assertEquals(1, lines.data.getErrorCount());
        touch(lines, 90, 290, 300, 180, 510, 90);
        assertEquals(List.of(0, 1), host.picked);
        AppRunner.settle(1600);
        assertEquals(1, host.finished);

        host.picked.clear();
        // A pv path has three regions in order, and the line must pass through the middle one.
        PathQuizView path = ready("pv{[(20,160,100,240)(260,40,340,120)(500,160,580,240)]}");
        // A straight line at y 200 skips the middle region, which spans y 40 to 120, so it is an
        // error.
        touch(path, 60, 200, 300, 200, 540, 200);
        AppRunner.settle(600);
        assertEquals(1, path.data.getErrorCount());
        touch(path, 60, 200, 300, 80, 540, 200);
        assertEquals(List.of(0), host.picked);
    }

    @Test
    public void theAnswerPicksTheQuestionForm() {
        // One answer per form, selected by the prefix before the brace.
        String[] answers = {"p{[(1,1,2,2)(3,3,4,4)][(5,5,6,6)(7,7,8,8)]}", "pv{[(1,1,2,2)(3,3,4,4)(5,5,6,6)]}",
                "c{[(1,1,2,2)]}", "w{[3(1,1,2,2)][4(3,3,4,4)][5(5,5,6,6)]}", "d{[#FFF,#000(1,1,2,2)]}", "t{4}"};
        Class<?>[] forms = {app.question.PathQuiz.class, app.question.PathQuiz.class, app.question.CircleQuiz.class,
                app.question.NumberQuiz.class, app.question.ColorQuestion.class, app.question.ClickCountQuestion.class};
        // The stars match the number of bracketed groups in each answer, and t{4} gives 1; the
        // count of 4 set on each data plays no part.
        int[] stars = {2, 1, 1, 3, 1, 1};
        for (int i = 0; i < answers.length; i++) {
            LRData data = new LRData();
            data.setAnswer(answers[i]);
            data.setCount(4);
            QuestionBase question = QuestionBase.createQuestion(data);
            assertEquals(answers[i], forms[i], question.getClass());
            assertEquals(answers[i], stars[i], question.getCount());
        }
        // a tap question lights a star per tap up to its count, and the next tap ends it
        QuestionView taps = ready("t{3}");
        // Three taps light stars 0, 1 and 2, and the fourth ends the question.
        taps.data.setCount(3);
        for (int i = 0; i < 4; i++) {
            taps.performClick();
        }
        assertEquals(List.of(0, 1, 2), host.picked);
        assertEquals(1, host.finished);
    }

    /** A new account with a baby that has already been served `served` right answers (commit). */
    static Baby babyOf(String phone, int served) throws Exception {
        // Signs up and adds a baby. When served is above zero, it reports that many answers
        // through the lr_asset produce action and mirrors the result locally: all = served and
        // remain = 30 - served, so 9 served leaves 21.
        AppRunner.signUp(phone, PASSWORD);
        Baby baby = AppRunner.addBaby(phone, PASSWORD);
        if (served > 0) {
            // Opening the stream sends the request, and closing it right away discards the body.
            new URL("https://api.service.example:8080/lr/baby?action=lr_asset&type=produce&value=" + served + "&uuid="
                    + baby.getUuid() + "&a=" + phone + "&k=" + Md5Util.md5Safe(PASSWORD)).openStream().close();
            baby.setAll(served);
            baby.setRemain(30 - served);
        }
        return baby;
    }

    /** Starts the item's test as the screens do (PrepareTestActivity) and opens the TestActivity it starts. */
    static TestActivity prepare(Intent intent) {
        PrepareTestActivity prepare = AppRunner.launch(PrepareTestActivity.class, intent);
        // The test intent is taken first, then the preparation is awaited, so TestActivity starts
        // only once the preparation has finished.
        Intent test = AppRunner.started(prepare);
        AppRunner.waitUntil("preparation closed", prepare::isFinishing);
        return AppRunner.launch(TestActivity.class, test);
    }

    /** Answers every question, checking its stars are lit, until the test starts its next screen (returned). */
    private static Intent answerAll(TestActivity test, boolean wrong) {
        // The loop has no bound and ends only by returning a started intent. Each round answers
        // the current page, checks that every star carries a LightingColorFilter, and waits for
        // the pager to move or a screen to start.
        for (int i = 0; ; i++) {
            answer(page(TestActivity.getFragments(test), i), wrong);
            ViewGroup stars = test.findViewById(R.id.count_container);
            for (int star = 0; star < stars.getChildCount(); star++) {
                assertTrue(((ImageView) stars.getChildAt(star)).getColorFilter() instanceof LightingColorFilter);
            }
            int next = i + 1;
            AppRunner.waitUntil("question " + next, () -> TestActivity.getCurrentIndex(test) == next
                    || Shadows.shadowOf(test).peekNextStartedActivity() != null);
            // peekNextStartedActivity leaves the intent in place, while getNextStartedActivity
            // removes it, so the check peeks and only the return consumes it.
            if (Shadows.shadowOf(test).peekNextStartedActivity() != null) {
                return Shadows.shadowOf(test).getNextStartedActivity();
            }
        }
    }

    /** The packed counts the test posts ("commit") when it closes. */
    private static List<Integer> commits() {
        List<Integer> commits = new ArrayList<>();
        // Listens to every EventType on the bus and keeps the integer payloads of commit events;
        // the subscription stays open for the rest of the test.
        RxBus.get().toObservable(EventType.class).filter(e -> "commit".equals(e.getTag()))
                .subscribe(e -> commits.add((Integer) e.getEvent()));
        return commits;
    }

    /** The dialog (CustomDialog) shown over the activity's content, or null. */
    static ViewGroup dialog(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's layout is the content frame's first child, and any later child is taken
        // as the dialog, the last one on top.
        return content.getChildCount() > 1 ? (ViewGroup) content.getChildAt(content.getChildCount() - 1) : null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static QuestionView page(List<LRFragment> fragments, int index) {
        // Waits for the fragment to build its question view and then for the picture to load,
        // since both happen after the page is created.
        AppRunner.waitUntil("page " + index, () -> fragments.get(index).questionView != null);
        QuestionView view = fragments.get(index).questionView;
        AppRunner.waitUntil("picture " + index, () -> view.ready);
        return view;
    }

    private static void touch(QuestionView view, float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            // The first point is ACTION_DOWN, the last ACTION_UP, and any between are ACTION_MOVE.
            // A single point is DOWN only, so touch(view, 150, 150) sends one ACTION_DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events go to the image view, so coordinates are in its pixels, which at scale 1
            // equal answer units.
            view.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
    }

    private static void keys(NumberQuizView view, String digits) {
        for (char c : digits.toCharArray()) {
            // Each key is found by its tag, the digit itself or "delete".
            view.keypadView.findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    private static void pick(ColorPickQuestionView view, String colour) {
        // Colour buttons are tagged with the colour string exactly as written in the answer.
        view.colorContainer.findViewWithTag(colour).performClick();
    }

    /** Answers the question as a child does: with one wrong try first when `wrong`, then right. */
    static void answer(QuestionView view, boolean wrong) {
        if (view instanceof CircleQuizView) {
            CircleQuizView circle = (CircleQuizView) view;
            if (wrong) {
                // A small loop near the top edge is the wrong try; the view must be ready again
                // before the next stroke.
                touch(view, 300, 8, 320, 8, 320, 20, 300, 20);
                AppRunner.waitUntil("circle retry", () -> view.ready);
            }
            for (int i = 0; i < circle.circleRegions.size(); i++) {
                RectF r = circle.circleRegions.get(i)[0];
                // Traces each target's first rectangle corner to corner and closes the loop back
                // at its start.
                touch(view, r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom, r.left, r.top);
            }
        } else if (view instanceof PathQuizView) {
            PathQuizView path = (PathQuizView) view;
            if (wrong) {
                RectF start = path.pathRegions.get(0)[0];
                // A two-pixel stroke from the first path's start is the wrong try.
                touch(view, start.centerX(), start.centerY(), start.centerX() + 2, start.centerY() + 2);
                AppRunner.waitUntil("path retry", () -> view.ready);
            }
            // Each path is joined by touching its regions' centres in order.
            for (int i = 0; i < path.pathRegions.size(); i++) {
                RectF[] rects = path.pathRegions.get(i);
                float[] xy = new float[rects.length * 2];
                for (int j = 0; j < rects.length; j++) {
                    xy[j * 2] = rects[j].centerX();
                    xy[j * 2 + 1] = rects[j].centerY();
                }
                touch(view, xy);
            }
        } else if (view instanceof NumberQuizView) {
            NumberQuizView number = (NumberQuizView) view;
            for (NumberQuizView.AnswerRegion region : number.answerRegions) {
                touch(view, region.bounds.centerX(), region.bounds.centerY());
                if (wrong) {
                    // The wrong entry is the answer plus one, modulo 10, so 5 gives 6 and 9 gives
                    // 0.
                    keys(number, String.valueOf((Integer.parseInt(region.answer) + 1) % 10));
                }
                keys(number, region.answer);
            }
        } else if (view instanceof ColorPickQuestionView) {
            ColorPickQuestionView colour = (ColorPickQuestionView) view;
            for (ColorPickQuestionView.ColorRegion region : colour.regions) {
                touch(view, region.bounds.centerX(), region.bounds.centerY());
                if (wrong) {
                    // The second listed colour is a wrong choice; the first is always the right
                    // one.
                    pick(colour, region.colors.get(1));
                }
                pick(colour, region.colors.get(0));
            }
        } else {
            // The remaining form is the tap count: count taps light the stars and one more ends
            // the question, hence the <=.
            for (int i = 0; i <= view.data.getCount(); i++) {
                view.performClick();
            }
        }
    }
}
