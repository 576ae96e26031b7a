/*
 * Inflates a zlib-wrapped Deflate stream with java.util.zip.Inflater in 8 KiB steps and enforces
 * the output limit as it goes. It rejects streams that stop early, need a preset dictionary, or
 * leave bytes after their end.
 */
package com.pelririo.nelkano.translation.formats.compression;

import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** RFC 1950/1951 Deflate with explicit dictionary failure. */
public final class ZlibDecoder implements ResourceDecoder {
    @Override public String id() { return "zlib-v1"; }
    @Override public boolean hasDefinitiveSignature() { return false; }
    /**
     * Following RFC 1950, the method nibble must be 8, the first byte at most 0x78 (a window of at
     * most 32 KiB), and the two header bytes read big-endian must form a multiple of 31.
     */
    @Override public boolean recognizes(byte[] data) { if(data.length<6||(data[0]&0xf)!=8||(data[0]&0xff)>120) return false; return (((data[0]&0xff)*256+(data[1]&0xff))%31)==0; }

    @Override public List<Part> decode(byte[] data,int limit,TaskMonitor monitor) throws IOException {
        if (!recognizes(data)) throw new IOException("Not zlib"); Inflater inflater=new Inflater(); ByteArrayOutputStream output=new ByteArrayOutputStream();
        try { inflater.setInput(data); byte[] buffer=new byte[8192];
            // The size check runs before each write, so output never exceeds limit. Zero output
            // without finishing means the inflater needs more input or a dictionary; without this
            // check the loop would spin forever.
            while(!inflater.finished()) { monitor.check(); int n=inflater.inflate(buffer); if(n>limit-output.size()) throw new IOException("Zlib expansion limit"); output.write(buffer,0,n); if(n==0&&!inflater.finished()) throw new IOException("Incomplete zlib stream or required dictionary"); }
            if(inflater.getRemaining()!=0) throw new IOException("Trailing zlib bytes");
            return Collections.singletonList(new Part("decoded",0,output.toByteArray()));
        } catch(DataFormatException error) { throw new IOException("Invalid zlib checksum/stream",error); }
        finally { inflater.end(); }
    }
}
