/*
 * Robolectric tests cover buying plans, the pay result screen with its gift receiver form, the
 * gift list, the prize wheel, prize history and the history screen. Most tests sign up a fresh
 * phone through AppRunner, launch a screen and wait for its server loads. Inside
 * AppRunner.answering the given body is what the screens get as the answer, and with null the
 * requests fail, as the error views show. Orders are created by calling the pay endpoint directly
 * and marked paid with StubServer.markPaid, so the pay screen's callback runs without a real
 * payment. Private helpers read the wheel's highlight by drawing it onto a recording Canvas, drive
 * input dialogs by their tag and check field shakes.
 */
package io.zenrozo.lr;

import org.json.JSONObject;
import stubserver.StubServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.api.ApiUrls;
import app.util.DateFormatter;
import app.util.PreferenceUtil;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.browser.X5BrowserActivity;
import io.zenrozo.lr.activity.BuyActivity;
import io.zenrozo.lr.activity.BuyNewActivity;
import io.zenrozo.lr.activity.GiftListActivity;
import io.zenrozo.lr.activity.HistoryActivity;
import io.zenrozo.lr.activity.MoreActivity;
import io.zenrozo.lr.activity.PrizeActivity;
import io.zenrozo.lr.activity.PrizeHistoryActivity;
import io.zenrozo.lr.activity.TestActivity;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Item;
import io.zenrozo.lr.model.Prize;
import io.zenrozo.lr.widget.LuckyView;
import io.zenrozo.lr.wxapi.WXPayEntryActivity;

/** Buying, the pay answer and gift order, gifts, the prize draw, prize history and history. */
@RunWith(RobolectricTestRunner.class)
public class BuyGiftPrizeJobsTest {

    /**
     * Loads the three plans, scrolls to the gift plan's card from its price chip, opens its pages,
     * and finds that buying orders nothing when the pay app is missing.
     */
    @Test
    public void buyNewShowsPlansScrollsToACardAndOrdersNothingWithoutWeChat() {
        AppRunner.signUp("13915000001", "secret");
        BuyNewActivity buy = AppRunner.launch(BuyNewActivity.class);
        ViewGroup chips = buy.findViewById(R.id.price_container), cards = buy.findViewById(R.id.content_container);
        AppRunner.waitUntil("the plans", () -> cards.getChildCount() == 3);
        assertTrue(AppRunner.texts(buy).containsAll(Arrays.asList("13915000001", "尚未开通会员", "¥25", "1个月", "年度会员+礼包")));

        View giftCard = cards.getChildAt(0); // cards are added last plan first
        assertEquals("年度会员+礼包", ((TextView) giftCard.findViewById(R.id.title)).getText().toString());
        // The third chip belongs to the gift plan, which is card 0 because the cards are reversed.
        // Clicking it scrolls to the container's top plus that card's top.
        chips.getChildAt(2).performClick();
        AppRunner.settle(500);
        assertEquals(cards.getTop() + giftCard.getTop(), buy.findViewById(R.id.scroll).getScrollY());

        // detail opens the plan's page in the in-app browser, and vip opens the bundled user help.
        giftCard.findViewById(R.id.detail).performClick();
        assertEquals(ApiUrls.buildApiUrl("/page/plan/10005.html"), startedBrowserUrl(buy));
        giftCard.findViewById(R.id.vip).performClick();
        assertEquals("file:///android_asset/help/user.html", startedBrowserUrl(buy));
        // Without the pay app installed, buying only toasts.
        giftCard.findViewById(R.id.buy).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        // no order was made: the gift plan's order would show in the gift list
        GiftListActivity gifts = AppRunner.launch(GiftListActivity.class);
        AppRunner.waitUntil("the gift list", () -> AppRunner.texts(gifts).contains("还没有礼品"));

        LRApplication.getInstance().vipExpireTime = 1893499200000L; // the test's own VIP state: 2030-01-01 12:00 UTC
        // Reset in finally because LRApplication is shared state, and -1 is the value the other
        // tests read as not VIP.
        try {
            assertTrue(AppRunner.texts(AppRunner.launch(BuyNewActivity.class)).contains("2030-01-01 到期"));
        } finally {
            LRApplication.getInstance().vipExpireTime = -1;
        }
    }

