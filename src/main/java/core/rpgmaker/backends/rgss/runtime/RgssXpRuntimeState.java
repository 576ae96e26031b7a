/*
 * Holds the mutable state of an RGSS XP runtime: switches, variables, inventory, party and actor
 * data, pictures, event states, screen, audio, timer and player flags. It round-trips that state
 * through a java.util.Properties object. Collection accessors hand out the live maps and sets, so
 * callers change them in place, while scalar fields go through setters that clamp their values.
 * writeTo emits flat keys using RgssXpStateCodec helpers plus hand-built comma tuples for events
 * and pictures; readFrom calls clear() first and then rebuilds every field, falling back to
 * defaults for missing or malformed keys. Audio commands form a transient queue that is filled by
 * queueAudio, emptied by drainAudioCommands or clear, and never written to properties.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Persisted RGSS XP runtime state for on-map/menu data, written to and read
 * from a properties file.
 */
public final class RgssXpRuntimeState {

	/**
	 * The collections are final and handed out live, so clear() and readFrom empty and refill them
	 * in place rather than replacing them. References that callers keep therefore stay valid
	 * across a reload.
	 */
	private final Map<Integer, Boolean> switches = new HashMap<>();
	private final Map<Integer, Integer> variables = new HashMap<>();
	private final Map<Integer, String> textVariables = new HashMap<>();
	/**
	 * Keyed by a string that callers build; the key format is not checked here and round-trips
	 * unchanged through writeBooleanStringMap/readBooleanStringMap.
	 */
	private final Map<String, Boolean> selfSwitches = new HashMap<>();
	private final Map<Integer, Integer> items = new HashMap<>();
	private final Map<Integer, String> itemNames = new HashMap<>();
	private final Map<Integer, Integer> weapons = new HashMap<>();
	private final Map<Integer, Integer> armors = new HashMap<>();
	private final Map<Integer, Boolean> partyMembers = new HashMap<>();
	private final Map<Integer, String> partyMemberNames = new HashMap<>();
	private final Map<Integer, Integer> partyLevels = new HashMap<>();
	private final Map<Integer, Integer> partyHp = new HashMap<>();
	private final Map<Integer, Integer> partyMaxHp = new HashMap<>();
	private final Map<Integer, Integer> partySp = new HashMap<>();
	private final Map<Integer, Integer> partyMaxSp = new HashMap<>();
	private final Map<Integer, Integer> partyExp = new HashMap<>();
	private final Map<Integer, String> partyStatus = new HashMap<>();
	private final Map<String, Integer> partyParameters = new HashMap<>();
	private final Map<String, Boolean> actorSkills = new HashMap<>();
	private final Map<Integer, String> hleSkillNames = new HashMap<>();
	private final Map<String, Integer> battleMovePp = new HashMap<>();
	private final Map<String, Integer> actorEquipment = new HashMap<>();
	private final Map<Integer, String> actorNames = new HashMap<>();
	private final Map<Integer, Integer> actorClasses = new HashMap<>();
	private final Map<Integer, String> actorCharacters = new HashMap<>();
	/**
	 * Iteration follows insertion order. After readFrom, that order is whatever order
	 * stringPropertyNames yields, which the Properties API does not define.
	 */
	private final Map<Integer, RgssPictureState> pictures = new LinkedHashMap<>();
	private final Map<Integer, RgssCharacterState> eventStates = new HashMap<>();
	/**
	 * eraseEvent and readIntegerSet only ever add positive ids, but code using erasedEvents()
	 * directly can add any value.
	 */
	private final Set<Integer> erasedEvents = new HashSet<>();
	/**
	 * Not persisted: writeTo skips it and readFrom discards it through clear().
	 */
	private final List<RgssAudioCommand> audioCommands = new ArrayList<>();

	/**
	 * Never null, because setScreenState and clear() both fall back to RgssScreenState.DEFAULT.
	 */
	private RgssScreenState screenState = RgssScreenState.DEFAULT;
	/**
	 * The three audio summaries may be null, and clear() sets them to null; writeAudioFile and
	 * readAudioFile must accept that.
	 */
	private RgssAudioFileSummary battleBgm;
	private RgssAudioFileSummary currentBgs;
	private RgssAudioFileSummary memorizedBgs;
	private int gold;
	/**
	 * Whole seconds left, plus frames counted up toward the next one-second decrement in
	 * tickTimerFrame.
	 */
	private int timerSeconds;
	private int timerFrameRemainder;
	private boolean timerRunning;
	private boolean saveAllowed = true;
	private boolean menuAllowed = true;
	private boolean playerTransparent;
	private boolean playerRouteThrough;
	private boolean playerDirectionFixed;
	/**
	 * Kept within 1..6 by setPlayerMoveSpeed and readFrom; clear() restores 4.
	 */
	private int playerMoveSpeed = 4;
	private int lastLearnedHleSkillId;

