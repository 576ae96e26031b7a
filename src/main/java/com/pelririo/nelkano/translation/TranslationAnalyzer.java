package com.pelririo.nelkano.translation;

import com.pelririo.nelkano.translation.analysis.AnalysisLimits;
import com.pelririo.nelkano.translation.analysis.AnalysisReport;
import com.pelririo.nelkano.translation.formats.text.CompanionTextFormats;
import com.pelririo.nelkano.translation.project.ProjectFiles;
import com.pelririo.nelkano.translation.systems.TranslationSystems;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Inspects every resource of a container: text formats first (the directory's companion format
 * ahead of the fixed list), then decoders whose members are inspected in turn, then a candidate
 * scan. Nothing is changed and no translation is invented.
 */
public final class TranslationAnalyzer {
    /** Loads the per-directory formats that other resources of the same container describe. */
    @FunctionalInterface
    public interface Companions {
        Map<String, TextFormat> load(File archive, List<ContainerReader.Resource> resources,
                                     TaskMonitor monitor) throws IOException;
    }

    /** Nesting below this depth cannot be rebuilt by the patcher, so it is not expanded. */
    private static final int MAX_DEPTH = 6;

    private final List<ContainerReader> readers;
    private final List<TextFormat> formats;
    private final CandidateScanner scanner;
    private final List<ResourceDecoder> decoders;
    private final AnalysisLimits limits;
    private final Companions companions;
    /** Set only for standard() and desktopDiscovery(), which choose the system per file. */
    private final Boolean dispatchDesktop;

    public TranslationAnalyzer(List<ContainerReader> readers, List<TextFormat> formats,
                               CandidateScanner scanner, List<ResourceDecoder> decoders,
                               AnalysisLimits limits, Companions companions) {
        this.readers = Collections.unmodifiableList(new ArrayList<>(readers));
        this.formats = Collections.unmodifiableList(new ArrayList<>(formats));
        this.scanner = scanner;
        this.decoders = Collections.unmodifiableList(new ArrayList<>(decoders));
        this.limits = limits;
        this.companions = companions;
        this.dispatchDesktop = null;
    }

    private TranslationAnalyzer(boolean desktop) {
        readers = Collections.emptyList(); formats = Collections.emptyList(); scanner = null;
        decoders = Collections.emptyList(); limits = null; companions = null;
        dispatchDesktop = desktop;
    }

    /** Mobile analysis through whichever registered system recognizes the file. */
    public static TranslationAnalyzer standard() { return new TranslationAnalyzer(false); }

    /** Desktop limits, executables included, through whichever system recognizes the file. */
    public static TranslationAnalyzer desktopDiscovery() { return new TranslationAnalyzer(true); }