    /**
     * Loads fail while the server answers nothing; outside that block a tap on the error view
     * reloads the plans, and a stale key makes the gift list fail.
     */
    @Test
    public void failedLoadsShowTheErrorViewAndATapRetries() {
        AppRunner.signUp("13915000002", "secret");
        // An array holds the activity because the lambda can only capture an effectively final
        // variable.
        BuyNewActivity[] buy = new BuyNewActivity[1];
        AppRunner.answering(null, () -> {
            buy[0] = AppRunner.launch(BuyNewActivity.class);
            AppRunner.waitUntil("the error view", () -> ((EmptyView) buy[0].findViewById(R.id.empty)).getState() == EmptyView.State.EXCEPTION);
        });
        // This tap happens after answering has ended, so the reload succeeds.
        buy[0].findViewById(R.id.empty).performClick();
        ViewGroup cards = buy[0].findViewById(R.id.content_container);
        AppRunner.waitUntil("the plans", () -> cards.getChildCount() == 3);

        // the gift list of a key the server refuses
        PreferenceUtil.putString(RuntimeEnvironment.getApplication(), R.string.key, "stale");
        GiftListActivity gifts = AppRunner.launch(GiftListActivity.class);
        EmptyView giftsEmpty = gifts.findViewById(R.id.empty);
        AppRunner.waitUntil("the gift list's error view", () -> giftsEmpty.getState() == EmptyView.State.EXCEPTION);
    }

    /**
     * Checks the older grid buy screen: the first plan starts selected, only one plan is selected
     * at a time, and the selection is kept when rows are bound again.
     */
    @Test
    public void olderBuyScreenSelectsAPlanAndOrdersNothingWithoutWeChat() {
        AppRunner.signUp("13915000003", "secret");
        BuyActivity buy = AppRunner.launch(BuyActivity.class);
        RecyclerView grid = buy.findViewById(R.id.recycler);
        AppRunner.waitUntil("the plans", () -> grid.getChildCount() == 3);
        assertTrue(AppRunner.texts(buy).containsAll(Arrays.asList("¥25", "¥168", "¥268", "立即开通")));
        View first = grid.findViewHolderForAdapterPosition(0).itemView, third = grid.findViewHolderForAdapterPosition(2).itemView;
        // The first plan starts selected, and selecting another clears it.
        assertTrue(first.isSelected());
        third.performClick();
        assertTrue(third.isSelected());
        assertFalse(first.isSelected());
        grid.getAdapter().notifyDataSetChanged(); // the rows are bound again, as when recycled
        AppRunner.settle(50);
        // The selection is kept when the rows are bound again, not lost with the view.
        assertFalse(grid.findViewHolderForAdapterPosition(0).itemView.isSelected());
        assertTrue(grid.findViewHolderForAdapterPosition(2).itemView.isSelected());
        buy.findViewById(R.id.buy).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        // prices answered without their list: no plans
        AppRunner.answering("{\"code\":0}", () -> {
            BuyActivity none = AppRunner.launch(BuyActivity.class);
            EmptyView empty = none.findViewById(R.id.empty);
            // An answer without the list still counts as loaded: the content state is shown with
            // no rows.
            AppRunner.waitUntil("the answer", () -> empty.getState() == EmptyView.State.CONTENT);
            assertEquals(0, ((RecyclerView) none.findViewById(R.id.recycler)).getAdapter().getItemCount());
        });
    }

