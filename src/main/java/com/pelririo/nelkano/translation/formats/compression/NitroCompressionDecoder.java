/*
 * Expands LZ11 (type 0x11), run-length (0x30) and Huffman (0x24 for 4-bit symbols, 0x28 for 8-bit)
 * data that share a 4-byte header: the type byte plus a 24-bit little-endian size. A zero 24-bit
 * size means a 32-bit size follows, so the body starts at offset 8 instead of 4. Each branch fills
 * a buffer of exactly the declared size, then the bytes left after read go to BinaryData.padding.
 */
package com.pelririo.nelkano.translation.formats.compression;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Nitro LZ11, RLE, and Huffman. */
public final class NitroCompressionDecoder implements ResourceDecoder {
    @Override public String id() { return "nitro-compression-v1"; }
    @Override public boolean hasDefinitiveSignature() { return false; }
    @Override public boolean recognizes(byte[] data) { return data.length >= 4 && ((data[0]&0xff)==0x11||(data[0]&0xff)==0x30||(data[0]&0xff)==0x24||(data[0]&0xff)==0x28); }

    @Override public List<Part> decode(byte[] data,int limit,TaskMonitor monitor) throws IOException {
        if (!recognizes(data)) throw new IOException("Unknown Nitro compression");
        int size24 = (data[1]&0xff)|((data[2]&0xff)<<8)|((data[3]&0xff)<<16), read=4, expanded = size24!=0?size24:BinaryData.integer(data,read); if (size24==0) read+=4;
        if (expanded <= 0 || expanded > limit) throw new IOException("Nitro expansion limit");
        byte[] result = new byte[expanded]; int codec=data[0]&0xff, write=0;
        if (codec == 0x11) while (write < expanded) {
            monitor.check(); BinaryData.range(data,read,1); int flags=data[read++]&0xff;
            // Each token needs at least its first byte to be present, and a clear flag bit copies
            // that byte as a literal.
            for (int mask=0x80; mask!=0 && write<expanded; mask>>=1) { BinaryData.range(data,read,1); if ((flags&mask)==0) result[write++]=data[read++]; else {
                int b1=data[read++]&0xff, count=b1>>>4, distance;
                // The high nibble of the first byte chooses the match form. A nibble of 2 to 15
                // gives a 2-byte token copying 3 to 16 bytes, 0 gives a 3-byte token copying 17 to
                // 272 bytes, and 1 gives a 4-byte token copying 273 to 65808 bytes. In every form
                // the distance is 12 bits plus one.
                if (count > 1) { BinaryData.range(data,read,1); distance=(data[read++]&0xff)|((b1&0xf)<<8); count++; distance++; }
                else if (count == 0) { BinaryData.range(data,read,2); int b3=data[read++]&0xff, b4=data[read++]&0xff; distance=(b3&0xf)<<8|(b4); count=(b1&0xf)<<4|(b3>>>4); count+=0x11; distance++; }
                else { BinaryData.range(data,read,3); int b3=data[read++]&0xff, b4=data[read++]&0xff, b5=data[read++]&0xff; count=(b3<<4)|((b1&0xf)<<12)|(b4>>>4); distance=(b4&0xf)<<8|(b5); count+=0x111; distance++; }
                if (distance > write || count > expanded - write) throw new IOException("Invalid LZ11 match");
                for (int i=0; i<count; i++, write++) result[write]=result[write-distance];
            }}
        } else if (codec == 0x30) while (write < expanded) {
            monitor.check();
            // A set high bit means a run of (control & 0x7f) + 3 copies of one byte, so 3 to 130
            // bytes. A clear bit means (control & 0x7f) + 1 literal bytes, so 1 to 128.
            BinaryData.range(data,read,1); int control=data[read++]&0xff, count=(control&0x7f)+(((control&0x80)!=0)?3:1);
            if (count > expanded - write) throw new IOException("RLE run exceeds output");
            if ((control&0x80)!=0) { BinaryData.range(data,read,1); byte value=data[read++]; Arrays.fill(result,write,write+count,value); }
            else { BinaryData.range(data,read,count); System.arraycopy(data,read,result,write,count); read+=count; }
            write+=count;
        } else {
            // Tree size byte, node table, then 32-bit words of path bits.
            int table=read; BinaryData.range(data,table,1); int bits=data[read++]&0xff, root=read, treeEnd=table+(bits+1)*2;
            // treeEnd is the size byte's offset plus (bits + 1) * 2. The bit stream starts at
            // treeEnd, and the nodes start at root, one past the size byte.
            BinaryData.range(data,table,treeEnd-table); int bit=0; int bitCount=0, current=root, pending=-1, visit=0, next=treeEnd;
            while (write < expanded) {
                if ((visit++ & 0xfff)==0) monitor.check();
                if (current < root || current >= treeEnd) throw new IOException("Huffman node outside tree");
                // Path bits come from 32-bit words read with BinaryData.u32 and are used from the
                // most significant bit down.
                if (bitCount == 0) { bit=(int)BinaryData.u32(data,next); next+=4; bitCount=32; }
                // A node's low six bits give the offset of its child pair from the node's
                // even-aligned address. Example: current 5, node 0x00 and bit 1 give child 4 + 2 +
                // 1 = 7.
                bitCount--; int take=(bit>>>bitCount)&1, node=data[current]&0xff, child=((current&~1)+((node&0x3f)+1)*2+take);
                // Children must lie after their parent and inside the tree, so a walk from the
                // root cannot loop.
                if (child <= current || child >= treeEnd || child <= table) throw new IOException("Invalid Huffman edge");
                // Bit 7 of the node marks child 0 as a leaf, and bit 6 marks child 1.
                int mask=take==0 ? 0x80 : 0x40; boolean leaf=(node&mask)!=0;
                if (leaf) {
                    int symbol=data[child]&0xff;
                    if ((data[0]&0xff)==0x28) result[write++]=(byte)symbol;
                    else if (symbol>15) throw new IOException("Invalid Huffman nibble");
                    else if (pending<0) pending=symbol; else { result[write++]=(byte)(pending|(symbol<<4)); pending=-1; }
                    current=root;
                } else current=child;
            }
            // read moves past every word fetched, including a last word whose bits were only
            // partly used.
            read=next;
        }
        BinaryData.padding(data,read,3);
        return Collections.singletonList(new Part("decoded",0,result));
    }
}
