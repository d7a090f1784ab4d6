/*
 * Starts and checks phone binding through two form POSTs that both send the logged-in user's state
 * from AppContext and report outcomes to an OpeResultListener as integer codes. startBindPhone
 * shows a blocking dialog while it fetches a page URL, then either opens that page full screen or
 * reports a result at once. checkBindPhone asks the server for the current binding flag with no
 * UI. In both methods 2 means the phone is bound and 3 is the general failure.
 */
package cn.m4399.operate.main.bindphone;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Result;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.account.AccountReporter;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class BindPhoneHelper {
    private static final String GET_URL_API = "https://m.operate-api.example/openapiv2/oauth-geturl.html";
    private static final String USER_INFO_CHECK_API =
            "https://m.operate-api.example/openapiv2/oauth-userInfoCheck.html";
    private static final String BIND_PHONE_TYPE = "SAFE_BIND_PHONE";

    /**
     * Returns silently for an invalid activity, so the listener is not called at all in that case.
     * On code 200 the listener is not called here either; only code 201 and failures reach it.
     */
    public static void startBindPhone(final Activity activity, final OpeResultListener listener) {
        if (!ActivityUtils.isValid(activity)) {
            return;
        }

        //先弹窗提示 "请稍候"
        final ProgressDialog dialog =
                new ProgressDialog(activity, ResourceUtils.getStringId("m4399_ope_loading"));
        dialog.show();

        //请求绑定手机链接
        Map<String, String> params = new HashMap<>();
        params.put("device", AppContext.getInstance().getDevice());
        params.put("state", AppContext.getInstance().getUser().state);
        params.put("type", BIND_PHONE_TYPE);

        HttpRequest.post().url(GET_URL_API).params(params).execute(JsonResponse.class,
                new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> response) {
                        // Dismissed before branching, so the dialog closes on every outcome,
                        // failures included.
                        dialog.dismiss();
                        if (response.getCode() == 200) {
                            // optString yields an empty string when "url" is absent, and that
                            // value is still passed on to the page builder.
                            String url =
                                    response.getData().getJson().optString("url");
                            HtmlFullScreenFragment.builder()
                                    .fragment(BindPhoneFragment.class)
                                    .url(url)
                                    .mode(2)
                                    .start(activity, OperateActivity.class);
                        } else if (response.getCode() == 201) {
                            //已经绑定手机
                            listener.onResult(2, ResourceUtils.getString(ResourceUtils.getStringId(
                                    "m4399_ope_bind_phone_has_bound")));
                        } else {
                            //请求打开绑定手机页面失败
                            listener.onResult(3 /*失败*/, response.getMessage());
                            // Only this failure branch reports to AccountReporter; the 200 and 201
                            // branches do not.
                            AccountReporter.report(activity, response.getCode(), response.getMessage());
                        }
                    }
                });
    }

    /**
     * Needs no activity and shows no dialog. Every response, success or not, is passed to
     * AccountReporter with the application context after the listener runs.
     */
    public static void checkBindPhone(final OpeResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("state", AppContext.getInstance().getUser().state);
        HttpRequest.post().url(USER_INFO_CHECK_API).params(params).execute(JsonResponse.class,
                new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> response) {
                        if (response.getCode() == 200) {
                            // Only the exact string "1" counts as bound; a missing field or any
                            // other value gives result 0.
                            boolean bindSuccess = "1".equals(
                                    response.getData().getJson().optString("bind_phone"));
                            listener.onResult(bindSuccess ? 2 : 0, response.getMessage());
                        } else if (response.getCode() == AccountReporter.CODE_SESSION_INVALID) {
                            listener.onResult(6, response.getMessage());
                        } else {
                            listener.onResult(3, response.getMessage());
                        }
                        AccountReporter.report(AppContext.getInstance().getContext(), response.getCode(),
                                response.getMessage());
                    }
                });
    }
}
