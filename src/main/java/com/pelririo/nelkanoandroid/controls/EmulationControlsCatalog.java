/*
 * Builds a fixed, read-only catalog of on-screen control layouts, one profile per emulated system,
 * each listing items such as the screen area, system action buttons, d-pad, joysticks and input
 * buttons with portrait and landscape default positions. Every profile starts from the same base
 * actions and then appends its own system-specific controls. Constructing a Profile stamps each of
 * its items with the profile key, which Item.defaultValue later uses to ask ControlLayoutDefaults
 * for a fixed position before falling back to the catalog's own coordinates. Lookup normalizes the
 * key and falls back to the first profile, and screenRatio supplies the screen aspect ratio per
 * system key.
 */
package com.pelririo.nelkanoandroid.controls;

import com.pelririo.nelkanoandroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class EmulationControlsCatalog {
    /**
     * Built once when the class initializes, and each factory call creates fresh items, so no Item
     * is shared between profiles. Order matters: profile() returns index 0 (Game Boy) for any
     * unknown key, so moving gameBoy() changes that fallback.
     */
    private static final List<Profile> PROFILES = Collections.unmodifiableList(Arrays.asList(
            gameBoy(), gba(), nds(), n3ds(), nes(), megaDrive(),
            masterSystem(), gameGear(), neoGeoPocket(), ps1(), chip8(), rpgMaker()));
    private EmulationControlsCatalog() {}
    /**
     * Returns the same unmodifiable list on every call, so callers cannot add or remove profiles.
     */
    public static List<Profile> profiles() { return PROFILES; }
    /**
     * Normalizes the key and then scans linearly for an exact match. For example, " famicom "
     * becomes "FAMICOM", then "NES", and returns the NES profile. A null, empty or unrecognized
     * key returns the Game Boy profile rather than null.
     */
    public static Profile profile(String systemKey) {
        String key = normalizedSystemKey(systemKey);
        for (Profile profile : PROFILES) if (profile.key.equals(key)) return profile;
        return PROFILES.get(0);
    }
    public static String normalizedSystemKey(String systemKey) {
        // Null becomes the empty string, which matches no profile. Locale.ROOT keeps upper-casing
        // independent of the device locale, so keys with an "i" do not change under a Turkish
        // locale.
        String key = systemKey == null ? "" : systemKey.trim().toUpperCase(Locale.ROOT);
        // Treats "FAMICOM" as an alias, so it shares the NES profile and its stored layout key.
        return "FAMICOM".equals(key) ? "NES" : key;
    }

    private static Profile gameBoy() {
        List<Item> items = baseActions();
        // The FPS action passes drawableRes 0 and visible false, so it starts hidden, at the same
        // spot in both orientations. Across all profiles, the four floats after the drawable are
        // portrait X, portrait Y, landscape X and landscape Y, each between 0 and 1 in this
        // catalog.
        items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        items.add(circle("b","B",Input.B,R.drawable.button_b,.74f,.82f,.75f,.82f));
        items.add(circle("a","A",Input.A,R.drawable.button_a,.89f,.76f,.87f,.72f));
        items.add(center("select","SELECT",Input.SELECT,R.drawable.button_select,.39f,.95f,.43f,.94f));
        items.add(center("start","START",Input.START,R.drawable.button_start,.62f,.95f,.59f,.94f));
        return new Profile("GAME_BOY","GB/GBC",items);
    }
    private static Profile gba() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        // The GBA shoulders sit lower in portrait (y .64) than on the NDS-style layouts (y .58).
        items.add(shoulder("l","L",Input.L,R.drawable.button_l,.12f,.64f,.36f,.56f));
        items.add(shoulder("r","R",Input.R,R.drawable.button_r,.88f,.64f,.64f,.56f));
        items.add(circle("b","B",Input.B,R.drawable.button_b,.74f,.82f,.75f,.82f)); items.add(circle("a","A",Input.A,R.drawable.button_a,.89f,.76f,.87f,.72f));
        items.add(center("select","SELECT",Input.SELECT,R.drawable.button_select,.39f,.95f,.43f,.94f)); items.add(center("start","START",Input.START,R.drawable.button_start,.62f,.95f,.59f,.94f));
        return new Profile("GBA","GBA",items);
    }
    /**
     * NDS, N3DS and RPG Maker build identical item lists; only the key and label differ.
     */
    private static Profile nds() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        items.add(shoulder("l","L",Input.L,R.drawable.button_l,.12f,.58f,.36f,.56f)); items.add(shoulder("r","R",Input.R,R.drawable.button_r,.88f,.58f,.64f,.56f));
        items.add(circle("x","X",Input.X,R.drawable.button_x,.78f,.66f,.75f,.64f)); items.add(circle("y","Y",Input.Y,R.drawable.button_y,.64f,.76f,.65f,.74f));
        items.add(circle("a","A",Input.A,R.drawable.button_a,.92f,.76f,.87f,.74f)); items.add(circle("b","B",Input.B,R.drawable.button_b,.78f,.86f,.75f,.84f));
        items.add(center("select","SELECT",Input.SELECT,R.drawable.button_select,.39f,.95f,.43f,.94f)); items.add(center("start","START",Input.START,R.drawable.button_start,.62f,.95f,.59f,.94f));
        return new Profile("NDS","NDS",items);
    }
    private static Profile n3ds() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        items.add(shoulder("l","L",Input.L,R.drawable.button_l,.12f,.58f,.36f,.56f)); items.add(shoulder("r","R",Input.R,R.drawable.button_r,.88f,.58f,.64f,.56f));
        items.add(circle("x","X",Input.X,R.drawable.button_x,.78f,.66f,.75f,.64f)); items.add(circle("y","Y",Input.Y,R.drawable.button_y,.64f,.76f,.65f,.74f));
        items.add(circle("a","A",Input.A,R.drawable.button_a,.92f,.76f,.87f,.74f)); items.add(circle("b","B",Input.B,R.drawable.button_b,.78f,.86f,.75f,.84f));
        items.add(center("select","SELECT",Input.SELECT,R.drawable.button_select,.39f,.95f,.43f,.94f)); items.add(center("start","START",Input.START,R.drawable.button_start,.62f,.95f,.59f,.94f));
        return new Profile("N3DS","3DS",items);
    }
    private static Profile nes() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        items.add(circle("b","B",Input.B,R.drawable.button_b,.74f,.82f,.75f,.82f)); items.add(circle("a","A",Input.A,R.drawable.button_a,.89f,.76f,.87f,.72f));
        items.add(center("select","SELECT",Input.SELECT,R.drawable.button_select,.39f,.95f,.43f,.94f)); items.add(center("start","START",Input.START,R.drawable.button_start,.62f,.95f,.59f,.94f));
        return new Profile("NES","NES/FDS",items);
    }
    private static Profile megaDrive() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        // A, B and C are evenly spaced in portrait: .647, .788 and .929 each differ by .141.
        items.add(circle("a","A",Input.A,R.drawable.button_a,.647f,.82f,.70f,.82f));
        items.add(circle("b","B",Input.B,R.drawable.button_b,.788f,.82f,.80f,.82f));
        items.add(circle("c","C",Input.C,R.drawable.emu_button_c,.929f,.82f,.90f,.82f));
        items.add(center("start","START",Input.START,R.drawable.button_start,.50f,.95f,.50f,.94f));
        return new Profile("MEGADRIVE","MD",items);
    }
    private static Profile masterSystem() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        items.add(circle("one","1",Input.ONE,R.drawable.emu_button_1,.74f,.82f,.75f,.82f));
        items.add(circle("two","2",Input.TWO,R.drawable.emu_button_2,.89f,.76f,.87f,.72f));
        // This item sends Input.START, but its id "pause" gives it its own stored position
        // separate from the "start" items of other systems.
        items.add(center("pause","PAUSE",Input.START,R.drawable.emu_button_pause,.50f,.95f,.50f,.94f));
        return new Profile("MASTER_SYSTEM","SMS",items);
    }
    private static Profile gameGear() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        items.add(circle("one","1",Input.ONE,R.drawable.emu_button_1,.74f,.82f,.75f,.82f));
        items.add(circle("two","2",Input.TWO,R.drawable.emu_button_2,.89f,.76f,.87f,.72f));
        items.add(center("start","START",Input.START,R.drawable.button_start,.50f,.95f,.50f,.94f));
        return new Profile("GAME_GEAR","GG",items);
    }
    private static Profile neoGeoPocket() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        items.add(circle("b","B",Input.B,R.drawable.button_b,.74f,.82f,.75f,.82f)); items.add(circle("a","A",Input.A,R.drawable.button_a,.89f,.76f,.87f,.72f));
        items.add(center("option","OPTION",Input.OPTION,R.drawable.emu_button_option,.50f,.95f,.50f,.94f));
        return new Profile("NEO_GEO_POCKET","NGP",items);
    }
    private static Profile ps1() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        // Joysticks carry no Input and no drawable; they are 54dp items of kind JOYSTICK placed
        // around the screen's lower middle.
        items.add(joystick("left-stick","Joystick izquierdo",.42f,.86f,.35f,.70f)); items.add(joystick("right-stick","Joystick derecho",.60f,.86f,.55f,.70f));
        items.add(shoulder("l2","L2",Input.L2,R.drawable.emu_button_l2,.12f,.56f,.18f,.48f)); items.add(shoulder("l1","L1",Input.L1,R.drawable.emu_button_l1,.32f,.56f,.31f,.48f));
        items.add(shoulder("r1","R1",Input.R1,R.drawable.emu_button_r1,.68f,.56f,.69f,.48f)); items.add(shoulder("r2","R2",Input.R2,R.drawable.emu_button_r2,.88f,.56f,.82f,.48f));
        items.add(circle("triangle","TRIANGLE",Input.TRIANGLE,R.drawable.emu_button_triangle,.78f,.66f,.75f,.64f)); items.add(circle("square","SQUARE",Input.SQUARE,R.drawable.emu_button_square,.64f,.76f,.66f,.74f));
        items.add(circle("circle","CIRCLE",Input.CIRCLE,R.drawable.emu_button_circle,.92f,.76f,.87f,.74f)); items.add(circle("cross","CROSS",Input.CROSS,R.drawable.emu_button_cross,.78f,.86f,.75f,.84f));
        items.add(center("select","SELECT",Input.SELECT,R.drawable.button_select,.39f,.95f,.43f,.94f)); items.add(center("start","START",Input.START,R.drawable.button_start,.62f,.95f,.59f,.94f));
        return new Profile("PS1","PS1",items);
    }
    /**
     * CHIP-8 gets the base actions but no FPS action and no d-pad; its only controls are the 16
     * keypad keys.
     */
    private static Profile chip8() {
        List<Item> items = baseActions();
        // inputs and labels must stay parallel and the same length, since index i of one pairs
        // with index i of the other. Both list the keypad row by row: 1 2 3 C / 4 5 6 D / 7 8 9 E
        // / A 0 B F.
        Input[] inputs = {Input.CHIP8_1,Input.CHIP8_2,Input.CHIP8_3,Input.CHIP8_C,Input.CHIP8_4,Input.CHIP8_5,Input.CHIP8_6,Input.CHIP8_D,Input.CHIP8_7,Input.CHIP8_8,Input.CHIP8_9,Input.CHIP8_E,Input.CHIP8_A,Input.CHIP8_0,Input.CHIP8_B,Input.CHIP8_F};
        String[] labels={"1","2","3","C","4","5","6","D","7","8","9","E","A","0","B","F"};
        // Lays the keys out as a 4x4 grid of 42dp buttons with no drawable. For i=6 ("6"): row 1,
        // col 2 gives portrait (.23+.36, .68+.08) = (.59, .76) and landscape (.36+.20, .475+.15) =
        // (.56, .625). The id is lower-cased, for example "key-c". The largest values reached are
        // portrait (.77, .92) and landscape (.66, .925).
        for (int i = 0; i < labels.length; i++) { int row=i/4, col=i%4; items.add(input("key-"+labels[i].toLowerCase(Locale.ROOT),labels[i],inputs[i],0,42,42,.23f+col*.18f,.68f+row*.08f,.36f+col*.10f,.475f+row*.15f)); }
        return new Profile("CHIP8","CHIP-8",items);
    }
    private static Profile rpgMaker() {
        List<Item> items = baseActions(); items.add(action("sys-fps","FPS",Action.FPS,0,.50f,.115f,.50f,.115f,false)); items.add(dpad());
        items.add(shoulder("l","L",Input.L,R.drawable.button_l,.12f,.58f,.36f,.56f)); items.add(shoulder("r","R",Input.R,R.drawable.button_r,.88f,.58f,.64f,.56f));
        items.add(circle("x","X",Input.X,R.drawable.button_x,.78f,.66f,.75f,.64f)); items.add(circle("y","Y",Input.Y,R.drawable.button_y,.64f,.76f,.65f,.74f));
        items.add(circle("a","A",Input.A,R.drawable.button_a,.92f,.76f,.87f,.74f)); items.add(circle("b","B",Input.B,R.drawable.button_b,.78f,.86f,.75f,.84f));
        items.add(center("select","SELECT",Input.SELECT,R.drawable.button_select,.39f,.95f,.43f,.94f)); items.add(center("start","START",Input.START,R.drawable.button_start,.62f,.95f,.59f,.94f));
        return new Profile("RPG_MAKER","RPG Maker",items);
    }
    /**
     * Returns a new mutable ArrayList on each call so every profile can append its own items. The
     * screen is always the first item. Four actions stack in a left column and four in a right
     * column, at y .04, .115, .19 and .265 (steps of .075). The columns sit at x .055/.945 in
     * portrait and .035/.965 in landscape.
     */
    private static List<Item> baseActions() {
        List<Item> items = new ArrayList<>();
        items.add(screen());
        items.add(action("sys-pause","Pausa",Action.PAUSE,R.drawable.emu_action_pause,.055f,.04f,.035f,.04f));
        items.add(action("sys-auto","Auto",Action.AUTO,R.drawable.emu_action_auto,.055f,.115f,.035f,.115f));
        items.add(action("sys-record","Grabar",Action.RECORD,R.drawable.emu_action_record,.055f,.19f,.035f,.19f));
        items.add(action("sys-replay","Reproducir",Action.REPLAY,R.drawable.emu_action_replay,.055f,.265f,.035f,.265f));
        items.add(action("sys-fullscreen","Pantalla completa",Action.FULLSCREEN,R.drawable.emu_action_fullscreen,.945f,.04f,.965f,.04f));
        items.add(action("sys-stretch","Estirar",Action.STRETCH,R.drawable.emu_action_stretch,.945f,.115f,.965f,.115f));
        items.add(action("sys-save","Guardar",Action.SAVE,R.drawable.emu_action_save,.945f,.19f,.965f,.19f));
        items.add(action("sys-load","Cargar",Action.LOAD,R.drawable.emu_action_load,.945f,.265f,.965f,.265f));
        return items;
    }
    /**
     * Returns the first SCREEN item. Every profile here gets one from baseActions, so the
     * exception is reached only if a profile is built without it.
     */
    static Item screenItem(Profile profile) { for (Item item : profile.items) if (item.kind==Kind.SCREEN) return item; throw new IllegalStateException("Profile without screen: " + profile.key); }

    /**
     * Compares keys exactly without calling normalizedSystemKey, so callers must pass an already
     * normalized key; "famicom" or "FAMICOM" would fall through to 4:3. Orientation only matters
     * for NDS and N3DS: for example, NDS portrait gives 256/384 ≈ 0.667 and landscape gives
     * 512/192 ≈ 2.667. Every key not listed, including PS1, MASTER_SYSTEM and RPG_MAKER, gets 4:3.
     */
    static float screenRatio(String systemKey, ControlLayoutStore.Orientation orientation) {
        if ("CHIP8".equals(systemKey)) return 2f;
        if ("GBA".equals(systemKey)) return 240f/160f;
        if ("GAME_BOY".equals(systemKey) || "GAME_GEAR".equals(systemKey)) return 160f/144f;
        if ("NEO_GEO_POCKET".equals(systemKey)) return 160f/152f;
        if ("NES".equals(systemKey)) return 256f/240f;
        if ("MEGADRIVE".equals(systemKey)) return 320f/224f;
        if ("NDS".equals(systemKey)) return orientation==ControlLayoutStore.Orientation.PORTRAIT ? 256f/384f : 512f/192f;
        if ("N3DS".equals(systemKey)) return orientation==ControlLayoutStore.Orientation.PORTRAIT ? 400f/480f : 1200f/400f;
        return 4f/3f;
    }

    private static Item screen() {
        // Centered horizontally at the top edge (x .5, y 0) in both orientations, 160x120dp, with
        // no input, action or drawable.
        return new Item("screen", "Pantalla", Kind.SCREEN, null, null, 0, 160f, 120f, .5f, 0f, .5f, 0f);
    }
    private static Item dpad() {
        // The d-pad is a single 112dp item with a null Input. The UP, DOWN, LEFT and RIGHT values
        // exist in the enum, but no item here carries them.
        return new Item("dpad", "Cruceta", Kind.DPAD, null, null, 0, 112f, 112f, .16f, .8f, .18f, .76f);
    }
    private static Item joystick(String id, String label, float px, float py, float lx, float ly) {
        return new Item(id, label, Kind.JOYSTICK, null, null, 0, 54f, 54f, px, py, lx, ly);
    }
    private static Item circle(String id, String label, Input input, int drawableRes, float px, float py, float lx, float ly) {
        return input(id, label, input, drawableRes, 48f, 48f, px, py, lx, ly);
    }
    private static Item shoulder(String id, String label, Input input, int drawableRes, float px, float py, float lx, float ly) {
        return input(id, label, input, drawableRes, 66f, 34f, px, py, lx, ly);
    }
    private static Item center(String id, String label, Input input, int drawableRes, float px, float py, float lx, float ly) {
        return input(id, label, input, drawableRes, 72f, 32f, px, py, lx, ly);
    }
    /**
     * Every button of kind INPUT goes through this method; circle, shoulder and center only fix
     * its size at 48x48, 66x34 or 72x32dp.
     */
    private static Item input(String id, String label, Input input, int drawableRes, float w, float h, float px, float py, float lx, float ly) {
        return new Item(id, label, Kind.INPUT, input, null, drawableRes, w, h, px, py, lx, ly);
    }
    /**
     * System actions are 50x30dp and visible by default through the 12-argument Item constructor.
     */
    private static Item action(String id, String label, Action action, int drawableRes, float px, float py, float lx, float ly) {
        return new Item(id, label, Kind.SYSTEM_ACTION, null, action, drawableRes, 50f, 30f, px, py, lx, ly);
    }
    /**
     * Used only for the FPS action, which passes false to start hidden.
     */
    private static Item action(String id, String label, Action action, int drawableRes, float px, float py, float lx, float ly, boolean visible) {
        return new Item(id, label, Kind.SYSTEM_ACTION, null, action, drawableRes, 50f, 30f, px, py, lx, ly, visible);
    }

    public static final class Profile {
        public final String key; public final String label; public final List<Item> items;
        /**
         * Sets systemKey on every item before wrapping the list. Collections.unmodifiableList
         * returns a view over the same ArrayList rather than a copy, so the builder list must not
         * be changed afterwards.
         */
        private Profile(String key, String label, List<Item> items) { this.key=key; this.label=label; for (Item item : items) item.systemKey=key; this.items=Collections.unmodifiableList(items); }
    }
    /**
     * Kind decides which reference an Item fills: INPUT items carry an Input, SYSTEM_ACTION items
     * carry an Action, and SCREEN, DPAD and JOYSTICK items carry neither.
     */
    public enum Kind { SCREEN, DPAD, JOYSTICK, INPUT, SYSTEM_ACTION }
    public static final class Item {
        /**
         * systemKey stays null until the owning Profile's constructor assigns it; defaultValue
         * depends on it being set.
         */
        private String systemKey; public final String id; public final String label; public final Kind kind; public final Input input; public final Action action; public final int drawableRes; public final float widthDp; public final float heightDp; final float portraitX; final float portraitY; final float landscapeX; final float landscapeY; final boolean defaultVisible;
        /**
         * Defaults defaultVisible to true.
         */
        private Item(String id,String label,Kind kind,Input input,Action action,int drawableRes,float w,float h,float px,float py,float lx,float ly) { this(id,label,kind,input,action,drawableRes,w,h,px,py,lx,ly,true); }
        private Item(String id,String label,Kind kind,Input input,Action action,int drawableRes,float w,float h,float px,float py,float lx,float ly,boolean visible) { this.id=id; this.label=label; this.kind=kind; this.input=input; this.action=action; this.drawableRes=drawableRes; widthDp=w; heightDp=h; portraitX=px; portraitY=py; landscapeX=lx; landscapeY=ly; defaultVisible=visible; }
        /**
         * First asks ControlLayoutDefaults for a fixed value for this system, orientation and item
         * id, and returns it when it is non-null. Otherwise it uses the catalog coordinates for
         * the orientation, with 1f as the third argument and the item's default visibility. For
         * example, the Game Boy "a" button in landscape without an override yields (.87, .72, 1f,
         * true).
         */
        ControlLayoutStore.Value defaultValue(ControlLayoutStore.Orientation orientation) { ControlLayoutStore.Value fixed = ControlLayoutDefaults.value(systemKey, orientation, id); if (fixed != null) return fixed; boolean portrait=orientation==ControlLayoutStore.Orientation.PORTRAIT; return new ControlLayoutStore.Value(portrait?portraitX:landscapeX,portrait?portraitY:landscapeY,1f,defaultVisible); }
    }
    /**
     * CHIP8_0 to CHIP8_F cover the 16 keys that chip8() maps from its labels array.
     */
    public enum Input { UP,DOWN,LEFT,RIGHT,A,B,X,Y,L,R,SELECT,START,C,ONE,TWO,OPTION,SQUARE,TRIANGLE,CIRCLE,CROSS,L1,L2,R1,R2,CHIP8_0,CHIP8_1,CHIP8_2,CHIP8_3,CHIP8_4,CHIP8_5,CHIP8_6,CHIP8_7,CHIP8_8,CHIP8_9,CHIP8_A,CHIP8_B,CHIP8_C,CHIP8_D,CHIP8_E,CHIP8_F }
    /**
     * FPS is the only action added outside baseActions, and it is created hidden.
     */
    public enum Action { PAUSE,AUTO,RECORD,REPLAY,FULLSCREEN,STRETCH,SAVE,LOAD,FPS }
}
