/*
 * Front end that indexes an archive's scripts, derives a boot profile from the same archive, and
 * runs Ruby code through one interpreter kept across calls. indexScripts must run first; every
 * execution entry point throws IllegalStateException until a script index exists. Each call hands
 * its binding to the shared interpreter before delegating.
 */
package core.rpgmaker.backends.rgss.ruby;

import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;

import java.util.Collections;
import java.util.List;

public final class RgssRubyVm {
    private final RgssRubyScriptIndexer indexer;
    private final RgssRubyBootAnalyzer bootAnalyzer;
    private RgssRubyScriptIndex scriptIndex;
    private RgssRubyBootProfile bootProfile;
    private RgssRubyInterpreter interpreter;

    public RgssRubyVm() {
        indexer = new RgssRubyScriptIndexer();
        bootAnalyzer = new RgssRubyBootAnalyzer();
    }

    /**
     * The id changes once indexing has happened, so it reports which phase the VM is in.
     */
    public String id() {
        return scriptIndex == null ? "rgss-ruby-vm-bootstrap" : "rgss-ruby-vm-indexed";
    }

    /**
     * The index is built before the interpreter that is constructed from it. Re-indexing replaces
     * the previous interpreter with a new one.
     */
    public RgssRubyScriptIndex indexScripts(RgssArchiveSummary archive) {
        scriptIndex = indexer.index(archive);
        bootProfile = bootAnalyzer.analyze(archive);
        interpreter = new RgssRubyInterpreter(scriptIndex);
        return scriptIndex;
    }

    public RgssRubyScriptIndex scriptIndex() {
        return scriptIndex;
    }

    public RgssRubyBootProfile bootProfile() {
        return bootProfile;
    }

    public RgssRubyExecutionResult call(String className, String methodName) {
        return call(className, methodName, RgssRubyBinding.NONE);
    }

    public RgssRubyExecutionResult call(String className, String methodName, RgssRubyBinding binding) {
        if (scriptIndex == null) {
            throw new IllegalStateException("Scripts must be indexed before execution");
        }
        if (interpreter == null) {
            interpreter = new RgssRubyInterpreter(scriptIndex);
        }
        interpreter.setBinding(binding);
        return interpreter.call(className, methodName);
    }

    public RgssRubyExecutionResult call(
        String className,
        String methodName,
        RgssRubyValue receiver,
        List<RgssRubyValue> args,
        RgssRubyBinding binding
    ) {
        if (scriptIndex == null) {
            throw new IllegalStateException("Scripts must be indexed before execution");
        }
        if (interpreter == null) {
            interpreter = new RgssRubyInterpreter(scriptIndex);
        }
        interpreter.setBinding(binding);
        // A null argument list is replaced with an empty list, so the interpreter never receives
        // null arguments.
        return interpreter.call(className, methodName, receiver, args == null ? Collections.emptyList() : args);
    }

    public RgssRubyExecutionResult executeScript(String scriptName, String source, RgssRubyBinding binding) {
        if (scriptIndex == null) {
            throw new IllegalStateException("Scripts must be indexed before execution");
        }
        if (interpreter == null) {
            interpreter = new RgssRubyInterpreter(scriptIndex);
        }
        interpreter.setBinding(binding);
        return interpreter.executeScript(scriptName, source);
    }

    /**
     * Hands out the shared interpreter without setting a binding, so it carries whatever binding
     * the most recent call installed.
     */
    public RgssRubyInterpreter interpreter() {
        if (scriptIndex == null) {
            throw new IllegalStateException("Scripts must be indexed before execution");
        }
        if (interpreter == null) {
            interpreter = new RgssRubyInterpreter(scriptIndex);
        }
        return interpreter;
    }

    public RgssRubyExecutionResult executeBoot() {
        return executeBoot(RgssRubyBinding.NONE);
    }

    /**
     * Picks the entry point from the boot profile. If the initial scene is "SceneManager" and it
     * defines run, that method is called. Otherwise the scene's own main is called, so an initial
     * scene "Scene_Title" with a main method runs Scene_Title.main. With neither, it returns NIL
     * and an empty trace instead of throwing.
     */
    public RgssRubyExecutionResult executeBoot(RgssRubyBinding binding) {
        if (scriptIndex == null || bootProfile == null) {
            throw new IllegalStateException("Scripts must be indexed before execution");
        }
        if ("SceneManager".equals(bootProfile.initialScene()) && scriptIndex.hasMethod("SceneManager", "run")) {
            return call("SceneManager", "run", binding);
        }
        String initialScene = bootProfile.initialScene();
        if (!initialScene.isEmpty() && scriptIndex.hasMethod(initialScene, "main")) {
            return call(initialScene, "main", binding);
        }
        return new RgssRubyExecutionResult(RgssRubyValue.NIL, new RgssRubyExecutionTrace());
    }
}
