/*
 * Adapts Nintendo DS ROMs to the translation system contract. It hands detection to
 * NdsContainerReader and analysis to a TranslationAnalyzer built from an NDS reader, a fixed list
 * of text formats, a candidate scanner and a list of archive and compression decoders. Building is
 * delegated to NdsTranslationBuilder and guidance to SptTranslationQuality. The desktop flag
 * controls three things at once: whether executables are listed, the NARC decoder argument, and
 * which AnalysisLimits apply. writable limits patching to resource ids of the FAT-based form that
 * inventory produces.
 */
package com.pelririo.nelkano.translation.systems.nds;

import com.pelririo.nelkano.translation.PatchCapabilities;
import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.analysis.AnalysisLimits;
import com.pelririo.nelkano.translation.draft.TranslationQuality;
import com.pelririo.nelkano.translation.formats.archive.IndexedResourceArchiveDecoder;
import com.pelririo.nelkano.translation.formats.archive.NamedArrayArchiveDecoder;
import com.pelririo.nelkano.translation.formats.archive.NarcDecoder;
import com.pelririo.nelkano.translation.formats.archive.NtroArchiveDecoder;
import com.pelririo.nelkano.translation.formats.compression.BackwardLzDecoder;
import com.pelririo.nelkano.translation.formats.compression.HeaderedCompressionDecoder;
import com.pelririo.nelkano.translation.formats.compression.Lz10Decoder;
import com.pelririo.nelkano.translation.formats.compression.NitroCompressionDecoder;
import com.pelririo.nelkano.translation.formats.compression.ZlibDecoder;
import com.pelririo.nelkano.translation.formats.text.AbsoluteTextPoolFormat;
import com.pelririo.nelkano.translation.formats.text.BmgTextFormat;
import com.pelririo.nelkano.translation.formats.text.CompanionTextFormats;
import com.pelririo.nelkano.translation.formats.text.CountedStringTableFormat;
import com.pelririo.nelkano.translation.formats.text.CountedUtf16Format;
import com.pelririo.nelkano.translation.formats.text.FullWidthScriptFormat;
import com.pelririo.nelkano.translation.formats.text.GnalTextFormat;
import com.pelririo.nelkano.translation.formats.text.HashLengthTableFormat;
import com.pelririo.nelkano.translation.formats.text.IndexedLengthTextFormat;
import com.pelririo.nelkano.translation.formats.text.KeyValueLocalizationFormat;
import com.pelririo.nelkano.translation.formats.text.KeyedMessageFormat;
import com.pelririo.nelkano.translation.formats.text.LangTableFormat;
import com.pelririo.nelkano.translation.formats.text.LanguageBankFormat;
import com.pelririo.nelkano.translation.formats.text.LocTextFormat;
import com.pelririo.nelkano.translation.formats.text.LocalizedXmlTextFormat;
import com.pelririo.nelkano.translation.formats.text.MultilingualCandidateScanner;
import com.pelririo.nelkano.translation.formats.text.NtroTextFormat;
import com.pelririo.nelkano.translation.formats.text.NulTextFormat;
import com.pelririo.nelkano.translation.formats.text.OffsetLengthTextFormat;
import com.pelririo.nelkano.translation.formats.text.OffsetUtf16Format;
import com.pelririo.nelkano.translation.formats.text.PiffStringTableFormat;
import com.pelririo.nelkano.translation.formats.text.PlainTextFormat;
import com.pelririo.nelkano.translation.formats.text.RotatingMessageFormat;
import com.pelririo.nelkano.translation.formats.text.ShortOffsetTableFormat;
import com.pelririo.nelkano.translation.formats.text.SparsePrefixedTextFormat;
import com.pelririo.nelkano.translation.formats.text.SptTextFormat;
import com.pelririo.nelkano.translation.formats.text.StTextFormat;
import com.pelririo.nelkano.translation.formats.text.UiTextFormats;
import com.pelririo.nelkano.translation.formats.text.Utf16CommandDialogueFormat;
import com.pelririo.nelkano.translation.formats.text.VersionedStringBankFormat;
import com.pelririo.nelkano.translation.systems.TranslationSystem;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Nitro filesystem convention for Nintendo DS ROM images. */
public final class NdsTranslationSystem implements TranslationSystem{
    /**
     * Satisfies the registry's lowercase id pattern.
     */
    @Override public String id(){return "nds";}
    /**
     * A fresh reader is enough here because header recognition does not read the executables flag.
     */
    @Override public boolean recognizes(byte[]header){return new NdsContainerReader().recognizes(header);}
    @Override public TranslationAnalyzer analyzer(boolean desktop){
        // desktop doubles as the includeExecutables flag, so desktop analysis also sees "exe:arm9"
        // and "exe:arm7" resources while mobile analysis sees only FAT entries. The text formats
        // and the decoders are each passed as one fixed-order list. NarcDecoder receives 65,535 on
        // desktop and 8,192 on mobile. CompanionTextFormats::load is passed through as a method
        // reference.
        return new TranslationAnalyzer(Collections.singletonList(new NdsContainerReader(desktop)),
            Arrays.asList(new TextFormat[]{new RotatingMessageFormat(),new FullWidthScriptFormat(),new SptTextFormat(),new BmgTextFormat(),new LangTableFormat(),new LocTextFormat(),new GnalTextFormat(),new Utf16CommandDialogueFormat(),new UiTextFormats.StageLabels(),new UiTextFormats.Length16Pool(),new UiTextFormats.FixedCells(),new UiTextFormats.IndexedRecords(),new KeyValueLocalizationFormat(),new LocalizedXmlTextFormat(),new PlainTextFormat(),new CountedStringTableFormat(),new CountedUtf16Format(),new VersionedStringBankFormat(),new NtroTextFormat(),new PiffStringTableFormat(),new IndexedLengthTextFormat(),new KeyedMessageFormat(),new SparsePrefixedTextFormat(),new ShortOffsetTableFormat(),new LanguageBankFormat(),new HashLengthTableFormat(),new StTextFormat(),new OffsetUtf16Format(),new OffsetLengthTextFormat(),new AbsoluteTextPoolFormat(),new NulTextFormat()}),
            new MultilingualCandidateScanner(),Arrays.asList(new ResourceDecoder[]{new HeaderedCompressionDecoder(),new BackwardLzDecoder(),new NarcDecoder(desktop?65_535:8_192),new NamedArrayArchiveDecoder(),new NtroArchiveDecoder(),new IndexedResourceArchiveDecoder(),new ZlibDecoder(),new Lz10Decoder(),new NitroCompressionDecoder()}),
            desktop?AnalysisLimits.DESKTOP:AnalysisLimits.MOBILE,CompanionTextFormats::load);
    }
    @Override public boolean writable(String format,String resource){
        // For indexed formats, the resource must be a top-level FAT id followed by zero or more
        // "/kind:number" segments, where kind is one of the four listed archive or compression
        // ids. For example, "fat:12/nitro-narc-v1:3/nitro-lz10-v1:0" matches, while
        // "fat:12/zlib-v1:0" and "exe:arm9" do not.
        if(PatchCapabilities.indexed(format))return resource.matches("fat:[0-9]+(?:/(?:nitro-narc-v1|nitro-lz10-v1|key-offset-length-archive-v1|ntro-resource-archive-v1):[0-9]+)*");
        // Any other format is writable only on a top-level FAT entry with no nesting, and only for
        // the single script id or one of the four UI table ids. For example, "fat:5" with
        // "length16-sjis-ui-v1" is accepted, while "fat:5/nitro-narc-v1:0" is refused.
        return resource.matches("fat:[0-9]+")&&(format.equals("nul-cr-script-sjis-v2")||Arrays.asList("stgd-ui-labels-v1","length16-sjis-ui-v1","fixed-nul-sjis-ui-v1","indexed-record-sjis-ui-v1").contains(format));
    }
    /**
     * A new builder is created for every build call, so no state carries over between builds.
     */
    @Override public TranslationBuildService.Result build(File rom,String format,List<TranslationBuildService.Text>texts,File destination,TaskMonitor monitor)throws IOException{return new NdsTranslationBuilder().build(rom,format,texts,destination,monitor);}
    /**
     * Every format id is passed unchanged to the same loader, whatever text format it names.
     */
    @Override public TranslationQuality quality(File rom,String format,TaskMonitor monitor)throws IOException{return SptTranslationQuality.load(rom,format,monitor);
    }
}
