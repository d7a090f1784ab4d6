/*
 * Polls an inquiry URL a fixed number of times, about one second apart, and turns each JSON reply
 * into a result through a PaymentRule. Each poll runs the request on a background executor and
 * checks it one second later on the main thread, so after the first attempt the callback runs on
 * the main looper. A success or code 3 result ends polling and is delivered once. When attempts
 * run out, the last result decides the final one, and the rule's onTimeout is used when a last
 * result exists and is not a network error.
 */
package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.TaskExecutors;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Result;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Polls the inquiry URL once a second and evaluates the response with a payment rule.
 */
public class PaymentInquiry {
    static final int MAX_RETRIES = 1;
    /**
     * Stands in for a null or failed task result, and is delivered at timeout when no check ever
     * completed.
     */
    private static final Result<Void> PROCESSING_RESULT = new Result<>(2,
            true, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
    /**
     * Attempts left; each request sent takes one, including a request cut short because it had not
     * finished in time.
     */
    private final AtomicInteger remaining;
    private final String inquiryUrl;
    private final PaymentRule rule;
    /**
     * Result of the latest completed check; read only when attempts run out.
     */
    private Result<Void> lastResult;
    private final Handler handler;
    /**
     * Replaced by a no-op once a final result is delivered, so a later poll that reaches it
     * delivers nothing.
     */
    private ResultCallback<Void> callback;

    public PaymentInquiry(int timeout, String inquiryUrl, PaymentRule rule,
            ResultCallback<Void> callback) {
        remaining = new AtomicInteger(timeout);
        this.inquiryUrl = inquiryUrl;
        this.rule = rule;

        Logger.debug("======> %s", toString());

        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    @NonNull
    @Override
    public String toString() {
        return "Inquiry{" + "mInquiryUrl='" + inquiryUrl + '\'' + ", mRule=" + rule
                + ", mTimeout=" + remaining + '}';
    }

    /**
     * Example with timeout 3: at most three requests, each given one second; if none ends in
     * success or code 3, the fourth call takes the timeout branch and delivers once.
     */
    public void poll() {
        final InquiryTask inquiry = new InquiryTask();
        final FutureTask<Result<Void>> future = new FutureTask<>(inquiry);

        if (remaining.get() > 0) {
            remaining.addAndGet(-1);

            // The task starts before the delayed check is posted, so it has the full second to
            // finish.
            TaskExecutors.background().execute(future);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (future.isDone()) {
                        Result<Void> result;
                        try {
                            result = future.get();
                            if (null == result) {
                                result = PROCESSING_RESULT;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = PROCESSING_RESULT;
                        }
                        // Every completed check is recorded, even a processing one, so the timeout
                        // branch can tell a network error from a server answer.
                        lastResult = result;

                        // Exit if finished
                        if (result.getCode() == Result.CODE_SUCCESS || result.getCode() == 3) {
                            // Success, or code 3 which the rules build with a server error
                            // message, ends polling here; any other code polls again.
                            callback.onResult(result);
                            // Later results are ignored
                            callback = new ResultCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                }
                            };
                        } else {
                            poll();
                        }
                    } else {
                        // A request still running after one second is a spent attempt: it is
                        // interrupted and a new one starts at once, and lastResult keeps its
                        // earlier value.
                        future.cancel(true);
                        poll();
                    }
                }
            }, 1000);
        } else {
            // At timeout, no completed check gives the processing result; a last network error
            // gives code 2 with a no-connection message; otherwise the rule decides, for example
            // TimeoutRule returns code 1.
            if (null == lastResult) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                lastResult = new Result<>(2, true,
                        ResourceUtils.getStringId("m4399_network_error_no_connection"));
            } else {
                lastResult = rule.onTimeout();
            }
            callback.onResult(lastResult);
        }
    }

    int getRemaining() {
        return remaining.get();
    }

    private class InquiryTask implements Callable<Result<Void>> {
        private final HttpRequest request;

        InquiryTask() {
            request = HttpRequest.get().url(inquiryUrl);
        }

        @Override
        public Result<Void> call() {
            // Blocking call; poll only runs this task on the background executor.
            HttpResponse result = request.executeSync();
            Result<Void> parsed;
            // Status 0 is taken as a completed HTTP exchange; any other status becomes a
            // network-error result, which the timeout branch reports as no connection.
            if (result.getStatus() == 0) {
                // The result content should be a Json body.
                JSONObject json = result.getJson();
                // A body that is not JSON gives code 185, which is neither success nor 3, so
                // polling continues.
                parsed = null != json ? rule.evaluate(json)
                        : new Result<>(185,
                                false, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
            } else
                parsed = new Result<>(Result.CODE_NETWORK_ERROR, false,
                        ResourceUtils.getStringId("m4399_pay_status_processing_details"));
            return parsed;
        }
    }
}
