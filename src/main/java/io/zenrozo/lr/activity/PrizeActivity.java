/*
 * Runs a lucky draw and redeems what it wins. A tap on start opens an input dialog for the draw
 * value. Confirming it starts the LuckyView looping and sends a draw request. On success the view
 * is given the winning slot, and when its animation ends a result dialog offers the prize.
 * Confirming that dialog redeems at once for type 1 prizes, or first asks for name and address for
 * other types. The pendingPhone, phone, prize and prizeDate fields carry state between these
 * steps, and outcomes are posted on RxBus as "add", "modify" and "vip" events.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.util.ShakeAnimator;
import app.util.Logger;
import app.util.PreferenceUtil;
import app.util.StringUtils;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.fragment.PrizeInputFragment;
import io.zenrozo.lr.fragment.PrizeResultFragment;
import io.zenrozo.lr.model.Prize;
import io.zenrozo.lr.widget.LuckyView;

public class PrizeActivity extends BaseActivity
        implements LuckyView.LuckAnimationListener, PrizeInputFragment.OnFragmentInteractionListener, PrizeResultFragment.OnFragmentInteractionListener {

    /**
     * Set only by a successful draw and read by onLuckAnimationEnd and exchangePrize; it stays
     * null until a draw succeeds, so an animation end before then shows no result dialog.
     */
    public Prize prize;
    /**
     * The message of a successful draw result, sent back as the date parameter when the prize is
     * exchanged.
     */
    public String prizeDate = null;
    /**
     * Non-null only while a draw request is in flight; onStartClick refuses to open a second input
     * dialog until one of drawPrize's callbacks clears it.
     */
    public String pendingPhone = null;
    public LuckyView luckyView;
    public String account;
    public CustomDialog loadingDialog;
    /**
     * Keeps the last entered value after pendingPhone is cleared, so exchangePrize can still send
     * it as the n parameter.
     */
    public String phone = null;

    public static void start(Context context) {
        Intent intent = new Intent(context, PrizeActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onStartClick() {
        // onInputConfirm handles which == 0 as this phone-entry step.
        if (pendingPhone == null) {
            PrizeInputFragment.newInstance(0).show(getSupportFragmentManager(), "PrizeInputFragment#1");
        }
    }

    @Override
    public void onLuckAnimationEnd() {
        if (prize != null) {
            PrizeResultFragment.newInstance(prize).show(getSupportFragmentManager(), "PrizeResultFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prize);

        setOnClick(R.id.back, v -> finish());

        // Falls back to an empty string when no account is saved, and that value is then sent as
        // the phone parameter.
        account = PreferenceUtil.getString(this, R.string.account, "");

        luckyView = findView(R.id.luck);
        luckyView.setLuckAnimationListener(this);

        CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
        builder.setContentView(new ProgressDialogView());

        loadingDialog = builder.create();

        setOnClick(R.id.history, v -> PrizeHistoryActivity.start(PrizeActivity.this));

        setOnClick(R.id.description, (v) -> {
        });
    }

    public void drawPrize() {
        // The account goes in as phone and the pending entry as n, inserted by String.format
        // without URL encoding.
        String url = String.format("https://www.service.example:9443/pay/prize?a=pd&p=%s&c=%s&phone=%s&n=%s", "lr", ApiUrls.getChannel(this), account, pendingPhone);

        BaseStringRequest request = new BaseStringRequest(
                url,
                response -> {
                    // Cleared before the result is parsed, so whatever the outcome another draw
                    // can be started.
                    pendingPhone = null;
                    ErrorCode<Prize> result = ResultParser.parsePrize(response);
                    if (result.getCode() == 0) {
                        prizeDate = result.getMessage();
                        prize = result.getData();
                        //通知历史记录列表
                        RxBus.get().post(new EventType<>("add", prize));
                        //动画
                        luckyView.setLuckNum(prize.getId() - 1);
                        luckyView.startLuckAnimation();
                    } else {
                        // Stops the loop started in onInputConfirm and resets the position to -1,
                        // so no result dialog follows.
                        luckyView.stopAnimation();
                        luckyView.setCurrentPosition(-1);
                        Toast.makeText(PrizeActivity.this, "抽奖码错误！", Toast.LENGTH_LONG).show();
                    }
                }, (error) -> {
            pendingPhone = null;
            luckyView.stopAnimation();
            Toast.makeText(PrizeActivity.this, "发生错误！", Toast.LENGTH_LONG).show();
        }
        );

        VolleySingleton.getInstance(PrizeActivity.this).addToRequestQueue(request);
    }

    public void exchangePrize(String name, String address) {
        // Shown before the request is queued; both callbacks dismiss it.
        loadingDialog.show();
        String url;
        // Type 1 prizes send only ids and date; other types also send name and address, which pass
        // through Uri.encode because they are free text.
        if (prize.getType() == 1) {
            url = String.format("https://www.service.example:9443/pay/prize?a=pp&p=%s&c=%s&phone=%s&n=%s&pid=%s&date=%s", "lr", ApiUrls.getChannel(this), account, phone, prize.getId(), prizeDate);
        } else {
            url = String.format("https://www.service.example:9443/pay/prize?a=pp&p=%s&c=%s&phone=%s&n=%s&pid=%s&date=%s&name=%s&address=%s", "lr", ApiUrls.getChannel(this), account, phone, prize.getId(), prizeDate, Uri.encode(name), Uri.encode(address));
        }
        Logger.log(url);
        BaseStringRequest request = new BaseStringRequest(
                url,
                response -> {
                    loadingDialog.dismiss();
                    pendingPhone = null;
                    // Unlike the draw, the success payload here is a Long read by parseIdResult.
                    ErrorCode<Long> result = ResultParser.parseIdResult(response);
                    if (result.getCode() == 0) {
                        //通知历史记录列表
                        RxBus.get().post(new EventType<>("modify", prize));
                        //检查是否为vip奖品，如果是，则更新vip信息
                        if (prize.getType() == 1) {
                            // For type 1 the returned Long is stored as the app-wide VIP expiry
                            // and also broadcast as a "vip" event for other screens.
                            LRApplication.getInstance().vipExpireTime = result.getData();
                            //通知更新vip信息
                            RxBus.get().post(new EventType<>("vip", result.getData()));
                        }
                        Toast.makeText(PrizeActivity.this, "奖品兑换成功！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(PrizeActivity.this, "奖品兑换失败，请重试！", Toast.LENGTH_LONG).show();
                    }
                }, (error) -> {
            loadingDialog.dismiss();
            Toast.makeText(PrizeActivity.this, "发生错误！", Toast.LENGTH_LONG).show();
        }
        );

        VolleySingleton.getInstance(PrizeActivity.this).addToRequestQueue(request);
    }

    @Override
    public void onPrizeConfirm(Prize prize) {
        // Reached from the result dialog; the prize passed in is the one the dialog was built from
        // in onLuckAnimationEnd.
        if (prize.getType() == 1) {//是vip奖品，提交数据，然后更新vip信息
            exchangePrize(null, null);
        } else {//实物奖品，弹出输入界面填写姓名和地址
            PrizeInputFragment.newInstance(1).show(getSupportFragmentManager(), "PrizeInputFragment#2");
        }
    }

    @Override
    public void onInputConfirm(DialogFragment fragment, int which, EditText editText1, EditText editText2) {
        // which 0 is the draw-value entry opened by onStartClick; which 1 is the name/address
        // entry opened by onPrizeConfirm.
        if (which == 0) {
            //检查电话号码是否为空
            fragment.dismiss();

            String phone = editText1.getText().toString().trim();
            // An empty entry closes the dialog without drawing, leaving pendingPhone null so start
            // can be tapped again.
            if (!StringUtils.isEmpty(phone)) {
                this.pendingPhone = phone;
                this.phone = phone;

                //直接开始动画
                luckyView.startLoopAnimation();
                //然后抽奖
                drawPrize();
            }
        } else if (1 == which) {
            String name = editText1.getText().toString().trim();
            String address = editText2.getText().toString().trim();
            // The dialog stays open and the empty field shakes; it closes only once both fields
            // have text.
            if (StringUtils.isEmpty(name)) {
                ShakeAnimator.shakeView(editText1);
                return;
            } else if (StringUtils.isEmpty(address)) {
                ShakeAnimator.shakeView(editText2);
                return;
            } else {
                //关闭输入界面
                fragment.dismiss();
                exchangePrize(name, address);
            }
        }
    }
}
