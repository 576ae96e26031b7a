/*
 * Replays a checked input plan step by step against a native 3DS handle and publishes a timing
 * report as JSON. load checks the plan file, ROM identity and starting-state hash, and the
 * constructor checks every event. For each step the caller invokes before, then executed, then
 * presented, which advances the shared step counter; audio may forward sound data in between. Wall
 * time, core time and the running instruction total are kept per step in arrays sized to the step
 * limit. Counter snapshots from the native performance summary are taken at step 0, at listed
 * checkpoints and at the end, when the report is written to a temporary file and moved over the
 * result file.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class N3dsDiagnosticReplay {
    /**
     * events holds the plan's input events with strictly increasing steps; actions collects one
     * record per lifecycle action performed, for the report.
     */
    private final JSONArray events, actions = new JSONArray();
    private final JSONArray renderedFrameSamples = new JSONArray();
    private final JSONArray gameDeliverySamples = new JSONArray();
    private final JSONArray deviceClockSamples = new JSONArray();
    private final JSONArray jitCacheSamples = new JSONArray();
    private final JSONObject plan;
    private final File result;
    private final N3dsDiagnosticSession session;
    private final CommercialProbeDiagnostics audioCapture;
    final String id, planHash;
    final int limit;
    /**
     * step is the current step index, nextEvent indexes the next unapplied event, and buttons is
     * the mask currently applied, so before only toggles bits that changed.
     */
    private int step, nextEvent, buttons; private long[] elapsed, walls, instructions; private long started, totalInstructions;
    private N3dsDiagnosticReplay(JSONObject plan, File planFile, File result, N3dsDiagnosticSession session) throws Exception {
        this.plan = plan; this.result = result; this.session = session; id = plan.getString("id");
        if (!id.matches("[a-zA-Z0-9_-]{1,80}")) throw new IOException("invalid replay id");
        audioCapture = plan.optBoolean("capture_audio", false) ? new CommercialProbeDiagnostics(true) : null;
        if (audioCapture != null) audioCapture.start(id, "N3DS", "isolated-replay");
        limit = plan.getInt("steps"); if (limit < 1 || limit > 100000) throw new IOException("replay step limit");
        events = plan.getJSONArray("events"); if (events.length() > 4096) throw new IOException("replay event limit");
        // Each event needs a step strictly above the previous one and below limit, a button mask
        // that fits in 32 unsigned bits, and touch x in 0..319 and y in 0..239. For example, steps
        // 3 then 3 are rejected. An action is accepted only when the plan sets lifecycle, and only
        // as save, load or reset.
        int previous = -1; for (int i=0;i<events.length();i++) { JSONObject e=events.getJSONObject(i); int s=e.getInt("step"); long b=e.getLong("buttons"); if (s<=previous || s>=limit || b<0 || b>0xffffffffL || e.optInt("touch_x",0)<0 || e.optInt("touch_x",0)>319 || e.optInt("touch_y",0)<0 || e.optInt("touch_y",0)>239) throw new IOException("invalid replay event"); String action=e.optString("action",""); if (!action.isEmpty() && (!plan.optBoolean("lifecycle",false) || (!action.equals("save") && !action.equals("load") && !action.equals("reset")))) throw new IOException("invalid replay lifecycle action"); previous=s; }
        // The plan hash covers the file's bytes, not the parsed JSON.
        planHash = N3dsDiagnosticSession.sha256(planFile.toPath()); elapsed=new long[limit]; walls=new long[limit]; instructions=new long[limit];
    }
    static N3dsDiagnosticReplay load(File directory, N3dsDiagnosticSession session, File startingStateFile) throws Exception {
        // A missing directory, session or plan file yields null rather than an error, so replay
        // runs only when a plan is present.
        if (directory == null || session == null) return null; File plan = new File(directory, "n3ds-input-plan.json"); if (!plan.exists()) return null;
        if (plan.length() > 1048576L || !Files.isRegularFile(plan.toPath(), LinkOption.NOFOLLOW_LINKS)) throw new IOException("invalid replay file");
        JSONObject object = new JSONObject(Files.readString(plan.toPath())); String startingState = startingStateFile == null ? "" : N3dsDiagnosticSession.sha256(startingStateFile.toPath());
        // The state hash is compared ignoring case because sha256 returns lowercase hex while the
        // plan may hold uppercase.
        if (object.getInt("schema") != 1 || !session.identity.equals(object.getString("rom_identity")) || !startingState.equalsIgnoreCase(object.getString("state_sha256"))) throw new IOException("replay identity mismatch");
        return new N3dsDiagnosticReplay(object, plan, new File(directory, "n3ds-replay-result.json"), session);
    }
    void before(long handle) {
        try {
        if (step>=limit) throw new IllegalStateException("replay already complete");
        // The first step clears all 32 buttons and touch so the replay starts from a known input,
        // and takes the baseline counter sample at step 0.
        if (step==0) { for (int i=0;i<32;i++) N3dsNative.setButton(handle,i,false); N3dsNative.setTouch(handle,0,0,false); sampleRenderedFrames(handle,0); }
        // Because event steps strictly increase, at most one event applies per step. XOR picks the
        // buttons to toggle: buttons 0b0101 and next 0b0110 give 0b0011, so only bits 0 and 1 are
        // set. Save and load share one checkpoint file in the session directory, so a load with no
        // earlier save fails. Each successful action is recorded.
        if (nextEvent<events.length() && events.getJSONObject(nextEvent).getInt("step")==step) { JSONObject e=events.getJSONObject(nextEvent++); int next=(int) e.getLong("buttons"); for(int i=0;i<32;i++) if(((buttons^next)&(1<<i))!=0) N3dsNative.setButton(handle,i,(next&(1<<i))!=0); buttons=next; N3dsNative.setTouch(handle,e.optInt("touch_x",0),e.optInt("touch_y",0),e.optBoolean("touch",false)); String action=e.optString("action",""); if (!action.isEmpty()) { File checkpoint=new File(session.directory,"replay-checkpoint.3dsstate"); if (action.equals("save") && !N3dsNative.saveState(handle,checkpoint.getAbsolutePath())) throw new IllegalStateException("diagnostic save failed: "+N3dsNative.lastError(handle)); if (action.equals("load") && (!checkpoint.isFile() || !N3dsNative.loadState(handle,checkpoint.getAbsolutePath()))) throw new IllegalStateException("diagnostic load failed: "+N3dsNative.lastError(handle)); if (action.equals("reset")) N3dsNative.reset(handle); actions.put(new JSONObject().put("step",step).put("action",action).put("success",true)); } }
        // The timer starts after input and lifecycle work, so core time measures only the
        // emulation that follows.
        started=System.nanoTime();
        } catch (JSONException | IOException exception) { throw new IllegalStateException("replay event failed", exception); }
    }
    /**
     * instructions stores the running total, so the report's instructions column is cumulative,
     * not per step.
     */
    void executed(int instructionCount) { elapsed[step]=System.nanoTime()-started; totalInstructions += instructionCount; instructions[step]=totalInstructions; }
    /**
     * Audio is forwarded only when the plan set capture_audio.
     */
    void audio(byte[] data,int offset,int bytes) { if (audioCapture != null) audioCapture.onAudio(data,offset,bytes,-1); }
    /**
     * Returns false until the final step and true once the report is written. With limit 3, the
     * third call raises step to 3 and publishes.
     */
    boolean presented(long handle,boolean presented,N3dsDiagnosticSession session) {
        try {
        // A sample is due at the final step or when the step just completed appears in the plan's
        // checkpoints; checkpoint 5 samples after five presented steps.
        walls[step]=System.nanoTime(); boolean checkpoint=++step==limit; JSONArray checkpoints=plan.optJSONArray("checkpoints"); if (checkpoints != null) for (int i=0;i<checkpoints.length();i++) checkpoint |= checkpoints.getInt(i)==step;
        // verifyOriginals throws if any copied source file changed, which aborts publication.
        if (checkpoint) sampleRenderedFrames(handle,step); if (step<limit) return false; session.verifyOriginals();
        if (audioCapture != null) audioCapture.writeSnapshot(result.getParentFile(),"N3DS","isolated-replay",plan.getString("rom_identity"),"REPLAY",false,true,false);
        JSONObject report=new JSONObject(); report.put("schema",1).put("id",id).put("plan_sha256",planHash).put("plan",plan).put("steps",step).put("instructions",totalInstructions).put("last_presented",presented).put("completion_reason","planned_step_limit").put("emulation_continues",true).put("originals_verified",true).put("session",session.directory.getName()).put("native_summary",N3dsNative.performanceSummary(handle)).put("actions",actions);
        // Each row holds the 1-based step, the absolute nanoTime at presentation, the core time
        // and the cumulative instruction count.
        JSONArray samples=new JSONArray(); for (int i=0;i<step;i++) samples.put(new JSONArray().put(i+1).put(walls[i]).put(elapsed[i]).put(instructions[i]));
        report.put("sample_columns",new JSONArray().put("step").put("wall_ns").put("core_ns").put("instructions")).put("samples",samples).put("rendered_frame_samples",renderedFrameSamples).put("game_delivery_samples",gameDeliverySamples).put("device_clock_samples",deviceClockSamples).put("jit_cache_samples",jitCacheSamples).put("presentation_timing",new JSONObject(N3dsNative.displayTimingSnapshot(handle)));
        // The report is written to a uniquely named file in the same directory and then renamed
        // atomically, so the result file only ever appears complete; CREATE_NEW fails rather than
        // overwrite a leftover temporary file.
        Path temporary=result.toPath().resolveSibling("n3ds-replay-"+UUID.randomUUID()+".tmp"); Files.writeString(temporary,report.toString(),StandardOpenOption.CREATE_NEW); Files.move(temporary,result.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); return true;
        } catch (Exception exception) { throw new IllegalStateException("replay publication failed", exception); }
    }
    /**
     * Resetting the mask to zero keeps the next event's XOR diff consistent with the cleared
     * native buttons.
     */
    void releaseInput(long handle) { for (int i=0;i<32;i++) N3dsNative.setButton(handle,i,false); N3dsNative.setTouch(handle,0,0,false); buttons=0; }

    private static long counter(String summary,String name) throws IOException {
        // The summary is read as space-separated name=value tokens. The leading spaces force a
        // whole-name match, so " b=" does not match inside "ab=1". For summary "a=1 b=22" and name
        // b, the value is 22.
        String key=" "+name+"=",padded=" "+summary; int index=padded.indexOf(key); if (index<0) throw new IOException("missing rendered frame counter: "+name);
        String value=padded.substring(index+key.length()); int end=value.indexOf(' ');
        try { return Long.parseLong(end>=0?value.substring(0,end):value); } catch(NumberFormatException invalid) { throw new IOException("invalid rendered frame counter",invalid); }
    }
    private void sampleRenderedFrames(long handle,int sampledStep) throws IOException, JSONException {
        // readBegin and readEnd bracket the native call, so each sample records the time window of
        // its read.
        long readBegin=System.nanoTime(); String summary=N3dsNative.performanceSummary(handle); long readEnd=System.nanoTime();
        // All four sample series come from the same summary string, so they describe one instant;
        // any missing or non-numeric counter throws and fails the step.
        jitCacheSamples.put(new JSONObject().put("step",sampledStep).put("read_begin_ns",readBegin).put("wall_ns",readEnd).put("translation_cache_clears",counter(summary,"arm11_jit_translation_cache_clears")).put("mapping_generation_changes",counter(summary,"arm11_jit_mapping_generation_changes")).put("page_table_rebuilds",counter(summary,"arm11_jit_page_table_rebuilds")));
        deviceClockSamples.put(new JSONObject().put("step",sampledStep).put("read_begin_ns",readBegin).put("wall_ns",readEnd).put("device_ticks",counter(summary,"n3ds_device_ticks")));
        gameDeliverySamples.put(new JSONObject().put("step",sampledStep).put("read_begin_ns",readBegin).put("wall_ns",readEnd).put("top_shared",counter(summary,"gsp_top_shared_frame_deliveries")).put("bottom_shared",counter(summary,"gsp_bottom_shared_frame_deliveries")).put("top_ipc",counter(summary,"gsp_top_ipc_frame_deliveries")).put("bottom_ipc",counter(summary,"gsp_bottom_ipc_frame_deliveries")));
        renderedFrameSamples.put(new JSONObject().put("step",sampledStep).put("wall_ns",readEnd).put("top",counter(summary,"pica_vk_rendered_top_frames")).put("bottom",counter(summary,"pica_vk_rendered_bottom_frames")).put("repeats",counter(summary,"pica_vk_rendered_frame_repeats")).put("unproven",counter(summary,"pica_vk_rendered_frame_unproven")));
    }
}
