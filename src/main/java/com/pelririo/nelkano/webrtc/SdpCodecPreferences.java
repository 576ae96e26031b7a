/*
 * Rewrites SDP as plain text line by line, for codec ordering on the video m-line and for bitrate
 * hints in fmtp lines. Both public methods first find payload types by matching a=rtpmap encoding
 * names case-insensitively, then edit only lines that name those types, return the input unchanged
 * when nothing matches, and rejoin lines with CRLF, keeping a trailing line break if the input had
 * one.
 */
package com.pelririo.nelkano.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Small SDP rewrites applied as text before the offer/answer exchange.
 */
public final class SdpCodecPreferences {
    private SdpCodecPreferences() {
    }

    /**
     * Moves codecs with the requested names to the front of the last video
     * m-line. When nothing matches, the SDP is returned unchanged.
     */
    public static String preferVideoCodec(String sdp, String... codecNames) {
        if (sdp == null || sdp.isEmpty() || codecNames == null || codecNames.length == 0) {
            return sdp;
        }

        boolean endsWithLineBreak = sdp.endsWith("\r\n") || sdp.endsWith("\n");
        // Accepts LF or CRLF input; split drops trailing empty strings, which is why the final
        // break is tracked separately.
        String[] lines = sdp.split("\\r?\\n");
        int videoMediaLineIndex = -1;
        List<String> rtpmapLines = new ArrayList<>();
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            if (line.startsWith("m=video ")) {
                videoMediaLineIndex = index;
            }
            // rtpmap lines are gathered from every media section, not only the video one.
            if (line.startsWith("a=rtpmap:")) {
                rtpmapLines.add(line);
            }
        }

        List<String> preferredPayloadTypes = new ArrayList<>();
        for (String codecName : codecNames) {
            if (codecName == null) continue;
            for (String rtpmapLine : rtpmapLines) {
                int payloadEnd = rtpmapLine.indexOf(' ');
                if (payloadEnd < 0) continue;
                String codec = rtpmapLine.substring(payloadEnd + 1)
                        .toLowerCase(Locale.US);
                // Matching the name plus a slash keeps VP8 from matching VP80 and ignores the
                // clock rate; payload types are collected in codecNames order.
                if (codec.startsWith(codecName.toLowerCase(Locale.US) + "/")) {
                    preferredPayloadTypes.add(
                            rtpmapLine.substring("a=rtpmap:".length(), payloadEnd)
                    );
                }
            }
        }
        if (videoMediaLineIndex < 0 || preferredPayloadTypes.isEmpty()) {
            return sdp;
        }

        String[] parts = lines[videoMediaLineIndex].split(" ");
        // Fewer than four fields means the m-line lists no payload types.
        if (parts.length < 4) return sdp;
        List<String> reordered = new ArrayList<>();
        // m=video, port and protocol stay in place; payload types start at index 3.
        reordered.add(parts[0]);
        reordered.add(parts[1]);
        reordered.add(parts[2]);
        for (String payloadType : preferredPayloadTypes) {
            // Adds each preferred type once, and only if the m-line lists it, so rtpmap matches
            // from other sections are left out.
            if (!reordered.subList(3, reordered.size()).contains(payloadType)
                    && Arrays.asList(parts).subList(3, parts.length).contains(payloadType)) {
                reordered.add(payloadType);
            }
        }
        // The other types keep their order: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with H264 on 98
        // becomes "... 98 96 97".
        for (int index = 3; index < parts.length; index++) {
            if (!preferredPayloadTypes.contains(parts[index])) {
                reordered.add(parts[index]);
            }
        }
        lines[videoMediaLineIndex] = String.join(" ", reordered);

        // Output always uses CRLF, even when the input used bare LF.
        String rewritten = String.join("\r\n", lines);
        return endsWithLineBreak ? rewritten + "\r\n" : rewritten;
    }

    /**
     * Adds Google WebRTC's bitrate hints to a codec's fmtp line, or adds an
     * fmtp line when the codec has none. Existing hints are replaced so
     * repeated calls are deterministic.
     */
    public static String withVideoBitrateHints(String sdp,
                                               String codecName,
                                               int minBps,
                                               int startBps,
                                               int maxBps) {
        if (sdp == null || sdp.isEmpty() || codecName == null || codecName.isEmpty()) {
            return sdp;
        }
        boolean endsWithLineBreak = sdp.endsWith("\r\n") || sdp.endsWith("\n");
        String[] lines = sdp.split("\\r?\\n");
        List<String> updated = new ArrayList<>();

        List<String> payloadTypes = new ArrayList<>();
        for (String line : lines) {
            if (!line.startsWith("a=rtpmap:")) continue;
            int payloadEnd = line.indexOf(' ');
            if (payloadEnd >= 0 && line.substring(payloadEnd + 1)
                    .toLowerCase(Locale.US)
                    .startsWith(codecName.toLowerCase(Locale.US) + "/")) {
                payloadTypes.add(line.substring("a=rtpmap:".length(), payloadEnd));
            }
        }
        if (payloadTypes.isEmpty()) return sdp;

        // Each value is raised to at least 1, so 0 becomes 1.
        String hints = "x-google-min-bitrate=" + Math.max(1, minBps)
                + ";x-google-start-bitrate=" + Math.max(1, startBps)
                + ";x-google-max-bitrate=" + Math.max(1, maxBps);
        List<String> updatedPayloads = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("a=fmtp:")) {
                // An fmtp line with no space gets an empty payload type, which matches nothing.
                int parametersStart = line.indexOf(' ');
                String payloadType = parametersStart < 0
                        ? ""
                        : line.substring("a=fmtp:".length(), parametersStart);
                if (payloadTypes.contains(payloadType)) {
                    // Stripping old hints first keeps repeated calls from stacking duplicates.
                    String withoutExisting = removeBitrateHints(line);
                    // No separator after a trailing space or semicolon; "a=fmtp:96 apt=97" becomes
                    // "a=fmtp:96 apt=97;x-google-min-bitrate=...".
                    String separator = withoutExisting.endsWith(" ")
                            ? ""
                            : (withoutExisting.endsWith(";") ? "" : ";");
                    line = withoutExisting + separator + hints;
                    updatedPayloads.add(payloadType);
                }
            }
            updated.add(line);
            if (line.startsWith("a=rtpmap:")) {
                int payloadEnd = line.indexOf(' ');
                if (payloadEnd >= 0) {
                    String payloadType = line.substring("a=rtpmap:".length(), payloadEnd);
                    // A new fmtp line goes right after the rtpmap only when the original SDP has
                    // no fmtp for that type anywhere, and updatedPayloads stops a second
                    // insertion.
                    if (payloadTypes.contains(payloadType)
                            && !updatedPayloads.contains(payloadType)
                            && !hasFmtp(lines, payloadType)) {
                        updated.add("a=fmtp:" + payloadType + " " + hints);
                        updatedPayloads.add(payloadType);
                    }
                }
            }
        }
        String rewritten = String.join("\r\n", updated);
        return endsWithLineBreak ? rewritten + "\r\n" : rewritten;
    }

    private static boolean hasFmtp(String[] lines, String payloadType) {
        // The trailing space keeps payload type 9 from matching an fmtp line for 96.
        String prefix = "a=fmtp:" + payloadType + " ";
        for (String line : lines) {
            if (line.startsWith(prefix)) return true;
        }
        return false;
    }

    private static String removeBitrateHints(String fmtpLine) {
        // Also removes a leading semicolon so the remaining parameters stay joined.
        return fmtpLine.replaceAll(";?x-google-(?:min|start|max)-bitrate=\\d+", "");
    }
}