	/**
	 * Returns the live map, so a caller's puts and removes go straight into this state and into
	 * the next writeTo.
	 */
	public Map<Integer, Boolean> switches() {
		return switches;
	}

	public Map<Integer, Integer> variables() {
		return variables;
	}

	public Map<Integer, String> textVariables() {
		return textVariables;
	}

	public Map<String, Boolean> selfSwitches() {
		return selfSwitches;
	}

	public Map<Integer, Integer> items() {
		return items;
	}

	public Map<Integer, String> itemNames() {
		return itemNames;
	}

	public Map<Integer, Integer> weapons() {
		return weapons;
	}

	public Map<Integer, Integer> armors() {
		return armors;
	}

	public Map<Integer, Boolean> partyMembers() {
		return partyMembers;
	}

	public Map<Integer, String> partyMemberNames() {
		return partyMemberNames;
	}

	public Map<Integer, Integer> partyLevels() {
		return partyLevels;
	}

	public Map<Integer, Integer> partyHp() {
		return partyHp;
	}

	public Map<Integer, Integer> partyMaxHp() {
		return partyMaxHp;
	}

	public Map<Integer, Integer> partySp() {
		return partySp;
	}

	public Map<Integer, Integer> partyMaxSp() {
		return partyMaxSp;
	}

	public Map<Integer, Integer> partyExp() {
		return partyExp;
	}

	public Map<Integer, String> partyStatus() {
		return partyStatus;
	}

	public Map<String, Integer> partyParameters() {
		return partyParameters;
	}

	public Map<String, Boolean> actorSkills() {
		return actorSkills;
	}

	public Map<Integer, String> hleSkillNames() {
		return hleSkillNames;
	}

	public Map<String, Integer> battleMovePp() {
		return battleMovePp;
	}

	public Map<String, Integer> actorEquipment() {
		return actorEquipment;
	}

	public Map<Integer, String> actorNames() {
		return actorNames;
	}

	public Map<Integer, Integer> actorClasses() {
		return actorClasses;
	}

	public Map<Integer, String> actorCharacters() {
		return actorCharacters;
	}

	public Map<Integer, RgssPictureState> pictures() {
		return pictures;
	}

	public Map<Integer, RgssCharacterState> eventStates() {
		return eventStates;
	}

	/**
	 * Returns the live set; adding to it directly bypasses the positive-id check in eraseEvent.
	 */
	public Set<Integer> erasedEvents() {
		return erasedEvents;
	}

	public RgssScreenState screenState() {
		return screenState;
	}

	public RgssAudioFileSummary battleBgm() {
		return battleBgm;
	}

	public RgssAudioFileSummary currentBgs() {
		return currentBgs;
	}

	public RgssAudioFileSummary memorizedBgs() {
		return memorizedBgs;
	}

	public int gold() {
		return gold;
	}

	public int timerSeconds() {
		return timerSeconds;
	}

	public int timerFrameRemainder() {
		return timerFrameRemainder;
	}

	public boolean timerRunning() {
		return timerRunning;
	}

	public boolean saveAllowed() {
		return saveAllowed;
	}

	public boolean menuAllowed() {
		return menuAllowed;
	}

	public boolean playerTransparent() {
		return playerTransparent;
	}

	public boolean playerRouteThrough() {
		return playerRouteThrough;
	}

	public boolean playerDirectionFixed() {
		return playerDirectionFixed;
	}

	public int playerMoveSpeed() {
		return playerMoveSpeed;
	}

	public int lastLearnedHleSkillId() {
		return lastLearnedHleSkillId;
	}

	public void setGold(int gold) {
		// Floors at 0 with no upper cap; for example setGold(-5) stores 0.
		this.gold = Math.max(0, gold);
	}