    /**
     * A paid order's callback sets the VIP expiry a plan's term ahead, closes the free quota's
     * dialog and updates the More screen; cancel and failure only toast.
     */
    @Test
    public void aPaidOrderGivesItsPlansTermOnSuccessAndCancelAndFailureToast() throws Exception {
        ShadowChoreographer.setPaused(true); // the test screen's preparation animates for ever
        // Sets up a baby and the test screen through QuestionJobsTest's helpers. Answering one
        // page shows the free quota's VIP dialog, which a successful payment must close.
        QuestionJobsTest.babyOf("13915000004", 29);
        TestActivity test = QuestionJobsTest.prepare(new Intent().putExtra("item", Item.L2).putExtra("ability", 1));
        QuestionJobsTest.answer(QuestionJobsTest.page(TestActivity.getFragments(test), 0), false);
        AppRunner.waitUntil("the free quota's VIP dialog", () -> QuestionJobsTest.dialog(test) != null);
        // The More screen stays open so its VIP text can be checked after the callback.
        MoreActivity more = AppRunner.launch(MoreActivity.class);
        // Creates an order for plan 10002 directly at the pay endpoint; its trade number comes
        // back under data.trade.
        String order = serverGet("https://server.example:9443/pay/lr?action=order_v2&pid=10002&user=13915000004");
        StubServer.markPaid(new JSONObject(order).getJSONObject("data").getString("trade")); // as if WeChat paid it
        WXPayEntryActivity.needAddress = false; // a plan without gifts was paid

        // Lower bound for the new expiry: now plus 12 months. The check allows up to 60000 ms
        // beyond it for the time the test takes, so expiry must lie in [earliest, earliest +
        // 60000).
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.MONTH, 12); // plan 10002: 12个月
        WXPayEntryActivity pay = AppRunner.launch(WXPayEntryActivity.class);
        // errCode 0 is success: the screen finishes and the expiry is loaded into LRApplication
        // asynchronously.
        pay.onResp(payAnswer(0));
        assertTrue(pay.isFinishing());
        AppRunner.waitUntil("the pay callback's VIP expiry", () -> LRApplication.getInstance().vipExpireTime != -1);
        long expiry = LRApplication.getInstance().vipExpireTime;
        try {
            assertTrue(expiry >= earliest.getTimeInMillis() && expiry < earliest.getTimeInMillis() + 60000);
            AppRunner.waitUntil("the free quota's dialog closed", () -> QuestionJobsTest.dialog(test) == null);
            assertFalse(test.isFinishing());
            assertEquals(DateFormatter.formatDate(expiry, "yyyy-MM-dd") + " 到期", ((TextView) more.findViewById(R.id.vip_text)).getText().toString());
        } finally {
            LRApplication.getInstance().vipExpireTime = -1;
        }

