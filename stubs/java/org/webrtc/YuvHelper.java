// Stand-in for org.webrtc.YuvHelper (libyuv): ABGR memory order (R,G,B,A bytes) to I420, BT.601
// limited range, chroma averaged over 2x2 blocks.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * This stub converts in Java, so it also accepts heap buffers, while WebRTC's version passes
     * the buffers to native libyuv, which needs direct buffers.
     */
    public static void ABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                  int width, int height) {
        int base = src.position();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = base + y * srcStride + x * 4;
                int r = src.get(p) & 0xFF;
                int g = src.get(p + 1) & 0xFF;
                int b = src.get(p + 2) & 0xFF;
                dstY.put(y * dstStrideY + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }
        for (int cy = 0; cy < (height + 1) / 2; cy++) {
            for (int cx = 0; cx < (width + 1) / 2; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int x = cx * 2 + dx;
                        int y = cy * 2 + dy;
                        if (x >= width || y >= height) continue;
                        int p = base + y * srcStride + x * 4;
                        r += src.get(p) & 0xFF;
                        g += src.get(p + 1) & 0xFF;
                        b += src.get(p + 2) & 0xFF;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                dstU.put(cy * dstStrideU + cx, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dstV.put(cy * dstStrideV + cx, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }
}