	public void addGold(int amount) {
		// The sum is plain int arithmetic. With gold 50, addGold(-80) yields -30 and stores 0; a
		// sum that wraps past Integer.MAX_VALUE turns negative and is also stored as 0.
		setGold(this.gold + amount);
	}

	/**
	 * Running is kept only if the clamped seconds are positive, so setTimer(0, 10, true) leaves
	 * the timer stopped. frameRemainder is floored at 0 but not capped below 60.
	 */
	public void setTimer(int seconds, int frameRemainder, boolean running) {
		this.timerSeconds = Math.max(0, seconds);
		this.timerFrameRemainder = Math.max(0, frameRemainder);
		this.timerRunning = running && this.timerSeconds > 0;
	}

	public void startTimer(int seconds) {
		// Starts from a zero frame count, so the first second lasts a full 60 ticks.
		setTimer(seconds, 0, true);
	}

	public void stopTimer() {
		// Leaves seconds and frames as they are; setTimer with running=true resumes from them.
		this.timerRunning = false;
	}

	/**
	 * Each call adds one frame, and every 60th frame removes one second. With seconds 2 and
	 * remainder 59, one tick reaches 60, resets the remainder to 0 and leaves 1 second. A
	 * remainder already above 59 still costs only one second on the next tick.
	 */
	public void tickTimerFrame() {
		if (!timerRunning || timerSeconds <= 0) {
			return;
		}
		timerFrameRemainder++;
		if (timerFrameRemainder < 60) {
			return;
		}
		timerFrameRemainder = 0;
		timerSeconds = Math.max(0, timerSeconds - 1);
		// Reaching zero stops the timer, so later ticks return early at the first guard.
		if (timerSeconds == 0) {
			timerRunning = false;
		}
	}

	public void setSaveAllowed(boolean saveAllowed) {
		this.saveAllowed = saveAllowed;
	}

	public void setMenuAllowed(boolean menuAllowed) {
		this.menuAllowed = menuAllowed;
	}

	public void setPlayerTransparent(boolean playerTransparent) {
		this.playerTransparent = playerTransparent;
	}

	public void setPlayerRouteThrough(boolean playerRouteThrough) {
		this.playerRouteThrough = playerRouteThrough;
	}

	public void setPlayerDirectionFixed(boolean playerDirectionFixed) {
		this.playerDirectionFixed = playerDirectionFixed;
	}

	public void setPlayerMoveSpeed(int playerMoveSpeed) {
		// Out-of-range speeds are pulled to the nearest bound, so 9 becomes 6 and 0 becomes 1.
		this.playerMoveSpeed = clamp(playerMoveSpeed, 1, 6);
	}

	public void setLastLearnedHleSkillId(int lastLearnedHleSkillId) {
		this.lastLearnedHleSkillId = Math.max(0, lastLearnedHleSkillId);
	}

	public void eraseEvent(int eventId) {
		// Zero and negative ids are ignored, and erasing the same id twice has no further effect.
		if (eventId > 0) {
			erasedEvents.add(eventId);
		}
	}

	public boolean isEventErased(int eventId) {
		return erasedEvents.contains(eventId);
	}

	public void setScreenState(RgssScreenState state) {
		// A null state falls back to DEFAULT, keeping screenState non-null for writeTo.
		this.screenState = state == null ? RgssScreenState.DEFAULT : state;
	}

	public void setBattleBgm(RgssAudioFileSummary battleBgm) {
		this.battleBgm = battleBgm;
	}

	public void setCurrentBgs(RgssAudioFileSummary currentBgs) {
		this.currentBgs = currentBgs;
	}

	public void memorizeCurrentBgs() {
		// Copies the reference, so a null current BGS makes the memorized one null as well.
		this.memorizedBgs = currentBgs;
	}

	public void queueAudio(RgssAudioCommand.Kind kind, RgssAudioFileSummary file) {
		// Play commands need a non-empty file; other commands are always queued.
		if ((kind == RgssAudioCommand.Kind.PLAY_BGM
				|| kind == RgssAudioCommand.Kind.PLAY_BGS
				|| kind == RgssAudioCommand.Kind.PLAY_ME
				|| kind == RgssAudioCommand.Kind.PLAY_SE)
				&& (file == null || file.isEmpty())) {
			return;
		}
		// The queue keeps call order and keeps duplicates; nothing is merged or dropped once a
		// command passes the check above.
		audioCommands.add(new RgssAudioCommand(kind, file));
	}

