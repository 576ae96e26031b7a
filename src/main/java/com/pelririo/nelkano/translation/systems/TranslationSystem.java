package com.pelririo.nelkano.translation.systems;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.draft.TranslationQuality;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Dispatches inspection and patching to the container convention for a ROM. */
public interface TranslationSystem {
    /** Stable internal selector, for example {@code nds}. */
    String id();
    /** Inexpensive detection from the leading header bytes. */
    boolean recognizes(byte[] header);
    /** Detection hook that may also inspect the file; defaults to header detection. */
    default boolean recognizes(File file,byte[]header,TaskMonitor monitor) throws IOException{monitor.check();return recognizes(header);}
    /** Creates an analyzer configured for desktop or mobile work. */
    TranslationAnalyzer analyzer(boolean desktop);
    /** Whether one detected text format is accepted for resource {@code resourceId}. */
    boolean writable(String formatId,String resourceId);
    /** Builds a replacement ROM. */
    TranslationBuildService.Result build(File rom,String formatId,
            List<TranslationBuildService.Text>texts,File destination,TaskMonitor monitor)
            throws IOException;
    /** Loads format-specific translation guidance. */
    TranslationQuality quality(File rom,String formatId,TaskMonitor monitor)throws IOException;
}
