/*
 * Finds RPG Maker project roots from nothing but the file paths in a container. Callers feed each
 * path to add, which can mark one or more candidate directories as holding RGSS scripts or
 * archives, web-player files or RPG_RT files. Candidates are keyed by lower-cased root so
 * differently cased paths merge. finishAll keeps the supported candidates and ranks them by score,
 * and finish returns the best one or an all-false Result.
 */
package com.pelririo.nelkanoandroid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Content-based discovery of RPG Maker project roots from the paths of
 * the files a container holds.
 */
final class RpgMakerProjectLayout {
    static final class Result {
        final boolean rgss;
        final boolean web;
        final boolean rm2k3;
        final String marker;
        final String root;

        Result(boolean rgss, boolean web, boolean rm2k3, String marker, String root) {
            this.rgss = rgss;
            this.web = web;
            this.rm2k3 = rm2k3;
            // Null marker and root become empty strings, so callers never null-check them; an
            // empty root means the container's top level.
            this.marker = marker == null ? "" : marker;
            this.root = root == null ? "" : root;
        }

        boolean supported() { return rgss || web || rm2k3; }
    }

    private enum WebPart {
        DATA,
        CORE
    }

    private static final class Candidate {
        final String root;
        String marker = "";
        boolean rgssScripts;
        boolean rgssArchive;
        boolean webIndex;
        boolean webData;
        boolean webCore;
        boolean webPackage;
        boolean rmDatabase;
        boolean rmMapTree;
        boolean rmIni;

        Candidate(String root) {
            this.root = root;
        }

        boolean rgss() { return rgssScripts || rgssArchive; }
        /**
         * An index.html alone is not enough; the same root also needs system.json, a core script
         * or package.json.
         */
        boolean web() { return webIndex && (webData || webCore || webPackage); }
        boolean rm2k3() { return rmDatabase || rmMapTree || rmIni; }

        /**
         * Example: "Game/Data/Scripts.rxdata" gives 500 minus depth 1 = 499, while
         * "__MACOSX/Game/Data/Scripts.rxdata" gives 500 - 1000 - 2 = -502. A bare archive scores
         * 450, web at least 400 and RPG_RT at least 300.
         */
        int score() {
            int score = rgssScripts ? 500 : rgssArchive ? 450 : 0;
            if (web()) score = Math.max(score, 400);
            if (rm2k3()) score = Math.max(score, 300);
            // Prefer shallower roots and push __MACOSX metadata folders down.
            if (root.toLowerCase(Locale.ROOT).contains("__macosx")) score -= 1000;
            score -= depth(root);
            return score;
        }
    }

    private final Map<String, Candidate> candidates = new HashMap<>();

    void add(String logicalPath) {
        String path = normalize(logicalPath);
        if (path.isEmpty()) return;
        String lower = path.toLowerCase(Locale.ROOT);

        // Suffixes are matched on the lower-cased path, but the root is cut from the original so
        // its case is kept. A scripts file always takes over the marker.
        String root = rootBefore(lower, path, "/data/scripts.rxdata");
        if (root == null) root = rootBefore(lower, path, "/data/scripts.rvdata");
        if (root == null) root = rootBefore(lower, path, "/data/scripts.rvdata2");
        if (root != null) {
            Candidate candidate = candidate(root);
            candidate.rgssScripts = true;
            candidate.marker = path;
        } else if (isEncryptedArchive(lower)) {
            // Encrypted archives sit directly in the root, so their parent directory is the
            // candidate.
            Candidate candidate = candidate(parent(path));
            candidate.rgssArchive = true;
            candidate.marker = path;
        }

        // "Game/www/index.html" marks "Game"; only when that pattern fails does any other
        // index.html mark its own parent directory.
        root = webRoot(lower, path, "/www/index.html");
        if (root == null && lower.equals("index.html")) root = "";
        if (root == null && lower.endsWith("/index.html")) root = parent(path);
        if (root != null) {
            Candidate candidate = candidate(root);
            candidate.webIndex = true;
            if (candidate.marker.isEmpty()) candidate.marker = path;
        }
        markWeb(path, lower, "/www/data/system.json", WebPart.DATA);
        // This also matches "Game/www/data/system.json" and marks "Game/www", as the line above
        // marks "Game", so both layouts are covered.
        markWeb(path, lower, "/data/system.json", WebPart.DATA);
        markWeb(path, lower, "/www/js/rpg_core.js", WebPart.CORE);
        markWeb(path, lower, "/www/js/rmmz_core.js", WebPart.CORE);
        markWeb(path, lower, "/js/rpg_core.js", WebPart.CORE);
        markWeb(path, lower, "/js/rmmz_core.js", WebPart.CORE);
        if (lower.equals("package.json") || lower.endsWith("/package.json"))
            candidate(parent(path)).webPackage = true;

        // RPG_RT.ldb always sets the marker; the map tree and ini set it only when no marker
        // exists yet.
        if (lower.equals("rpg_rt.ldb") || lower.endsWith("/rpg_rt.ldb")) {
            Candidate candidate = candidate(parent(path));
            candidate.rmDatabase = true;
            candidate.marker = path;
        } else if (lower.equals("rpg_rt.lmt") || lower.endsWith("/rpg_rt.lmt")) {
            Candidate candidate = candidate(parent(path));
            candidate.rmMapTree = true;
            if (candidate.marker.isEmpty()) candidate.marker = path;
        } else if (lower.equals("rpg_rt.ini") || lower.endsWith("/rpg_rt.ini")) {
            Candidate candidate = candidate(parent(path));
            candidate.rmIni = true;
            if (candidate.marker.isEmpty()) candidate.marker = path;
        }
    }