	public List<RgssAudioCommand> drainAudioCommands() {
		// The copy is taken before the clear, so the caller receives every pending command in
		// order, each command is handed out only once, and later queueAudio calls do not touch the
		// returned list.
		List<RgssAudioCommand> drained = new ArrayList<>(audioCommands);
		audioCommands.clear();
		return drained;
	}

	/**
	 * Only sets keys and never removes any. Reusing a Properties that already holds event.* or
	 * picture.* entries leaves stale ones beside the new ones, and readFrom would load them.
	 * Booleans are written as "1"/"0", which readFrom expects.
	 */
	public void writeTo(Properties out) {
		out.setProperty("gold", Integer.toString(gold));
		out.setProperty("timerSeconds", Integer.toString(timerSeconds));
		out.setProperty("timerFrameRemainder", Integer.toString(timerFrameRemainder));
		out.setProperty("timerRunning", timerRunning ? "1" : "0");
		out.setProperty("saveAllowed", saveAllowed ? "1" : "0");
		out.setProperty("menuAllowed", menuAllowed ? "1" : "0");
		out.setProperty("playerTransparent", playerTransparent ? "1" : "0");
		out.setProperty("playerRouteThrough", playerRouteThrough ? "1" : "0");
		out.setProperty("playerDirectionFixed", playerDirectionFixed ? "1" : "0");
		out.setProperty("playerMoveSpeed", Integer.toString(playerMoveSpeed));
		out.setProperty("lastLearnedHleSkillId", Integer.toString(lastLearnedHleSkillId));
		RgssXpStateCodec.writeColorTone(out, "screen.tone", screenState.tone());
		RgssXpStateCodec.writeColorTone(out, "screen.flash", screenState.flashColor());
		out.setProperty("screen.fadeAlpha", Integer.toString(screenState.fadeAlpha()));
		out.setProperty("screen.shakePower", Integer.toString(screenState.shakePower()));
		out.setProperty("screen.weatherType", Integer.toString(screenState.weatherType()));
		RgssXpStateCodec.writeAudioFile(out, "battleBgm", battleBgm);
		RgssXpStateCodec.writeAudioFile(out, "currentBgs", currentBgs);
		RgssXpStateCodec.writeAudioFile(out, "memorizedBgs", memorizedBgs);
		// Written even when the set is empty, so the key always exists after writeTo.
		out.setProperty("erasedEvents", RgssXpStateCodec.joinIntegers(erasedEvents));
		// Events and pictures use one key per entry ("event.<id>", "picture.<slot>") with comma
		// tuples that readEventStates and readPictures parse by position.
		writeEventStates(out);
		writePictures(out);
		RgssXpStateCodec.writeBooleanMap(out, "switch", switches);
		RgssXpStateCodec.writeIntegerMap(out, "variable", variables);
		RgssXpStateCodec.writeStringMap(out, "textVariable", textVariables);
		RgssXpStateCodec.writeBooleanStringMap(out, "selfSwitch", selfSwitches);
		RgssXpStateCodec.writeIntegerMap(out, "item", items);
		RgssXpStateCodec.writeStringMap(out, "itemName", itemNames);
		RgssXpStateCodec.writeIntegerMap(out, "weapon", weapons);
		RgssXpStateCodec.writeIntegerMap(out, "armor", armors);
		RgssXpStateCodec.writeBooleanMap(out, "party", partyMembers);
		RgssXpStateCodec.writeStringMap(out, "partyName", partyMemberNames);
		RgssXpStateCodec.writeIntegerMap(out, "partyLevel", partyLevels);
		RgssXpStateCodec.writeIntegerMap(out, "partyHp", partyHp);
		RgssXpStateCodec.writeIntegerMap(out, "partyMaxHp", partyMaxHp);
		RgssXpStateCodec.writeIntegerMap(out, "partySp", partySp);
		RgssXpStateCodec.writeIntegerMap(out, "partyMaxSp", partyMaxSp);
		RgssXpStateCodec.writeIntegerMap(out, "partyExp", partyExp);
		RgssXpStateCodec.writeStringMap(out, "partyStatus", partyStatus);
		RgssXpStateCodec.writeIntegerStringMap(out, "partyParam", partyParameters);
		RgssXpStateCodec.writeBooleanStringMap(out, "actorSkill", actorSkills);
		RgssXpStateCodec.writeStringMap(out, "hleSkillName", hleSkillNames);
		RgssXpStateCodec.writeIntegerStringMap(out, "battleMovePp", battleMovePp);
		RgssXpStateCodec.writeIntegerStringMap(out, "actorEquip", actorEquipment);
		RgssXpStateCodec.writeIntegerMap(out, "actorClass", actorClasses);
		RgssXpStateCodec.writeStringMap(out, "actorName", actorNames);
		RgssXpStateCodec.writeStringMap(out, "actorCharacter", actorCharacters);
	}

