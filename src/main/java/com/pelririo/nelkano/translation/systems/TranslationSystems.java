/*
 * Keeps an ordered, read-only list of translation systems and picks the one system whose detection
 * accepts a ROM. Selection works either from a file, reading up to its first 4096 bytes, or from a
 * header array the caller already holds. Both select methods query every registered system and
 * throw IOException when none or more than one matches, so registration order never breaks a tie.
 * writable returns true as soon as any system accepts the format and resource pair.
 */
package com.pelririo.nelkano.translation.systems;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.systems.nds.NdsTranslationSystem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Selects the container convention from header evidence. */
public final class TranslationSystems {
    /**
     * Unmodifiable view in supplied order; available hands out this same instance.
     */
    private final List<TranslationSystem>systems;
    /** Creates a registry from caller-owned adapters. */
    public TranslationSystems(Collection<? extends TranslationSystem>suppliedSystems){
        // identifiers records ids already accepted, so a repeated id makes add return false and
        // rejects the collection.
        List<TranslationSystem>ordered=new ArrayList<>();Set<String>identifiers=new HashSet<>();
        // Each id must be a lowercase letter followed by lowercase letters, digits or hyphens:
        // "nds" passes, while "NDS" or "2ds" throw. A null entry throws before id() is called, and
        // any bad entry rejects the whole collection.
        for(TranslationSystem system:suppliedSystems)
            if(system==null||!system.id().matches("[a-z][a-z0-9-]*")||!identifiers.add(system.id()))
                throw new IllegalArgumentException("Invalid or duplicate translation system");
            else ordered.add(system);
        systems=Collections.unmodifiableList(ordered);
    }
    /** Registers the built-in conventions. */
    public static TranslationSystems standard(){
        return new TranslationSystems(Collections.singletonList(new NdsTranslationSystem()));
    }
    /** Lists adapters in registration order. */
    public List<TranslationSystem>available(){return systems;}
    /** Reads the first 4 KiB and returns the unambiguous matching system. */
    public TranslationSystem select(File file,TaskMonitor monitor)throws IOException{
        // A file shorter than 4096 bytes gets a header of exactly its length, so readFully fills
        // the array without hitting end of file. For example, a 300-byte file gives a 300-byte
        // header. The int cast cannot overflow because min caps the value at 4096.
        monitor.check();byte[]header=new byte[(int)Math.min(4096L,file.length())];
        try(RandomAccessFile input=new RandomAccessFile(file,"r")){input.readFully(header);}
        // The loop keeps going after a match so that a second match can be reported as ambiguity
        // instead of silently keeping the first one.
        TranslationSystem selected=null;for(TranslationSystem candidate:systems)if(candidate.recognizes(file,header,monitor)){if(selected!=null)throw new IOException("Ambiguous translation system");selected=candidate;}
        if(selected==null)throw new IOException("Container format not supported or invalid header");
        return selected;
    }
    /** Selects the unambiguous matching system from {@code header} alone. */
    public TranslationSystem select(byte[]header)throws IOException{
        // Same rule as the file overload, but it uses only the header check and takes no monitor.
        TranslationSystem selected=null;for(TranslationSystem candidate:systems)if(candidate.recognizes(header)){if(selected!=null)throw new IOException("Ambiguous translation system");selected=candidate;}
        if(selected==null)throw new IOException("Container format not supported or invalid header");
        return selected;
    }
    /** Whether any registered system supports an authoring workflow for {@code resourceId}. */
    public boolean writable(String formatId,String resourceId){
        for(TranslationSystem system:systems)if(system.writable(formatId,resourceId))return true;
        return false;
    }
}
