/*
 * Immutable value holding what RgssRubyBootAnalyzer found: the main script's name and index, the
 * initial scene, two usage flags and two call counts. Values are stored as given with no checks.
 * The analyzer passes an empty name, index -1 and an empty scene when the archive has no scripts.
 */
package core.rpgmaker.backends.rgss.ruby;

/** Síntesis del arranque visible en scripts RGSS. */
public final class RgssRubyBootProfile {
    private final String mainScriptName;
    private final int mainScriptIndex;
    private final String initialScene;
    private final boolean usesSceneManager;
    private final boolean usesRgssMain;
    private final int graphicsUpdateCalls;
    private final int inputUpdateCalls;

    public RgssRubyBootProfile(String mainScriptName, int mainScriptIndex, String initialScene,
                               boolean usesSceneManager, boolean usesRgssMain,
                               int graphicsUpdateCalls, int inputUpdateCalls) {
        this.mainScriptName = mainScriptName;
        this.mainScriptIndex = mainScriptIndex;
        this.initialScene = initialScene;
        this.usesSceneManager = usesSceneManager;
        this.usesRgssMain = usesRgssMain;
        this.graphicsUpdateCalls = graphicsUpdateCalls;
        this.inputUpdateCalls = inputUpdateCalls;
    }

    public String mainScriptName() { return mainScriptName; }
    public int mainScriptIndex() { return mainScriptIndex; }
    public String initialScene() { return initialScene; }
    public boolean usesSceneManager() { return usesSceneManager; }
    public boolean usesRgssMain() { return usesRgssMain; }
    public int graphicsUpdateCalls() { return graphicsUpdateCalls; }
    public int inputUpdateCalls() { return inputUpdateCalls; }

    /**
     * Joins the values into one space-separated key=value line, for example "main=Main
     * initialScene=Scene_Title sceneManager=true rgssMain=false graphicsUpdate=3 inputUpdate=2".
     * The script index is left out.
     */
    public String summary() {
        return "main=" + mainScriptName
                + " initialScene=" + initialScene
                + " sceneManager=" + usesSceneManager
                + " rgssMain=" + usesRgssMain
                + " graphicsUpdate=" + graphicsUpdateCalls
                + " inputUpdate=" + inputUpdateCalls;
    }
}