	public void readFrom(Properties in) {
		// Clearing first means any key absent from the input ends up at its default value, and
		// nothing from the previous state survives, including queued audio.
		clear();
		gold = Math.max(0, RgssXpStateCodec.readInt(in, "gold", 0));
		timerSeconds = Math.max(0, RgssXpStateCodec.readInt(in, "timerSeconds", 0));
		timerFrameRemainder = Math.max(0, RgssXpStateCodec.readInt(in, "timerFrameRemainder", 0));
		// The timer counts as running only for the exact value "1" with positive seconds, the same
		// rule setTimer applies.
		timerRunning = "1".equals(in.getProperty("timerRunning")) && timerSeconds > 0;
		// Save and menu default to allowed: any value other than "0", including a missing key,
		// gives true. The three player flags below need exactly "1", which matches the defaults in
		// clear().
		saveAllowed = !"0".equals(in.getProperty("saveAllowed"));
		menuAllowed = !"0".equals(in.getProperty("menuAllowed"));
		playerTransparent = "1".equals(in.getProperty("playerTransparent"));
		playerRouteThrough = "1".equals(in.getProperty("playerRouteThrough"));
		playerDirectionFixed = "1".equals(in.getProperty("playerDirectionFixed"));
		// A missing or unparsable speed becomes 4, and stored values outside 1..6 are pulled to
		// the nearest bound.
		playerMoveSpeed = clamp(RgssXpStateCodec.readInt(in, "playerMoveSpeed", 4), 1, 6);
		lastLearnedHleSkillId = Math.max(0, RgssXpStateCodec.readInt(in, "lastLearnedHleSkillId", 0));
		// Unlike the scalar fields above, the screen values are passed through without clamping.
		screenState = new RgssScreenState(
				RgssXpStateCodec.readColorTone(in, "screen.tone"),
				RgssXpStateCodec.readColorTone(in, "screen.flash"),
				RgssXpStateCodec.readInt(in, "screen.fadeAlpha", 0),
				RgssXpStateCodec.readInt(in, "screen.shakePower", 0),
				RgssXpStateCodec.readInt(in, "screen.weatherType", 0));
		battleBgm = RgssXpStateCodec.readAudioFile(in, "battleBgm");
		currentBgs = RgssXpStateCodec.readAudioFile(in, "currentBgs");
		memorizedBgs = RgssXpStateCodec.readAudioFile(in, "memorizedBgs");
		// A missing key reads as an empty string, which readIntegerSet turns into an empty set.
		readIntegerSet(in.getProperty("erasedEvents", ""), erasedEvents);
		readEventStates(in);
		readPictures(in);
		RgssXpStateCodec.readBooleanMap(in, "switch", switches);
		RgssXpStateCodec.readIntegerMap(in, "variable", variables);
		RgssXpStateCodec.readStringMap(in, "textVariable", textVariables);
		RgssXpStateCodec.readBooleanStringMap(in, "selfSwitch", selfSwitches);
		RgssXpStateCodec.readIntegerMap(in, "item", items);
		RgssXpStateCodec.readStringMap(in, "itemName", itemNames);
		RgssXpStateCodec.readIntegerMap(in, "weapon", weapons);
		RgssXpStateCodec.readIntegerMap(in, "armor", armors);
		RgssXpStateCodec.readBooleanMap(in, "party", partyMembers);
		RgssXpStateCodec.readStringMap(in, "partyName", partyMemberNames);
		RgssXpStateCodec.readIntegerMap(in, "partyLevel", partyLevels);
		RgssXpStateCodec.readIntegerMap(in, "partyHp", partyHp);
		RgssXpStateCodec.readIntegerMap(in, "partyMaxHp", partyMaxHp);
		RgssXpStateCodec.readIntegerMap(in, "partySp", partySp);
		RgssXpStateCodec.readIntegerMap(in, "partyMaxSp", partyMaxSp);
		RgssXpStateCodec.readIntegerMap(in, "partyExp", partyExp);
		RgssXpStateCodec.readStringMap(in, "partyStatus", partyStatus);
		RgssXpStateCodec.readIntegerStringMap(in, "partyParam", partyParameters);
		RgssXpStateCodec.readBooleanStringMap(in, "actorSkill", actorSkills);
		RgssXpStateCodec.readStringMap(in, "hleSkillName", hleSkillNames);
		RgssXpStateCodec.readIntegerStringMap(in, "battleMovePp", battleMovePp);
		RgssXpStateCodec.readIntegerStringMap(in, "actorEquip", actorEquipment);
		RgssXpStateCodec.readIntegerMap(in, "actorClass", actorClasses);
		RgssXpStateCodec.readStringMap(in, "actorName", actorNames);
		RgssXpStateCodec.readStringMap(in, "actorCharacter", actorCharacters);
	}

