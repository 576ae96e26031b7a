/*
 * Validates an NDS ROM header and lists the ROM's contents as resources: one per FAT entry, named
 * from the file name table, plus the two executable payloads when enabled. inventory reads the
 * 0x200-byte header and rechecks it. It then reads the FNT and FAT under size limits and
 * bounds-checks every offset and size against the file length before creating resources. Detection
 * and inventory share the little-endian readers and the CRC helper.
 */
package com.pelririo.nelkano.translation.systems.nds;

import com.pelririo.nelkano.translation.ContainerReader;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.formats.archive.NitroFileNames;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads top-level NDS resources and named assets inside recognized Nitro filesystems.
 */
public final class NdsContainerReader implements ContainerReader {
    /**
     * When true, inventory also appends arm9 and arm7 resources taken from header pointers.
     */
    private final boolean executables;
    /** Creates a reader without exposing executable payloads. */
    public NdsContainerReader(){this(false);}
    /** Creates a reader, optionally including executable payloads. */
    public NdsContainerReader(boolean includeExecutables){executables=includeExecutables;}

    @Override public String id(){return "nds-nitrofs-v1";}

    /** Verifies both header CRC16 checks and FAT size alignment. */
    @Override public boolean recognizes(byte[]header){if(header.length<0x200)return false;
        // The first CRC16 covers 0x9c bytes from 0xc0 and is compared with the value stored at
        // 0x15c. The second covers bytes 0 through 0x15d and is compared with the value at 0x15e.
        // The FAT size must be a multiple of 8 because each entry is two 32-bit words. Headers
        // shorter than 0x200 bytes are rejected first so these reads stay in bounds.
        return crc(header,0xc0,0x9c)==u16(header,0x15c)
            && crc(header,0,0x15e)==u16(header,0x15e) && u32(header,0x4c)%8==0;}

    @Override public List<Resource>inventory(File file,TaskMonitor monitor)throws IOException{
        try(RandomAccessFile source=new RandomAccessFile(file,"r")){
            byte[]header=new byte[0x200];source.readFully(header);
            if(!recognizes(header))throw new IOException("Invalid NDS header/checksum");
            long fntOffset=u32(header,0x40),fntSize=u32(header,0x44);
            long fatOffset=u32(header,0x48),fatSize=u32(header,0x4c);
            // Both tables must lie wholly inside the file before any seek or allocation uses them.
            range(fntOffset,fntSize,source.length());range(fatOffset,fatSize,source.length());
            // The FNT must be 8 bytes to 4 MiB and the FAT at most 512 KiB (65,536 entries), which
            // bounds the int casts and allocations below.
            if(fntSize<8||fntSize>4_194_304L||fatSize>524_288L)throw new IOException("NDS table limit");
            byte[]fnt=new byte[(int)fntSize];source.seek(fntOffset);source.readFully(fnt);
            byte[]fat=new byte[(int)fatSize];source.seek(fatOffset);source.readFully(fat);
            // names is indexed by FAT index, and a null slot means the entry has no name.
            String[]names=NitroFileNames.names(fnt,fat.length/8,monitor);
            List<Resource>result=new ArrayList<>();
            for(int i=0,count=fat.length/8;i<count;i++){monitor.check();int slot=i*8;
                // A FAT entry stores start and end offsets, so size is end minus start; start
                // 0x1000 and end 0x1800 give size 0x800. An end below the start gives a negative
                // size, which range rejects.
                long offset=u32(fat,slot),size=u32(fat,slot+4)-offset;range(offset,size,source.length());
                // An unnamed entry still gets a unique path through its index, for example
                // "@unnamed/7".
                result.add(new Resource("fat:"+i,names[i]==null?"@unnamed/"+i:names[i],offset,size));}
            // Header 0x20/0x2c give arm9 offset and size, and 0x30/0x3c give arm7. Each pair is
            // range-checked even when size is zero, but only non-empty payloads are listed.
            if(executables)for(int pointer:new int[]{0x20,0x30}){long offset=u32(header,pointer),size=u32(header,pointer+12);range(offset,size,source.length());
                if(size>0){String name=pointer==0x20?"arm9":"arm7";result.add(new Resource("exe:"+name,"@executables/"+name+".bin",offset,size));}}
            return result;
        }
    }
    /**
     * Comparing size with length minus offset avoids computing offset plus size.
     */
    private static void range(long offset,long size,long length)throws IOException{if(offset<0||size<0||offset>length||size>length-offset)throw new IOException("NDS range outside file");}
    private static int u16(byte[]data,int offset){return(data[offset]&255)|((data[offset+1]&255)<<8);}
    private static long u32(byte[]data,int offset){return Integer.toUnsignedLong(u16(data,offset)|(u16(data,offset+2)<<16));}
    /**
     * Reflected CRC-16 with polynomial 0xa001, starting from 0xffff, processing each byte's bits
     * least significant first.
     */
    private static int crc(byte[]data,int offset,int length){int crc=0xffff;for(int i=offset;i<offset+length;i++){crc^=(data[i]&255);for(int bit=0;bit<8;bit++)crc=(crc>>>1)^((crc&1)!=0?0xa001:0);}return crc;}
}
