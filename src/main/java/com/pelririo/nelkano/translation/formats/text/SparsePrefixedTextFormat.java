/*
 * Reads a file whose start is a table of 32-bit pointers, the first being the table's own length,
 * and whose entries each hold a three-byte zero prefix followed by terminated text. Zero words
 * mark unused slots, and the table must contain at least one. Units are named by slot index, so
 * ids skip empty slots.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

public final class SparsePrefixedTextFormat implements TextFormat {
    public String id() { return "sparse-prefixed-nul-text-v1"; }
    public boolean hasDefinitiveSignature() { return false; }
    public boolean recognizes(String fileName, byte[] data) { try { int size=BinaryData.integer(data,0); return size>=12 && size<=400000 && size%4==0 && size<data.length; } catch(IOException error) { return false; } }
    public Document read(byte[] data) throws IOException {
        if (!recognizes("",data)) throw new IOException("Not sparse pool"); int end=BinaryData.integer(data,0); List<int[]> entries=new ArrayList<>(); boolean zero=false;
        // The first word equals end, so slot 0 always points just past the table; e.g. words 16,
        // 0, 40, 60 give end 16 and entries for slots 0, 2 and 3.
        for(int offset=0; offset<end; offset+=4){ int value=BinaryData.integer(data,offset); if(value==0) zero=true; else entries.add(new int[]{offset/4,value}); }
        if(!zero || entries.size()<3) throw new IOException("Not a sparse table"); List<TextUnit> units=new ArrayList<>();
        for(int index=0;index<entries.size();index++) {
            int start=entries.get(index)[1], next=index+1<entries.size()?entries.get(index+1)[1]:data.length;
            // Pointers must rise, each entry spanning at least 5 bytes: the 3-byte prefix and two
            // more.
            if(start<end || next-start<5 || next>data.length) throw new IOException("Sparse pool range");
            if(data[start]!=0 || data[start+1]!=0 || data[start+2]!=0) throw new IOException("Sparse pool reserved prefix");
            int text=start+3, nul=StructuredTextSupport.terminator(data,text,next,1);
            // Up to 4 bytes may follow the terminator position, and all must be zero.
            if(next-nul>4) throw new IOException("Sparse pool padding"); for(int i=nul;i<next;i++) if(data[i]!=0) throw new IOException("Sparse pool padding bytes");
            // When the encoding check throws, the text is labelled windows-1252-icons instead of
            // rejecting the entry.
            String encoding; try { encoding=StructuredTextSupport.encoding(data,text,nul-start-3); } catch (CharacterCodingException error) { encoding="windows-1252-icons"; }
            TextUnit unit=StructuredTextSupport.string(data,text,nul,encoding,"entry:"+entries.get(index)[0],"Sparse indexed text; three-byte prefix kept opaque; reinsertion unsupported","und");
            // One entry without any letter makes the whole file fail, so tables of non-text values
            // are not read as text.
            if(!unit.original.codePoints().anyMatch(Character::isLetter)) throw new IOException("Sparse nontext value");
            units.add(unit);
        }
        return StructuredTextSupport.document(data,units);
    }
}