	public void clear() {
		switches.clear();
		variables.clear();
		textVariables.clear();
		selfSwitches.clear();
		items.clear();
		itemNames.clear();
		weapons.clear();
		armors.clear();
		partyMembers.clear();
		partyMemberNames.clear();
		partyLevels.clear();
		partyHp.clear();
		partyMaxHp.clear();
		partySp.clear();
		partyMaxSp.clear();
		partyExp.clear();
		partyStatus.clear();
		partyParameters.clear();
		actorSkills.clear();
		hleSkillNames.clear();
		battleMovePp.clear();
		actorEquipment.clear();
		actorClasses.clear();
		actorNames.clear();
		actorCharacters.clear();
		pictures.clear();
		eventStates.clear();
		erasedEvents.clear();
		audioCommands.clear();
		screenState = RgssScreenState.DEFAULT;
		battleBgm = null;
		currentBgs = null;
		memorizedBgs = null;
		gold = 0;
		timerSeconds = 0;
		timerFrameRemainder = 0;
		timerRunning = false;
		saveAllowed = true;
		menuAllowed = true;
		playerTransparent = false;
		playerRouteThrough = false;
		playerDirectionFixed = false;
		playerMoveSpeed = 4;
		lastLearnedHleSkillId = 0;
	}

	/**
	 * Writes 13 comma-separated fields in the exact order that readEventStates indexes: position,
	 * direction, four flags and speeds, opacity, blend, on-top flag and three animation values.
	 * Booleans are written as 1/0.
	 */
	private void writeEventStates(Properties out) {
		for (Map.Entry<Integer, RgssCharacterState> entry : eventStates.entrySet()) {
			RgssCharacterState state = entry.getValue();
			out.setProperty("event." + entry.getKey(),
					state.x + ","
							+ state.y + ","
							+ state.direction + ","
							+ (state.through ? 1 : 0) + ","
							+ (state.directionFixed ? 1 : 0) + ","
							+ state.moveSpeed + ","
							+ state.moveFrequency + ","
							+ state.opacity + ","
							+ state.blendType + ","
							+ (state.alwaysOnTop ? 1 : 0) + ","
							+ state.animationId + ","
							+ state.animationFramesRemaining + ","
							+ state.animationFramesTotal);
		}
	}

	/**
	 * Writes eight fields; the slot lives only in the key, and readPictures passes it back to the
	 * constructor. The name goes through encodeString here and through decodeString on read.
	 */
	private void writePictures(Properties out) {
		for (Map.Entry<Integer, RgssPictureState> entry : pictures.entrySet()) {
			RgssPictureState state = entry.getValue();
			out.setProperty("picture." + entry.getKey(),
					RgssXpStateCodec.encodeString(state.name()) + ","
							+ state.origin() + ","
							+ state.x() + ","
							+ state.y() + ","
							+ state.zoomX() + ","
							+ state.zoomY() + ","
							+ state.opacity() + ","
							+ state.blendType());
		}
	}

