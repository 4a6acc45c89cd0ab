/*
 * Sends JSON POST requests off the caller's thread. post queues each request on one shared
 * background thread, so requests run one at a time in the order they were made. A 200 reply goes
 * to onSuccess with its body. Any other status, or an I/O failure, goes to onError with whatever
 * code, body and message were gathered. decodeData turns Base64 reply text back into UTF-8.
 */
package com.zenratra.sdk.cconfig.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP 请求工具：请求在一个后台线程上依次执行，结果在该线程上回调
 */
public class HttpUtil {
    /**
     * The 30,000 ms limit applies to both connecting and reading. A silent server can therefore
     * hold the single thread, and every request queued behind it, for that long.
     */
    private static final int TIMEOUT = 30 * 1000;
    /**
     * One thread means a slow request delays the ones queued after it; requests never overlap.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface CallBack {
        void onSuccess(Response response);

        void onError(Response response);
    }

    public static class Response {
        public int responseCode;
        public String responseContent;
        public String errorMessage;
    }

    /**
     * Posts body as JSON. The body is sent as it is: every caller passes false for encrypt.
     */
    public static void post(final String url, final Map<String, String> headers, final String body,
                            boolean encrypt, final CallBack callBack) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Response response = new Response();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Caller headers are set after this one. setRequestProperty replaces a value,
                    // so a caller's own Content-Type wins.
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode completes the exchange and reads the status line, and it
                    // throws IOException if the server cannot be reached.
                    response.responseCode = connection.getResponseCode();
                    // Only exactly 200 counts as success. A status such as 204 or 201 goes to
                    // onError.
                    boolean ok = response.responseCode == HttpURLConnection.HTTP_OK;
                    try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                        // The error stream is null when the reply has no body, and the content
                        // then stays empty instead of failing.
                        response.responseContent = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    connection.disconnect();
                    if (ok) {
                        callBack.onSuccess(response);
                        // The return keeps onError below from also running for a successful reply.
                        return;
                    }
                    // A 500 reply, for example, gives "HTTP 500", and the code and body are still
                    // set for onError.
                    response.errorMessage = "HTTP " + response.responseCode;
                } catch (IOException e) {
                    // When the failure comes before a status was read, responseCode keeps its
                    // default of 0.
                    response.errorMessage = e.toString();
                }
                callBack.onError(response);
            }
        });
    }

    /**
     * Undoes the Base64 of a reply; null when it is not Base64.
     */
    public static String decodeData(String data) {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which turns into the
            // null return.
            return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