    Result finish() {
        List<Result> all = finishAll();
        return all.isEmpty()
                ? new Result(false, false, false, "", "")
                : all.get(0);
    }

    /** Every supported project root in a container, best match first. */
    List<Result> finishAll() {
        List<Candidate> supported = new ArrayList<>();
        for (Candidate candidate : candidates.values()) {
            if (candidate.rgss() || candidate.web() || candidate.rm2k3()) supported.add(candidate);
        }
        // Sorted by descending score, with ties broken by root, case-insensitive, so the order
        // does not depend on HashMap iteration.
        supported.sort(Comparator
                .comparingInt(Candidate::score).reversed()
                .thenComparing(candidate -> candidate.root, String.CASE_INSENSITIVE_ORDER));
        List<Result> results = new ArrayList<>(supported.size());
        for (Candidate candidate : supported) {
            results.add(new Result(candidate.rgss(), candidate.web(),
                    candidate.rm2k3(), candidate.marker, candidate.root));
        }
        return results;
    }

    /**
     * Example: ".\\Game\\\\Data" becomes "Game/Data". Leading "./" segments are stripped and
     * doubled slashes are collapsed repeatedly; a null path becomes "".
     */
    static String normalize(String path) {
        String normalized = path == null ? "" : path.replace('\\', '/');
        while (normalized.startsWith("./")) normalized = normalized.substring(2);
        while (normalized.contains("//")) normalized = normalized.replace("//", "/");
        return normalized;
    }

    static boolean isEncryptedArchive(String lowerPath) {
        return lowerPath.endsWith(".rgssad")
                || lowerPath.endsWith(".rgss2a")
                || lowerPath.endsWith(".rgss3a");
    }

    private void markWeb(String path, String lower, String suffix, WebPart part) {
        String root = webRoot(lower, path, suffix);
        if (root == null) return;
        Candidate candidate = candidate(root);
        if (part == WebPart.DATA) candidate.webData = true;
        if (part == WebPart.CORE) candidate.webCore = true;
    }

    /**
     * Keys are lower-cased so "Game" and "game" share one candidate, and the first spelling seen
     * is kept as its root.
     */
    private Candidate candidate(String root) {
        root = normalize(root);
        String key = root.toLowerCase(Locale.ROOT);
        Candidate existing = candidates.get(key);
        if (existing != null) return existing;
        Candidate candidate = new Candidate(root);
        candidates.put(key, candidate);
        return candidate;
    }

    private static String rootBefore(String lower, String original, String suffix) {
        // A marker at the very top, such as "data/scripts.rxdata", yields the empty root.
        if (lower.equals(suffix.substring(1))) return "";
        if (!lower.endsWith(suffix)) return null;
        return original.substring(0, original.length() - suffix.length());
    }

    private static String webRoot(String lower, String original, String suffix) {
        if (lower.equals(suffix.substring(1))) return "";
        if (!lower.endsWith(suffix)) return null;
        return original.substring(0, original.length() - suffix.length());
    }

    private static String parent(String logicalPath) {
        int slash = logicalPath.lastIndexOf('/');
        return slash < 0 ? "" : logicalPath.substring(0, slash);
    }

    /**
     * Empty root scores depth 0, "Game" 1 and "a/b" 2.
     */
    private static int depth(String root) {
        if (root == null || root.isEmpty()) return 0;
        int slashes = 0;
        for (int index = 0; index < root.length(); index++) {
            if (root.charAt(index) == '/') slashes++;
        }
        return slashes + 1;
    }
}