    public AnalysisReport analyze(File file, TaskMonitor monitor) throws IOException {
        monitor.check();
        if (dispatchDesktop != null) {
            return TranslationSystems.standard().select(file, monitor).analyzer(dispatchDesktop)
                    .analyze(file, monitor);
        }
        String sha256 = ProjectFiles.sha256(file, monitor);
        byte[] header = new byte[(int) Math.min(4096L, file.length())];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) { input.readFully(header); }
        ContainerReader reader = null;
        for (ContainerReader candidate : readers) {
            if (candidate.recognizes(file, header, monitor)) { reader = candidate; break; }
        }
        if (reader == null) throw new IOException("Container format not supported or invalid header");
        List<ContainerReader.Resource> resources = reader.inventory(file, monitor);
        Map<String, TextFormat> companion;
        try {
            companion = companions.load(file, resources, monitor);
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException unavailable) {
            // A loader that cannot run gives no companion formats; the fixed list still applies.
            companion = Collections.emptyMap();
        }
        Walk walk = new Walk(companion, monitor);
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            for (int i = 0; i < resources.size(); i++) {
                monitor.progress("analyze", i, resources.size());
                monitor.check();
                ContainerReader.Resource resource = resources.get(i);
                if (resource.length > limits.resourceBytes) {
                    walk.add(resource, AnalysisReport.Status.TOO_LARGE, "", "Resource exceeds analysis budget");
                    continue;
                }
                byte[] bytes = new byte[(int) resource.length];
                input.seek(resource.offset); input.readFully(bytes);
                walk.inspect(resource, bytes, 0);
            }
        }
        monitor.progress("analyze", resources.size(), resources.size());
        return new AnalysisReport(reader.id(), sha256, file.length(), walk.items);
    }

    /** Budgets and items of one analysis run. */
    private final class Walk {
        final Map<String, TextFormat> companion; final TaskMonitor monitor;
        final List<AnalysisReport.Item> items = new ArrayList<>();
        long expanded; int descendants, units;

        Walk(Map<String, TextFormat> companion, TaskMonitor monitor) {
            this.companion = companion; this.monitor = monitor;
        }

        void add(ContainerReader.Resource resource, AnalysisReport.Status status, String format, String reason) {
            items.add(new AnalysisReport.Item(resource, status, format, reason, false, Collections.emptyList()));
        }

        /** Adds the item unless the text budget is spent, in which case the resource is TOO_LARGE. */
        void add(ContainerReader.Resource resource, AnalysisReport.Status status, String format,
                 String reason, boolean roundTrip, List<TextUnit> found) {
            if (found.size() > limits.textUnits - units) {
                add(resource, AnalysisReport.Status.TOO_LARGE, format, "Text unit budget exhausted");
                return;
            }
            units += found.size();
            items.add(new AnalysisReport.Item(resource, status, format, reason, roundTrip, found));
        }

        void inspect(ContainerReader.Resource resource, byte[] bytes, int depth) throws IOException {
            monitor.check();
            List<TextFormat> ordered = new ArrayList<>(formats);
            TextFormat local = companion.get(CompanionTextFormats.directory(resource.path));
            if (local != null) ordered.add(0, local);
            for (TextFormat format : ordered) {
                if (!format.recognizes(resource.path, bytes)) continue;
                TextFormat.Document document;
                try {
                    document = format.read(bytes);
                } catch (InterruptedIOException cancelled) {
                    throw cancelled;
                } catch (IOException rejected) {
                    // A weak match that does not parse leaves the resource to the next format.
                    if (!format.hasDefinitiveSignature()) continue;
                    add(resource, AnalysisReport.Status.MALFORMED, format.id(), String.valueOf(rejected.getMessage()));
                    return;
                }
                boolean roundTrip;
                try {
                    roundTrip = Arrays.equals(document.reconstruct(), bytes);
                } catch (InterruptedIOException cancelled) {
                    throw cancelled;
                } catch (IOException failed) {
                    roundTrip = false;
                }
                add(resource, AnalysisReport.Status.STRUCTURED_TEXT, format.id(),
                        roundTrip ? document.notes() : "Reconstruction differs from the source bytes",
                        roundTrip, document.units());
                return;
            }
            for (ResourceDecoder decoder : decoders) {
                if (!decoder.recognizes(bytes)) continue;
                long room = limits.expandedBytes - expanded;
                if (depth >= MAX_DEPTH || room < 1 || descendants >= limits.descendants) {
                    add(resource, AnalysisReport.Status.COMPRESSED, decoder.id(), "Expansion budget exhausted");
                    return;
                }
                List<ResourceDecoder.Part> parts;
                try {
                    parts = decoder.decode(bytes, (int) Math.min(limits.resourceBytes, room), monitor);
                } catch (InterruptedIOException cancelled) {
                    throw cancelled;
                } catch (IOException rejected) {
                    if (!decoder.hasDefinitiveSignature()) continue;
                    add(resource, AnalysisReport.Status.MALFORMED, decoder.id(), String.valueOf(rejected.getMessage()));
                    return;
                }
                long size = 0;
                for (ResourceDecoder.Part part : parts) size += part.bytes.length;
                if (size > room || parts.size() > limits.descendants - descendants) {
                    add(resource, AnalysisReport.Status.COMPRESSED, decoder.id(), "Expansion budget exhausted");
                    return;
                }
                expanded += size; descendants += parts.size();
                add(resource, AnalysisReport.Status.EXPANDED, decoder.id(), parts.size() + " parts");
                for (int i = 0; i < parts.size(); i++) {
                    ResourceDecoder.Part part = parts.get(i);
                    ContainerReader.Resource child = new ContainerReader.Resource(
                            resource.id + "/" + decoder.id() + ":" + i, resource.path + "!/" + part.name,
                            part.offset, part.bytes.length, resource.id, decoder.id());
                    if (part.bytes.length > limits.resourceBytes) {
                        add(child, AnalysisReport.Status.TOO_LARGE, "", "Resource exceeds analysis budget");
                    } else inspect(child, part.bytes, depth + 1);
                }
                return;
            }
            List<TextUnit> candidates = scanner.scan(bytes, monitor);
            if (candidates.isEmpty()) add(resource, AnalysisReport.Status.UNRECOGNIZED, "", "No text found");
            else add(resource, AnalysisReport.Status.CANDIDATES_ONLY, "", "Unverified text candidates",
                    false, candidates);
        }
    }
}
