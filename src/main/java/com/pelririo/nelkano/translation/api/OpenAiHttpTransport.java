/*
 * Sends one JSON request with a bearer key to the responses endpoint and returns the response
 * text, or throws an OpenAiTranslationException whose reason classifies the failure. The call runs
 * asynchronously on a shared OkHttp client. Its callback writes the outcome into one-element
 * arrays and releases a latch, while the calling thread polls the TaskMonitor. Response bodies are
 * capped at 512 KiB, and status codes are mapped to reasons by httpError.
 */
package com.pelririo.nelkano.translation.api;

import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

final class OpenAiHttpTransport implements OpenAiTranslationProvider.Transport {
    private static final int MAX_BODY = 512 * 1024;
    /**
     * Shared by all instances. With retries and redirects turned off, each post makes one attempt,
     * and a 3xx reply comes back as is and maps to RESPONSE in httpError.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .callTimeout(360, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    private final String endpoint;

    OpenAiHttpTransport() { this("https://api.openai.com/v1/responses"); }
    OpenAiHttpTransport(String endpoint) { this.endpoint = endpoint; }

    @Override
    public String post(String apiKey, String json, TaskMonitor monitor)
            throws IOException {
        monitor.check();
        Request request = new Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer " + apiKey)
                .post(RequestBody.create(
                        json,
                        MediaType.get("application/json; charset=utf-8")))
                .build();
        Call call = CLIENT.newCall(request);
        CountDownLatch complete = new CountDownLatch(1);
        // Written on OkHttp's callback thread. countDown happens before await returns, so these
        // writes are visible to the caller.
        String[] result = new String[1];
        IOException[] failure = new IOException[1];
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // The original exception is dropped and replaced by a bare NETWORK reason.
                failure[0] = error(OpenAiTranslationException.Reason.NETWORK);
                complete.countDown();
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response ignored = response) {
                    // The body is read before the status check so that httpError can look inside a
                    // 429 reply.
                    String body = read(response.body());
                    if (!response.isSuccessful()) throw httpError(response.code(), body);
                    result[0] = body;
                } catch (IOException error) {
                    // Keeps a reason already chosen by read or httpError. Any other read failure
                    // counts as NETWORK.
                    failure[0] = error instanceof OpenAiTranslationException
                            ? error
                            : error(OpenAiTranslationException.Reason.NETWORK);
                } finally {
                    complete.countDown();
                }
            }
        });
        try {
            // Poll so that a pause or cancel request is noticed while waiting.
            while (!complete.await(250, TimeUnit.MILLISECONDS)) {
                monitor.check();
            }
            // A final check after completion lets a pause that arrives in the last interval take
            // precedence over the result.
            monitor.check();
            if (failure[0] != null) throw failure[0];
            return result[0];
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Translation paused");
        } finally {
            // Stops a call still in flight when check throws or the wait is interrupted. After
            // completion there is nothing left to stop.
            call.cancel();
        }
    }

    private static String read(ResponseBody body) throws IOException {
        // contentLength is -1 when the length is unknown. That passes this check and is left to
        // the running cap below.
        if (body == null || body.contentLength() > MAX_BODY) {
            throw error(OpenAiTranslationException.Reason.RESPONSE);
        }
        try (InputStream input = body.byteStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > MAX_BODY) {
                    throw error(OpenAiTranslationException.Reason.RESPONSE);
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Maps 401 to KEY, and 403 and 404 to ACCESS. 429 gives QUOTA only when the JSON body's
     * error.code is "insufficient_quota", and RATE_LIMIT otherwise, including when the body does
     * not parse. Codes from 500 up give SERVICE, and all others, such as 400 or 302, give
     * RESPONSE.
     */
    static OpenAiTranslationException httpError(int code, String body) {
        if (code == 401) return error(OpenAiTranslationException.Reason.KEY);
        if (code == 403 || code == 404) {
            return error(OpenAiTranslationException.Reason.ACCESS);
        }
        if (code == 429) {
            try {
                JSONObject detail = new JSONObject(body)
                        .getJSONObject("error");
                if ("insufficient_quota".equals(detail.optString("code"))) {
                    return error(OpenAiTranslationException.Reason.QUOTA);
                }
            } catch (Exception ignored) {}
            return error(OpenAiTranslationException.Reason.RATE_LIMIT);
        }
        return error(code >= 500
                ? OpenAiTranslationException.Reason.SERVICE
                : OpenAiTranslationException.Reason.RESPONSE);
    }

    private static OpenAiTranslationException error(
            OpenAiTranslationException.Reason reason) {
        return new OpenAiTranslationException(reason);
    }
}
