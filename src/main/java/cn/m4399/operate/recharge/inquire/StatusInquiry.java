/*
 * Polls an order-status URL built from the order number a fixed number of times, about one second
 * apart, and maps the plain-text body to a result. Each attempt runs on a background executor and
 * is checked one second later on the main thread; success, code 1 or code 3 ends polling and is
 * delivered once. When attempts run out, the last result decides what is delivered. There is no
 * rule here, so anything other than a network error ends as processing.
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

/**
 * Polls the order status URL once a second until the order is finished.
 */
public class StatusInquiry {
    static final int MAX_RETRIES = 1;
    private static final String MINISTAT_URL =
            "https://cz.4399.com/v3/netpay/ministat?porder=";
    /**
     * Used for a processing body, an unknown body, a failed task and the timeout result.
     */
    private static final Result<Void> PROCESSING_RESULT = new Result<>(2,
            true, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
    /**
     * Attempts left; one is taken for each request sent, including one cancelled after a second
     * without a reply.
     */
    private final AtomicInteger remaining;
    private final String inquiryUrl;
    private Result<Void> lastResult;
    private final Handler handler;
    /**
     * Swapped for a no-op after a final result, so later deliveries are dropped.
     */
    private ResultCallback<Void> callback;

    public StatusInquiry(int timeout, String orderNumber, ResultCallback<Void> callback) {
        remaining = new AtomicInteger(timeout);
        // The order number is appended as given, with no encoding.
        inquiryUrl = MINISTAT_URL + orderNumber;

        Logger.debug("======> %s", toString());

        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    @NonNull
    @Override
    public String toString() {
        return "Inquiry{" + "mInquiryUrl='" + inquiryUrl + '\'' + ", mTimeout="
                + remaining + '}';
    }

    /**
     * Example with timeout 2 and body "0" both times: two requests a second apart, then the third
     * call delivers PROCESSING_RESULT.
     */
    public void poll() {
        final StatusCall inquiry = new StatusCall();
        final FutureTask<Result<Void>> future = new FutureTask<>(inquiry);

        if (remaining.get() > 0) {
            remaining.addAndGet(-1);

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
                        // Recorded before the exit check so the timeout branch knows whether the
                        // last completed check was a network error.
                        lastResult = result;

                        // Exit if finished
                        if (result.getCode() == Result.CODE_SUCCESS || result.getCode() == 3
                                || result.getCode() == 1) {
                            // Code 1 is what toResult builds for a cancelled body, so a cancelled
                            // order stops polling just as success does.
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
                        // An unfinished request is interrupted and replaced; lastResult keeps its
                        // earlier value.
                        future.cancel(true);
                        poll();
                    }
                }
            }, 1000);
        } else {
            // At timeout, a last network error gives code 2 with a no-connection message; no
            // result or any other result gives the processing result.
            if (null == lastResult) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                lastResult = new Result<>(2, true,
                        ResourceUtils.getStringId("m4399_network_error_no_connection"));
            } else {
                lastResult = PROCESSING_RESULT;
            }
            callback.onResult(lastResult);
        }
    }

    private class StatusCall implements Callable<Result<Void>> {
        private static final String STATUS_PROCESSING = "0";
        private static final String STATUS_SUCCESS = "1";
        private static final String STATUS_CANCELLED = "3";
        private final HttpRequest request;

        StatusCall() {
            request = HttpRequest.get().url(inquiryUrl);
        }

        private Result<Void> toResult(@NonNull HttpResponse result) {
            // The body is compared exactly, with no trimming: "1" maps to CODE_SUCCESS, "3" to
            // code 1 with the cancelled message, and "1 " or empty text to processing.
            final String status = result.getBody();
            return STATUS_PROCESSING.equals(status) ? PROCESSING_RESULT :
                    (STATUS_SUCCESS.equals(status)
                            ? new Result<>(Result.CODE_SUCCESS,
                            true, ResourceUtils.getStringId("m4399_pay_status_success_details")) :
                            (STATUS_CANCELLED.equals(status)
                                    ? new Result<>(1,
                                    false, ResourceUtils.getStringId("m4399_pay_status_cancelled_details"))
                                    : PROCESSING_RESULT));
        }

        @Override
        public Result<Void> call() {
            final HttpResponse result = request.executeSync();
            Logger.debug("---------: %s, %s", result, result.getBody());
            // The body is the status code: 0 processing, 1 success, 3 cancelled
            Result<Void> parsed;
            // Any status other than 0 is a network error, which keeps polling and, if it is the
            // last result, yields the no-connection message.
            if (result.getStatus() == 0) {
                parsed = toResult(result);
            } else
                parsed = new Result<>(Result.CODE_NETWORK_ERROR, false,
                        ResourceUtils.getStringId("m4399_pay_status_processing_details"));
            return parsed;
        }
    }
}
