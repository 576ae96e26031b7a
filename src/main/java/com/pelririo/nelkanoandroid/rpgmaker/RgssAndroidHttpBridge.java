/*
 * Performs one blocking HTTP request for the RGSS runtime and returns a four-slot Object array:
 * Integer status, response body bytes, a flat String array of header name/value pairs, and an
 * error message that is empty on success. request configures and sends the call, then passes the
 * chosen response stream to readBounded, which caps the body size. Any exception, the size cap
 * included, becomes a status 599 result instead of propagating.
 */
package com.pelririo.nelkanoandroid.rpgmaker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class RgssAndroidHttpBridge {

    private static final int TIMEOUT_MS = 2000;
    private static final int MAX_RESPONSE_BYTES = 64 * 1024 * 1024;

    private RgssAndroidHttpBridge() {}

    public static Object[] request(String method, String url, byte[] body, String[] headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // A null method falls back to GET; others are upper-cased, so "post" is sent as
            // "POST".
            connection.setRequestMethod(method == null ? "GET" : method.toUpperCase());
            // headers holds alternating name/value pairs
            if (headers != null) {
                // The i + 1 bound drops a trailing unpaired name: for {"A","1","B"} only A: 1 is
                // set.
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    connection.setRequestProperty(headers[i], headers[i + 1]);
                }
            }
            if (body != null && body.length > 0) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which can be null; readBounded then
            // yields an empty body.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] response = readBounded(stream);
            List<String> responseHeaders = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // The status line sits under a null key and is skipped; a header with several
                // values yields one name/value pair per value.
                if (entry.getKey() == null || entry.getValue() == null) continue;
                for (String value : entry.getValue()) {
                    responseHeaders.add(entry.getKey());
                    responseHeaders.add(value == null ? "" : value);
                }
            }
            return new Object[] { status, response, responseHeaders.toArray(new String[0]), "" };
        } catch (Exception error) {
            String message = error.getMessage();
            if (message == null || message.isBlank()) {
                message = error.getClass().getSimpleName();
            }
            return new Object[] { 599, new byte[0], new String[0], message };
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Copies the stream into memory in 16 KiB chunks, closing it afterwards, and throws once the
     * running total passes 64 MiB; request turns that into a 599 result.
     */
    private static byte[] readBounded(InputStream stream) throws Exception {
        if (stream == null) return new byte[0];
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                if (read == 0) continue;
                total += read;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IllegalStateException("HTTP response exceeds host limit");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
