/*
 * Receives the WeChat pay result through IWXAPI, both on first launch and through onNewIntent. A
 * successful payment is reported to the server. When the order includes a physical gift
 * (needAddress), the screen stays open, loads the gift choices and collects receiver details to
 * submit a gift order. giftPid, tradeNo and needAddress are static: they are filled when start()
 * passes fromList, and an instance launched without that flag uses the values left by the earlier
 * launch. The receiver fields and selectedGifts are filled just before submitting and are read by
 * the order request.
 */
package io.zenrozo.lr.wxapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.base.ui.activity.BaseActivity;
import app.core.common.widget.GiftRadioButton;
import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.Logger;
import app.util.Prefs;
import app.util.ShakeAnimator;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    public IWXAPI api;
    public boolean fromList = false;
    /**
     * Static, so these values outlive the activity instance that set them and are read by later
     * instances.
     */
    public static int giftPid = -1;
    public static String tradeNo;
    public static boolean needAddress;
    public EmptyView emptyView;
    public StringRequest giftOptionsRequest;
    public ViewGroup giftContainer;
    public EditText nameInput;
    public EditText phoneInput;
    public EditText addressInput;
    public String receiverName;
    public String receiverPhone;
    public String receiverAddress;
    /**
     * One entry per gift, in server order, either "name-color" for gifts with a picker or the bare
     * name otherwise.
     */
    public String[] selectedGifts;
    public String selectedGiftSummary;
    public String remark = "";
    public StringRequest giftOrderRequest;

    /**
     * Pairs with onCreate, which reads these extras only when fromList is true.
     */
    public static void start(Context context, boolean fromList, int gift, String trade, boolean needAddr) {
        Intent intent = new Intent(context, WXPayEntryActivity.class);
        intent.putExtra("fromList", fromList);
        intent.putExtra("pid", gift);
        intent.putExtra("trade", trade);
        intent.putExtra("needAddress", needAddr);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);

        Intent in = getIntent();
        fromList = in.getBooleanExtra("fromList", false);
        // Without fromList, the static values are kept as they are, not reset.
        if (fromList) {
            giftPid = in.getIntExtra("pid", giftPid);
            tradeNo = in.getStringExtra("trade");
            needAddress = in.getBooleanExtra("needAddress", needAddress);
        }

        // The app id comes from preferences, with an empty-string fallback, and the SDK then hands
        // the launching intent's result to onResp.
        api = WXAPIFactory.createWXAPI(this, Prefs.getString(this, "wxAppId", ""));
        api.handleIntent(getIntent(), this);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling through Volley stops responses from arriving after the activity's views are
        // gone.
        if (giftOptionsRequest != null && !giftOptionsRequest.isCanceled()) {
            giftOptionsRequest.cancel();
        }
        if (giftOrderRequest != null && !giftOrderRequest.isCanceled()) {
            giftOrderRequest.cancel();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so later getIntent calls see the latest result, not the one
        // from the first launch.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are handled, and other response types are ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // A code of 0 is success. The screen stays open only when a gift address still has to
            // be entered.
            if (0 == resp.errCode) {
                reportPayCallback();
                if (!needAddress) {
                    finish();
                }
            } else if (-2 == resp.errCode) {
                Toast.makeText(this, "取消", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this,
                        String.format(Locale.getDefault(), "支付失败(%d)!", resp.errCode),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    public final void initViews() {
        emptyView = findView(R.id.empty);
        setOnClick(R.id.back, v -> finish());
        giftContainer = findView(R.id.gift_container);
        // Gift choices load only for gift orders. Otherwise the gift and receiver sections are
        // hidden, though the buy button is still wired.
        if (needAddress) {
            setTextRes(R.id.title, R.string.wx_title_gift);
            loadGiftOptions();
        } else {
            giftContainer.setVisibility(View.GONE);
            findView(R.id.receiver_container).setVisibility(View.GONE);
        }
        setOnClick(R.id.buy, v -> submitGiftOrder());
        nameInput = findView(R.id.et_name);
        phoneInput = findView(R.id.et_contract);
        addressInput = findView(R.id.et_address);
        // The phone field is pre-filled with the account value, and the user can edit it before
        // validation reads it.
        phoneInput.setText(AbilityCalculator.getAccount(this));
    }

    public final void reportPayCallback() {
        final String user = AbilityCalculator.getAccount(this);
        String key = AbilityCalculator.getKey(this);
        StringRequest callbackRequest = new BaseStringRequest(
                String.format("https://www.course-host.example:9443/pay/lr?action=callback&user=%s&key=%s", user, key),
                response -> {
                    Logger.log(user, response);
                    ErrorCode errorCode = ResultParser.parseTimeResult(response);
                    // On code 0, the parsed data is cast to Long as the new VIP expiry, stored
                    // app-wide and broadcast as a "vip" event. Other codes and network errors are
                    // ignored.
                    if (errorCode.getCode() == 0) {
                        LRApplication.getInstance().vipExpireTime = (Long) errorCode.getData();
                        RxBus.get().post(new EventType<>("vip", errorCode.getData()));
                    }
                }, error -> { });
        VolleySingleton.getInstance(this).addToRequestQueue(callbackRequest);
    }

    public final void loadGiftOptions() {
        giftOptionsRequest = new BaseStringRequest(String.format("https://api.course-host.example:8080/lr/gift?a=%s&k=%s&action=gift_select&trade=%s",
                Uri.encode(AbilityCalculator.getAccount(this)), Uri.encode(AbilityCalculator.getKey(this)), tradeNo),
                response -> {
                    // A non-zero code, an empty or null list and a network error all end in the
                    // empty view.
                    ErrorCode<List<HashMap<String, String>>> result = ResultParser.parseMapList(response);
                    if (result.getCode() == 0) {
                        List<HashMap<String, String>> gifts = result.getData();
                        if (gifts == null || gifts.isEmpty()) {
                            emptyView.showEmpty();
                        } else {
                            emptyView.showContent();
                            showGiftOptions(gifts);
                        }
                    } else {
                        emptyView.showEmpty();
                    }
                }, error -> {
            emptyView.showEmpty();
        });
        VolleySingleton.getInstance(this).addToRequestQueue(giftOptionsRequest);
    }

    public final void showGiftOptions(List<HashMap<String, String>> gifts) {
        StringBuilder summary = new StringBuilder();
        // Sized to the gift count, so each index matches the gift at that position.
        selectedGifts = new String[gifts.size()];
        for (int i = 0; i < gifts.size(); i++) {
            HashMap<String, String> gift = gifts.get(i);
            // Names are joined with " + ", so gifts A, B, C give "A + B + C" for the gift_title
            // text.
            if (i != gifts.size() - 1) {
                summary.append(gift.get("name")).append(" + ");
            } else {
                summary.append(gift.get("name"));
            }
            // The color and image fields hold '|'-separated lists, and a gift missing either field
            // throws here.
            String[] colors = Objects.requireNonNull(gift.get("color")).split("\\|");
            String[] images = Objects.requireNonNull(gift.get("image")).split("\\|");
            // A picker is built only when every color has an image, e.g. "Red|Blue" with two
            // images gives two buttons. On a count mismatch, the gift is recorded by name alone
            // and no view is added.
            if (colors.length == images.length) {
                View giftItem = createGiftItem(i, gift.get("name"), colors, images);
                giftContainer.addView(giftItem);
            } else {
                selectedGifts[i] = gift.get("name");
            }
        }
        setText(R.id.gift_title, summary.toString());
    }

    public final View createGiftItem(int index, String name, String[] colors, String[] images) {
        // Inflated without a parent, and added to giftContainer by the caller.
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_gift, null, false);
        TextView title = findView(itemView, R.id.title);
        title.setText(name);
        // Preselects the first color so a gift the user never touches still has a value at submit
        // time.
        selectedGifts[index] = String.format("%s-%s", name, colors[0]);
        RadioGroup imageContainer = findView(itemView, R.id.image_container);
        for (int i = 0; i < colors.length; i++) {
            GiftRadioButton radioButton = new GiftRadioButton(this);
            // Generated ids let the RadioGroup check a button by id and find it again in the
            // listener.
            radioButton.setId(View.generateViewId());
            radioButton.setText(colors[i]);
            radioButton.setGravity(Gravity.CENTER);
            com.squareup.picasso.Picasso.with(this).load(ApiUrls.buildApiUrl(images[i])).into(radioButton);
            // A width of 0 with weight 1 gives every color button an equal share of the row.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.weight = 1.0f;
            radioButton.setLayoutParams(lParams);
            imageContainer.addView(radioButton);
        }
        imageContainer.check(imageContainer.getChildAt(0).getId());
        // Rewrites this gift's entry to "name-color" whenever another button is picked.
        imageContainer.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton rb = group.findViewById(checkedId);
            selectedGifts[index] = String.format("%s-%s", name, rb.getText());
        });
        return itemView;
    }

    /**
     * 提交礼物订单
     */
    public final void submitGiftOrder() {
        // Validation fills receiverName, receiverPhone, receiverAddress and selectedGiftSummary,
        // which the request below reads.
        if (!validateReceiver()) {
            return;
        }
        // Shows loading while the order is in flight. Failure replaces it with an error message
        // and does not close the screen.
        emptyView.showLoading();
        // User-entered values are URL-encoded so they cannot break or extend the query string
        giftOrderRequest = new BaseStringRequest(String.format("https://api.course-host.example:8080/lr/gift?a=%s&k=%s&action=gift_order&trade=%s&name=%s&phone=%s&addr=%s&detail=%s&bak=%s",
                Uri.encode(AbilityCalculator.getAccount(this)), Uri.encode(AbilityCalculator.getKey(this)), tradeNo,
                Uri.encode(receiverName), Uri.encode(receiverPhone), Uri.encode(receiverAddress),
                Uri.encode(selectedGiftSummary), remark),
                response -> {
                    ErrorCode errorCode = ResultParser.parseErrorCode(response);
                    // On code 0, a "gift" success event is posted for other screens, and this
                    // screen closes.
                    if (errorCode.getCode() == 0) {
                        RxBus.get().post(new EventType<>("gift", "success"));
                        Toast.makeText(this, R.string.wx_receiver_success, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        emptyView.setException(getString(R.string.wx_receiver_failed));
                    }
                }, error -> emptyView.setException(getString(R.string.wx_receiver_failed)));
        VolleySingleton.getInstance(this).addToRequestQueue(giftOrderRequest);
    }

    /**
     * 校验收货人信息
     *
     * @return true 可以提交，false 信息不完整，无法提交
     */
    public final boolean validateReceiver() {
        // Fields are checked in order and trimmed. The first empty one shows a toast and shakes
        // its input, and later fields are not read.
        receiverName = nameInput.getText().toString().trim();
        if (StringUtils.isEmpty(receiverName)) {
            Toast.makeText(this, R.string.wx_receiver_tips_name, Toast.LENGTH_LONG).show();
            ShakeAnimator.shakeView(nameInput);
            return false;
        }
        receiverPhone = phoneInput.getText().toString().trim();
        if (StringUtils.isEmpty(receiverPhone)) {
            Toast.makeText(this, R.string.wx_receiver_tips_phone, Toast.LENGTH_LONG).show();
            ShakeAnimator.shakeView(phoneInput);
            return false;
        }
        receiverAddress = addressInput.getText().toString().trim();
        if (StringUtils.isEmpty(receiverAddress)) {
            Toast.makeText(this, R.string.wx_receiver_tips_address, Toast.LENGTH_LONG).show();
            ShakeAnimator.shakeView(addressInput);
            return false;
        }
        // Arrays.toString gives a form like "[A-Red, B]". If the gift list never loaded,
        // selectedGifts is null and the summary is the text "null".
        selectedGiftSummary = Arrays.toString(selectedGifts);
        return true;
    }
}
