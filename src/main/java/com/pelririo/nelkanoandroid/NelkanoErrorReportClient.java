/*
 * Uploads an error report as one multipart/form-data POST and parses the JSON reply; sha256
 * hex-encodes a file's digest for callers. submit first validates the state file. It then streams
 * the JSON metadata, the save state and an optional PNG screenshot in that order, and closes with
 * the final boundary. A non-2xx reply becomes an IOException.
 */
package com.pelririo.nelkanoandroid;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class NelkanoErrorReportClient {
    /**
     * Checked before any connection is opened, so a larger state file is rejected without network
     * traffic.
     */
    static final long MAX_STATE_BYTES = 256L * 1024L * 1024L;
    /**
     * A screenshot above this size is left out rather than failing the report.
     */
    static final long MAX_SCREENSHOT_BYTES = 2L * 1024L * 1024L;

    private NelkanoErrorReportClient() {
    }

    /**
     * Chunked streaming in 64 KB blocks lets a state file of up to 256 MB be sent without
     * HttpURLConnection buffering the whole body. disconnect runs on every path, including when
     * parsing or the status check throws.
     */
    static JSONObject submit(final String baseUrl, final String token, final JSONObject metadata,
            final File stateFile, final File screenshotFile) throws Exception {
        if (stateFile == null || !stateFile.isFile() || stateFile.length() <= 0L) {
            throw new IOException("El slot seleccionado no existe");
        }
        if (stateFile.length() > MAX_STATE_BYTES) {
            throw new IOException("El slot supera el limite de 256 MB");
        }
        // A random UUID makes it unlikely that the boundary appears inside the uploaded bytes.
        final String boundary = "Nelkano-" + UUID.randomUUID();
        final HttpURLConnection connection = (HttpURLConnection) new URL(
                trimTrailingSlash(baseUrl) + "/api/nelkano/error-reports").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(120_000);
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(64 * 1024);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                writeText(output, boundary, "metadata", "application/json; charset=UTF-8",
                        metadata.toString());
                writeFile(output, boundary, "state", safeFilename(stateFile.getName()),
                        "application/octet-stream", stateFile);
                if (screenshotFile != null && screenshotFile.isFile()
                        && screenshotFile.length() > 0L
                        && screenshotFile.length() <= MAX_SCREENSHOT_BYTES) {
                    writeFile(output, boundary, "screenshot", "screenshot.png",
                            "image/png", screenshotFile);
                }
                output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            final int statusCode = connection.getResponseCode();
            // Error replies are read from the error stream. An empty body parses as an empty
            // object, and a non-JSON body makes the JSONObject constructor throw.
            final String body = readFully(statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            final JSONObject response = new JSONObject(body == null || body.isEmpty() ? "{}" : body);
            if (statusCode < 200 || statusCode >= 300) {
                // Uses the server's message field when present, otherwise a text such as "HTTP
                // 500".
                throw new IOException(response.optString("message", "HTTP " + statusCode));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Produces lowercase hex of the 32-byte digest, always 64 characters. Masking with 0xff prints
     * negative bytes as two digits, so -1 becomes "ff".
     */
    static String sha256(final File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        final StringBuilder hex = new StringBuilder(64);
        for (final byte value : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    private static void writeText(final OutputStream output, final String boundary,
            final String field, final String contentType, final String value)
            throws IOException {
        output.write((("--" + boundary + "\r\n")
                + "Content-Disposition: form-data; name=\"" + field + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the part header, copies the file in 64 KB blocks, then adds the CRLF that must come
     * before the next boundary line.
     */
    private static void writeFile(final OutputStream output, final String boundary,
            final String field, final String filename, final String contentType,
            final File file) throws IOException {
        output.write((("--" + boundary + "\r\n")
                + "Content-Disposition: form-data; name=\"" + field
                + "\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        final byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
        }
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces characters outside letters, digits, dot, underscore and hyphen with underscores and
     * keeps at most 120 characters, so "slot 1.ss" becomes "slot_1.ss". A null or empty name
     * becomes state.bin.
     */
    private static String safeFilename(final String value) {
        final String raw = value == null ? "state.bin" : value.replaceAll("[^a-zA-Z0-9._-]", "_");
        return raw.isEmpty() ? "state.bin" : raw.substring(0, Math.min(120, raw.length()));
    }

    /**
     * Trims whitespace and every trailing slash so the API path is joined with exactly one slash;
     * " base// " becomes "base".
     */
    private static String trimTrailingSlash(final String value) {
        String clean = value == null ? "" : value.trim();
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean;
    }

    /**
     * Returns "" for a null stream, which getErrorStream can yield; otherwise decodes UTF-8 and
     * closes the stream in all cases.
     */
    private static String readFully(final InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } finally {
            input.close();
        }
    }
}