        pay = AppRunner.launch(WXPayEntryActivity.class);
        // -2 is cancel and -1 a failure; each toasts and finishes, and the failure toast includes
        // the code.
        pay.onResp(payAnswer(-2));
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());

        pay = AppRunner.launch(WXPayEntryActivity.class);
        pay.onResp(payAnswer(-1));
        assertEquals("支付失败(-1)!", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
    }

    /**
     * A paid gift plan shows in the gift list; ordering its gifts with a full receiver form marks
     * it ordered, and a later paid order can still be ordered in the same row.
     */
    @Test
    public void giftListOrdersAnOrdersGiftsWithAFullReceiverForm() throws Exception {
        AppRunner.signUp("13915000005", "secret");
        // Plan 10005 comes with gifts, so its paid order appears in the gift list.
        String order = serverGet("https://server.example:9443/pay/lr?action=order_v2&pid=10005&user=13915000005");
        StubServer.markPaid(new JSONObject(order).getJSONObject("data").getString("trade")); // as if WeChat paid it
        GiftListActivity list = AppRunner.launch(GiftListActivity.class);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        AppRunner.waitUntil("the gift", () -> recycler.getChildCount() == 1);
        assertTrue(AppRunner.texts(list).containsAll(Arrays.asList("年度会员+礼包", "开通会员赠送的礼品，可以领取", "领取礼品")));
        recycler.getChildAt(0).findViewById(R.id.detail).performClick();
        assertEquals(ApiUrls.buildApiUrl("/page/plan/10005.html"), startedBrowserUrl(list));

        recycler.getChildAt(0).findViewById(R.id.buy).performClick();
        WXPayEntryActivity form = (WXPayEntryActivity) AppRunner.follow(list);
        ViewGroup choices = form.findViewById(R.id.gift_container);
        AppRunner.waitUntil("the gift choices", () -> choices.getChildCount() == 2);
        assertTrue(AppRunner.texts(form).containsAll(Arrays.asList("领取礼品", "七巧板 + 益智积木", "红色", "原木色", "13915000005")));
        // In the second gift's colour group, the second option is chosen; the first gift keeps its
        // preset colour.
        RadioGroup colors = choices.getChildAt(1).findViewById(R.id.image_container);
        colors.check(colors.getChildAt(1).getId());
        ((EditText) form.findViewById(R.id.et_name)).setText("张三");
        ((EditText) form.findViewById(R.id.et_address)).setText("北京市海淀区1号");
        form.findViewById(R.id.buy).performClick();
        AppRunner.waitUntil("the gift order", form::isFinishing);
        assertEquals("提交成功，礼品将尽快寄出", ShadowToast.getTextOfLatestToast());
        // selectedGiftSummary pairs each gift with its chosen colour, in gift order.
        assertEquals("[七巧板-红色, 益智积木-原木色]", form.selectedGiftSummary);
        AppRunner.waitUntil("the gift ordered", () -> AppRunner.texts(list).containsAll(Arrays.asList("已领取", "礼品已领取，请等待发货")));
        // A gift that has been ordered has its button disabled.
        assertFalse(recycler.getChildAt(0).findViewById(R.id.buy).isEnabled());

        // a second paid order: the row of the ordered gift, bound again to the new gift, orders it
        order = serverGet("https://server.example:9443/pay/lr?action=order_v2&pid=10005&user=13915000005");
        StubServer.markPaid(new JSONObject(order).getJSONObject("data").getString("trade"));
        list.loadGifts();
        RecyclerView.Adapter gifts = recycler.getAdapter();
        AppRunner.waitUntil("two gifts", () -> gifts.getItemCount() == 2);
        // One holder is created by hand and bound first to the ordered row, then to the new one,
        // so the button's state must be set on every bind and not carried over from the earlier
        // row.
        RecyclerView.ViewHolder row = gifts.createViewHolder(recycler, 0);
        gifts.bindViewHolder(row, 0);
        assertFalse(row.itemView.findViewById(R.id.buy).isEnabled());
        gifts.bindViewHolder(row, 1);
        assertTrue(row.itemView.findViewById(R.id.buy).isEnabled());
    }

    /**
     * Sends a lottery code three ways: with failing requests, with a wrong code and with a valid
     * one. The valid code must stop the wheel on its prize, and a goods prize is then exchanged
     * with a name and address.
     */
    @Test
    public void aCodeDrawsAPrizeTheWheelStopsOnAndAGoodsPrizeIsExchanged() {
        AppRunner.signUp("13915000006", "secret");
        PrizeActivity activity = AppRunner.launch(PrizeActivity.class);
        LuckyView wheel = activity.findViewById(R.id.luck);

        // While requests fail, the code is sent and only the error toast appears.
        AppRunner.answering(null, () -> {
            tapCentre(wheel);
            typeAndConfirm(activity, "PrizeInputFragment#1", "20180001", null);
            AppRunner.waitUntil("the error toast", () -> "发生错误！".equals(ShadowToast.getTextOfLatestToast()));
        });
        // the wheel takes a code again after the failed request
        tapCentre(wheel);
        typeAndConfirm(activity, "PrizeInputFragment#1", "11112222", null);
        AppRunner.waitUntil("the wrong code toast", () -> "抽奖码错误！".equals(ShadowToast.getTextOfLatestToast()));

        tapCentre(wheel);
        typeAndConfirm(activity, "PrizeInputFragment#1", "20180001", null);
        AppRunner.waitUntil("the result", () -> activity.getSupportFragmentManager().findFragmentByTag("PrizeResultFragment") != null);
        // The highlighted cell index is the prize id minus one.
        assertEquals(4, highlightedCell(wheel)); // prize 5, 乐高积木
        View result = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrizeResultFragment")).getView();
        assertEquals("乐高积木", ((TextView) result.findViewById(R.id.content)).getText().toString());
        assertEquals(R.drawable.prize_produce_lego, Shadows.shadowOf(((android.widget.ImageView) result.findViewById(R.id.icon))
                .getDrawable()).getCreatedFromResId());
        // Confirming a goods prize opens the second input dialog, which takes a name and an
        // address.
        result.findViewById(R.id.confirm).performClick();
        AppRunner.settle(50);
        typeAndConfirm(activity, "PrizeInputFragment#2", "张三", "北京市海淀区1号");
        AppRunner.waitUntil("the exchange", () -> "奖品兑换成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Two codes drawn at the server show in history newest first. The VIP prize's exchange fails,
     * the goods prize is exchanged, and a second tap only toasts.
     */
    @Test
    public void prizeHistoryListsTheDrawsAndExchangesFromTheList() {
        AppRunner.signUp("13915000007", "secret");
        for (String code : new String[] {"20180007", "20180004"}) { // 毛绒小熊 (goods), then 7天会员 (VIP)
            // Each code is drawn directly at the prize endpoint, so history holds two entries,
            // with the newest first.
            serverGet("https://www.service.example:9443/pay/prize?a=pd&p=lr&c=test&phone=13915000007&n=" + code);
        }
        PrizeHistoryActivity history = AppRunner.launch(PrizeHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler);
        AppRunner.waitUntil("the draws", () -> list.getChildCount() == 2);
        assertEquals("7天会员 抽奖码: 20180004 兑换", itemText(list, 0));
        assertEquals("毛绒小熊 抽奖码: 20180007 兑换", itemText(list, 1));

        // Exchanging the VIP prize fails and leaves the VIP expiry at -1.
        list.getChildAt(0).findViewById(R.id.container).performClick();
        AppRunner.waitUntil("the VIP prize's unpaid answer", () -> "奖品兑换失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, LRApplication.getInstance().vipExpireTime);

        // The goods prize asks for receiver details; after success its row reads as exchanged, and
        // a further tap only toasts.
        list.getChildAt(1).findViewById(R.id.container).performClick();
        AppRunner.settle(50);
        typeAndConfirm(history, "PrizeInputFragment#2", "张三", "北京市海淀区1号");
        AppRunner.waitUntil("the exchange", () -> "奖品兑换成功！".equals(ShadowToast.getTextOfLatestToast()));
        AppRunner.waitUntil("the list's exchanged state", () -> list.getChildCount() == 2
                && itemText(list, 1).equals("毛绒小熊 抽奖码: 20180007 已兑换"));
        list.getChildAt(1).findViewById(R.id.container).performClick();
        assertEquals("奖品已兑换！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyOpensItsScreen() {
        HistoryActivity history = AppRunner.launch(HistoryActivity.class);
        assertTrue(AppRunner.texts(history).contains("历史记录"));
    }

    /** The spin ends on the drawn prize's cell from wherever it starts, and that cell shows the prize's icon. */
    @Test
    public void theWheelStopsOnTheDrawnPrizesCellWhichShowsItsIcon() {
        // A bare wheel laid out at 300 by 300, so that onDraw has cells to draw.
        LuckyView wheel = new LuckyView(RuntimeEnvironment.getApplication());
        wheel.layout(0, 0, 300, 300);
        int[] ends = {0};
        wheel.setLuckAnimationListener(new LuckyView.LuckAnimationListener() {
            @Override
            public void onStartClick() {
            }

            @Override
            public void onLuckAnimationEnd() {
                ends[0]++;
            }
        });
        // The list repeats 7, so a spin that starts on its target must still end there; 5100 ms of
        // main-looper time lets each spin finish.
        for (int cell : new int[] {3, 0, 7, 7, 5}) {
            wheel.setLuckNum(cell);
            wheel.startLuckAnimation();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
            assertEquals(cell, highlightedCell(wheel));
        }
        // The end listener fires exactly once per spin.
        assertEquals(5, ends[0]);

        // For each id n from 1 to 8, both lookups must give getLuckyPrizes()[n - 1].
        for (int id = 1; id <= 8; id++) {
            Prize drawn = new Prize();
            drawn.setId(id);
            assertEquals(wheel.getLuckyPrizes()[id - 1], drawn.getIcon());
            Prize listed = new Prize(); // id 0: the icon comes from pid
            listed.setPid(id);
            assertEquals(wheel.getLuckyPrizes()[id - 1], listed.getIcon());
        }
    }

    /** Each empty (or blank) receiver field stops the order with its toast and shakes that field. */
    @Test
    public void receiverFormsRefuseEachEmptyFieldWithAShake() {
        AppRunner.signUp("13915000008", "secret");
        // Opened as if from the gift list with needAddress true, so the receiver form shows
        // without a real order.
        WXPayEntryActivity form = AppRunner.launch(WXPayEntryActivity.class, new Intent()
                .putExtra("fromList", true).putExtra("pid", 10005).putExtra("trade", "none").putExtra("needAddress", true));
        EditText name = form.findViewById(R.id.et_name), phone = form.findViewById(R.id.et_contract),
                address = form.findViewById(R.id.et_address);
        name.setText("  ");
        assertShakes(form, name, "请填写收货人");
        name.setText("张三");
        phone.setText("");
        assertShakes(form, phone, "请填写联系电话");
        phone.setText("13915000008");
        // The address is the only field left empty, so it is the last one checked.
        assertShakes(form, address, "请填写收货地址");
        assertFalse(form.isFinishing());

        PrizeActivity prizes = AppRunner.launch(PrizeActivity.class);
        // A prize of type 2 makes onPrizeConfirm open the receiver dialog straight away.
        Prize goods = new Prize();
        goods.setType(2);
        prizes.onPrizeConfirm(goods);
        AppRunner.settle(50);
        EditText prizeName = typeAndConfirm(prizes, "PrizeInputFragment#2", " ", "北京市海淀区1号");
        assertMoved(prizeName);
        EditText prizeAddress = typeAndConfirm(prizes, "PrizeInputFragment#2", "张三", "");
        assertMoved(prizeAddress);
        // The dialog is still added, so neither refused confirm went on to the exchange.
        assertTrue(prizes.getSupportFragmentManager().findFragmentByTag("PrizeInputFragment#2").isAdded()); // nothing was sent
    }

    private static void assertShakes(Activity form, EditText field, String toast) {
        // The buy click must at once toast the message for the missing field and start that
        // field's shake.
        form.findViewById(R.id.buy).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertMoved(field);
    }

    /** The shake has moved the field at some frame (it ends where it began). */
    private static void assertMoved(View field) {
        // Runs main-looper tasks one at a time, up to 20, until the field leaves its rest
        // position, so even a short shake is caught under way.
        for (int frame = 0; frame < 20 && field.getTranslationX() == 0; frame++) {
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotEquals(0f, field.getTranslationX(), 0.01f);
        AppRunner.settle(50);
    }

    /** Types into the input dialog shown under tag and confirms; returns the field that would shake (the empty one). */
    private static EditText typeAndConfirm(android.support.v4.app.FragmentActivity activity, String tag, String first, String second) {
        AppRunner.settle(50);
        View input = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        EditText one = input.findViewById(R.id.input), two = input.findViewById(R.id.input_second);
        one.setText(first);
        if (second != null) {
            two.setText(second);
        }
        input.findViewById(R.id.confirm).performClick();
        // A blank first value means the first field is the one refused; otherwise it is the
        // second.
        return first.trim().isEmpty() ? one : two;
    }

    private static String itemText(RecyclerView list, int position) {
        // Joins the title, number and status texts with spaces, the form that the history
        // assertions compare against.
        View item = list.getChildAt(position);
        return ((TextView) item.findViewById(R.id.title)).getText() + " " + ((TextView) item.findViewById(R.id.number)).getText()
                + " " + ((TextView) item.findViewById(R.id.current)).getText();
    }

    private static void tapCentre(LuckyView wheel) {
        // A down and an up at the centre of the square area make up the tap that starts a draw and
        // opens the code dialog.
        float centre = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, centre, centre, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, centre, centre, 0));
        AppRunner.settle(50);
    }

    /** The cell the wheel draws highlighted, -1 for none. */
    private static int highlightedCell(LuckyView wheel) {
        List<Integer> colours = new ArrayList<>();
        // onDraw is called with a Canvas that records the colour of each rectangle and ignores
        // bitmaps. The index of the colour searched for among those rectangles is the cell number,
        // which holds as long as the cells are drawn in order, one rectangle each.
        wheel.onDraw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                colours.add(paint.getColor());
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            }
        });
        return colours.indexOf(Color.parseColor("#edcea9"));
    }

    private static String startedBrowserUrl(Activity from) {
        // Each call takes one started intent, asserts it opens the in-app browser and returns its
        // url extra.
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(X5BrowserActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    private static PayResp payAnswer(int errCode) {
        // Builds a pay answer carrying only errCode, which is all onResp is given here.
        PayResp answer = new PayResp();
        answer.errCode = errCode;
        return answer;
    }

    private static String serverGet(String url) {
        // The same blocking read as BabyJobsTest.read, decoded as UTF-8; an IOException fails the
        // test as an IllegalStateException.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
