/*
 * Unwraps data that begins with the LZ77 tag. If byte 4 is not 0xF7, everything from offset 4 is
 * one wrapped stream. If it is 0xF7, the data is a series of chunks, each producing up to 4096
 * output bytes, joined in order. stream decodes each piece by its first byte: 0 means stored
 * bytes, 0x10 goes to Lz10Decoder, and anything else goes to NitroCompressionDecoder, which must
 * recognize it.
 */
package com.pelririo.nelkano.translation.formats.compression;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** LZ77 outer framing, including F7 multi-stream wrappers. */
public final class HeaderedCompressionDecoder implements ResourceDecoder {
    @Override public String id() { return "headered-lz77-v1"; }
    @Override public boolean recognizes(byte[] data) { return BinaryData.magic(data,0,"LZ77"); }

    private static byte[] stream(byte[] data,int limit,TaskMonitor monitor,boolean framedChunk) throws IOException {
        boolean stored = data.length >= 4 && (data[0]&0xff) == 0;
        if (stored) {
            int expanded = (data[1]&0xff)|((data[2]&0xff)<<8)|((data[3]&0xff)<<16);
            // A stored piece passes in two cases: it is a framed chunk whose header says 0x1000
            // while its payload exactly fills a limit of at most 4096, or its 24-bit size is 1 to
            // limit and equals the payload length.
            if ((!framedChunk || expanded != 0x1000 || data.length - 4 != limit || limit > 0x1000) && (expanded <= 0 || expanded > limit || expanded != data.length - 4)) throw new IOException("Invalid stored wrapper chunk");
            return Arrays.copyOfRange(data,4,data.length);
        }
        ResourceDecoder inner = data.length > 0 && (data[0]&0xff) == 0x10 ? new Lz10Decoder() : new NitroCompressionDecoder();
        if (!inner.recognizes(data)) throw new IOException("Unsupported wrapped codec");
        return inner.decode(data,limit,monitor).get(0).bytes;
    }

    @Override public List<Part> decode(byte[] data,int limit,TaskMonitor monitor) throws IOException {
        if (!recognizes(data)) throw new IOException("Not LZ77 wrapper"); BinaryData.range(data,4,4);
        byte[] output;
        if ((data[4]&0xff) != 0xf7) output = stream(Arrays.copyOfRange(data,4,data.length),limit,monitor,false);
        else {
            int expanded = (data[5]&0xff) | ((data[6]&0xff)<<8) | ((data[7]&0xff)<<16);
            if (expanded <= 0 || expanded > limit) throw new IOException("F7 output limit");
            // Example: expanded 10000 gives 3 chunks and a 14-byte prefix, made of the 8-byte
            // header plus three 16-bit entries.
            int chunks = (expanded + 0xfff) / 0x1000, prefix = 8 + chunks * 2;
            // The entries are cumulative end offsets counted from the prefix, so the last one must
            // equal the payload length.
            BinaryData.range(data,8,chunks * 2L); if (BinaryData.u16(data,8+(chunks-1)*2) != data.length - prefix) throw new IOException("F7 cumulative compressed size mismatch");
            ByteArrayOutputStream joined = new ByteArrayOutputStream(expanded); int previous = 0;
            // Offsets must rise strictly. With expanded 10000, the chunks must yield exactly 4096,
            // 4096 and 1808 bytes.
            for (int index = 0; index < chunks; index++) { monitor.check(); int end = BinaryData.u16(data, 8 + index * 2); if (end <= previous || end > data.length - prefix) throw new IOException("F7 chunk range"); byte[] part = stream(Arrays.copyOfRange(data,previous + prefix,end + prefix),Math.min(0x1000,expanded - joined.size()),monitor,true); if (part.length != Math.min(0x1000,expanded - joined.size())) throw new IOException("F7 chunk expanded size mismatch"); joined.write(part,0,part.length); previous = end; }
            output = joined.toByteArray();
        }
        return Collections.singletonList(new Part("decoded",0,output));
    }
}