	private void readEventStates(Properties in) {
		// Scans every property name, so the cost grows with the whole file and not only with the
		// event entries.
		for (String key : in.stringPropertyNames()) {
			if (!key.startsWith("event.")) {
				continue;
			}
			// A non-numeric id parses as -1 and is then skipped by the check below, as are zero
			// and negative ids.
			int eventId = parseInt(key.substring("event.".length()), -1);
			// Tuples shorter than 3 fields come back empty, and fields after the 13th are dropped.
			int[] values = readIntTupleFlexible(in.getProperty(key), 3, 13);
			if (eventId <= 0 || values.length < 3) {
				continue;
			}
			// Only position and direction come from the tuple here, with opacity 255. For example
			// "event.5=3,4,2" gives an event at (3,4) facing 2, with the other fields left at
			// their constructor values.
			RgssCharacterState state = new RgssCharacterState(values[0], values[1], values[2], 255, 0);
			// Tuples of 10 to 12 fields also restore flags, speeds, opacity, blend and the on-top
			// flag. Speeds are clamped to 1..6 and opacity to 0..255.
			if (values.length >= 10) {
				state.through = values[3] != 0;
				state.directionFixed = values[4] != 0;
				state.moveSpeed = clamp(values[5], 1, 6);
				state.moveFrequency = clamp(values[6], 1, 6);
				state.opacity = clamp(values[7], 0, 255);
				state.blendType = Math.max(0, values[8]);
				state.alwaysOnTop = values[9] != 0;
			}
			if (values.length >= 13) {
				state.animationId = Math.max(0, values[10]);
				state.animationFramesRemaining = Math.max(0, values[11]);
				// Total is raised to at least the remaining count; with 8 frames remaining and 5
				// total stored, total becomes 8.
				state.animationFramesTotal = Math.max(state.animationFramesRemaining, values[12]);
			}
			eventStates.put(eventId, state);
		}
	}

	private void readPictures(Properties in) {
		for (String key : in.stringPropertyNames()) {
			if (!key.startsWith("picture.")) {
				continue;
			}
			int slot = parseInt(key.substring("picture.".length()), -1);
			// The -1 limit keeps trailing empty fields, so a value ending in an empty blend field
			// still has eight parts. That field then falls back to 0.
			String[] parts = in.getProperty(key, "").split(",", -1);
			// Entries with fewer than eight fields or a non-positive slot are skipped, and fields
			// beyond the eighth are ignored.
			if (slot <= 0 || parts.length < 8) {
				continue;
			}
			// Unparsable numbers fall back to 0, except zoom, which falls back to 100, and
			// opacity, which falls back to 255.
			pictures.put(slot, new RgssPictureState(slot, RgssXpStateCodec.decodeString(parts[0]),
					parseInt(parts[1], 0), parseInt(parts[2], 0), parseInt(parts[3], 0),
					parseInt(parts[4], 100), parseInt(parts[5], 100), parseInt(parts[6], 255),
					parseInt(parts[7], 0)));
		}
	}

	/**
	 * Splits without a limit, so trailing empty parts are dropped. Unparsable parts read as 0 and
	 * are skipped with the non-positive values; for example "3,x,-2,7" adds 3 and 7.
	 */
	private static void readIntegerSet(String raw, Set<Integer> out) {
		String[] parts = (raw == null ? "" : raw).split(",");
		for (String part : parts) {
			int value = parseInt(part, 0);
			if (value > 0) {
				out.add(value);
			}
		}
	}

	/**
	 * Returns an empty array when the input is blank or has fewer than min fields, and truncates
	 * to max fields. Each unparsable field becomes 0, so "1,,2" with min 3 yields {1, 0, 2}.
	 */
	private static int[] readIntTupleFlexible(String raw, int min, int max) {
		if (raw == null || raw.isBlank()) {
			return new int[0];
		}
		String[] parts = raw.split(",", -1);
		if (parts.length < min) {
			return new int[0];
		}
		int count = Math.min(parts.length, max);
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = parseInt(parts[i], 0);
		}
		return values;
	}

	private static int parseInt(String raw, int fallback) {
		if (raw == null) {
			return fallback;
		}
		try {
			// Surrounding whitespace is trimmed, so " 12 " parses as 12; null, empty or
			// non-numeric text yields the fallback.
			return Integer.parseInt(raw.trim());
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static int clamp(int value, int min, int max) {
		// All callers pass min <= max; the value is pulled into that inclusive range, so clamp(9,
		// 1, 6) gives 6.
		return Math.max(min, Math.min(max, value));
	}
}
