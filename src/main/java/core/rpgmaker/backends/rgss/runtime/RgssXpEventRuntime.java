/*
 * Interprets a flat list of event commands by moving an index through it and passing every side
 * effect to a Host callback object. executeCommands loops, calling executeFlowCommand for the
 * command at the current index. Each call returns a CommandResult that gives the next index,
 * whether game state changed, and whether the run is over. Block structure (conditional branches,
 * loops, choices, battle outcomes) is resolved by static search helpers that pair opening and
 * closing commands by indent level. When a command pauses, it hands the Host the index to resume
 * at through pauseEvent and ends the current run; resuming is left to the Host.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssEventCommandSummary;
import core.rpgmaker.backends.rgss.data.RgssEventSummary;

import java.io.IOException;
import java.util.List;

/**
 * Holds no state of its own apart from the Host, so one instance can run any number of command
 * lists in turn.
 */
public final class RgssXpEventRuntime {
    /**
     * Numeric event command codes as they appear in the command lists. The 4xx, 5xx and 6xx codes
     * mark branch arms, block ends or continuation lines that belong to an opening command.
     */
    private static final int COMMAND_SHOW_TEXT = 101;
    private static final int COMMAND_SHOW_CHOICES = 102;
    private static final int COMMAND_CHOICE_BRANCH = 402;
    private static final int COMMAND_CHOICE_CANCEL = 403;
    private static final int COMMAND_CHOICE_END = 404;
    private static final int COMMAND_INPUT_NUMBER = 103;
    private static final int COMMAND_CHANGE_TEXT_OPTIONS = 104;
    private static final int COMMAND_BUTTON_INPUT_PROCESSING = 105;
    private static final int COMMAND_WAIT = 106;
    private static final int COMMAND_COMMENT = 108;
    private static final int COMMAND_CONDITIONAL_BRANCH = 111;
    private static final int COMMAND_ELSE = 411;
    private static final int COMMAND_BRANCH_END = 412;
    private static final int COMMAND_LOOP = 112;
    private static final int COMMAND_REPEAT_ABOVE = 413;
    private static final int COMMAND_BREAK_LOOP = 113;
    private static final int COMMAND_EXIT_EVENT_PROCESSING = 115;
    private static final int COMMAND_ERASE_EVENT = 116;
    private static final int COMMAND_CALL_COMMON_EVENT = 117;
    private static final int COMMAND_LABEL = 118;
    private static final int COMMAND_JUMP_TO_LABEL = 119;
    private static final int COMMAND_CONTROL_SWITCHES = 121;
    private static final int COMMAND_CONTROL_VARIABLES = 122;
    private static final int COMMAND_CONTROL_SELF_SWITCH = 123;
    private static final int COMMAND_CONTROL_TIMER = 124;
    private static final int COMMAND_CHANGE_GOLD = 125;
    private static final int COMMAND_CHANGE_ITEMS = 126;
    private static final int COMMAND_CHANGE_WEAPONS = 127;
    private static final int COMMAND_CHANGE_ARMORS = 128;
    private static final int COMMAND_CHANGE_PARTY_MEMBER = 129;
    private static final int COMMAND_CHANGE_BATTLE_BGM = 132;
    private static final int COMMAND_CHANGE_SAVE_ACCESS = 134;
    private static final int COMMAND_CHANGE_MENU_ACCESS = 135;
    private static final int COMMAND_WAIT_FOR_MOVE_COMPLETION = 210;
    private static final int COMMAND_PLAY_BGM = 241;
    private static final int COMMAND_FADEOUT_BGM = 242;
    private static final int COMMAND_PLAY_BGS = 245;
    private static final int COMMAND_FADEOUT_BGS = 246;
    private static final int COMMAND_PLAY_ME = 249;
    private static final int COMMAND_PLAY_SE = 250;
    private static final int COMMAND_STOP_SE = 251;
    private static final int COMMAND_SHOW_PICTURE = 231;
    private static final int COMMAND_MOVE_PICTURE = 232;
    private static final int COMMAND_ERASE_PICTURE = 235;
    private static final int COMMAND_SET_WEATHER_EFFECTS = 236;
    private static final int COMMAND_FADEOUT_SCREEN = 221;
    private static final int COMMAND_FADEIN_SCREEN = 222;
    private static final int COMMAND_CHANGE_SCREEN_TONE = 223;
    private static final int COMMAND_SCREEN_FLASH = 224;
    private static final int COMMAND_SCREEN_SHAKE = 225;
    private static final int COMMAND_CHANGE_MAP_SETTINGS = 204;
    private static final int COMMAND_CHANGE_FOG_COLOR_TONE = 205;
    private static final int COMMAND_CHANGE_FOG_OPACITY = 206;
    private static final int COMMAND_SHOW_ANIMATION = 207;
    private static final int COMMAND_CHANGE_TRANSPARENT_FLAG = 208;
    private static final int COMMAND_TRANSFER_PLAYER = 201;
    private static final int COMMAND_SET_EVENT_LOCATION = 202;
    private static final int COMMAND_SCROLL_MAP = 203;
    private static final int COMMAND_SET_MOVE_ROUTE = 209;
    private static final int COMMAND_MOVE_ROUTE_STEP = 509;
    private static final int COMMAND_CHANGE_HP = 311;
    private static final int COMMAND_CHANGE_SP = 312;
    private static final int COMMAND_CHANGE_STATE = 313;
    private static final int COMMAND_RECOVER_ALL = 314;
    private static final int COMMAND_CHANGE_EXP = 315;
    private static final int COMMAND_CHANGE_LEVEL = 316;
    private static final int COMMAND_CHANGE_PARAMETERS = 317;
    private static final int COMMAND_CHANGE_NAME = 318;
    private static final int COMMAND_CHANGE_CLASS = 319;
    private static final int COMMAND_CHANGE_SKILLS = 320;
    private static final int COMMAND_CHANGE_EQUIPMENT = 321;
    private static final int COMMAND_CHANGE_ACTOR_GRAPHIC = 322;
    private static final int COMMAND_SHOP_PROCESSING = 302;
    private static final int COMMAND_SCRIPT = 355;
    private static final int COMMAND_SCRIPT_CONTINUATION = 655;
    private static final int COMMAND_COMMENT_CONTINUATION = 408;
    private static final int COMMAND_BATTLE_LOSE_BRANCH = 603;
    private static final int COMMAND_BATTLE_ESCAPE_BRANCH = 602;
    private static final int COMMAND_BATTLE_PROCESSING = 301;
    private static final int COMMAND_BATTLE_WIN_BRANCH = 601;
    private static final int COMMAND_BATTLE_CANCEL_BRANCH = 604;
    private static final int COMMAND_BATTLE_BRANCH_END = 604;
    private static final int COMMAND_RETURN_TO_TITLE_SCREEN = 354;

    /**
     * Receives every side effect, pause, wait and diagnostic. The runtime itself only decides
     * which command runs next.
     */
    private final Host host;

    public RgssXpEventRuntime(Host host) {
        this.host = host;
    }

    /**
     * Returns true when the run finished (a pausing, waiting or terminating command, or the step
     * limit) and otherwise whether any state-changing command ran before the list was exhausted. A
     * negative start is treated as 0.
     */
    public boolean executeCommands(RgssEventSummary event, List<RgssEventCommandSummary> commands, int start) throws IOException {
        // Each pass through the loop counts as one step, including structural markers and jumps. A
        // Loop/Repeat Above pair that never breaks therefore ends at the host's step limit instead
        // of spinning forever.
        int index = Math.max(0, start);
        boolean ranCommand = false;
        int steps = 0;
        while (index < commands.size()) {
            steps++;
            // The limit is checked before the command runs. With maxEventSteps() of 3, for
            // example, at most three commands execute and the fourth pass calls onEventStepLimit
            // and returns true.
            if (steps > host.maxEventSteps()) {
                host.onEventStepLimit();
                return true;
            }
            CommandResult result = executeFlowCommand(event, commands, index, commands.get(index));
            // Once any command reports a state change, the flag stays set for the rest of the run.
            ranCommand = ranCommand || result.ranStateCommand;
            // A finished result stops the run at once and its nextIndex is ignored; any resume
            // point has already been handed to the Host by then.
            if (result.finished) {
                return true;
            }
            // Clamping keeps a negative index from a jump helper from underflowing the list. An
            // index at or past the end simply ends the loop.
            index = Math.max(0, result.nextIndex);
        }
        return ranCommand;
    }

    /**
     * Dispatches on the command code in a fixed order, and the first matching branch wins.
     * Reordering these checks changes which handler a code reaches, because some codes satisfy
     * more than one test.
     */
    private CommandResult executeFlowCommand(
            RgssEventSummary event,
            List<RgssEventCommandSummary> commands,
            int index,
            RgssEventCommandSummary command
    ) throws IOException {
        // A failed condition jumps past the matching Else or Branch End at the same indent. For
        // example, with Branch at 4, Else at 7 and Branch End at 10 (all the same indent), a false
        // test resumes at 8, the first command of the else body.
        if (command.code() == COMMAND_CONDITIONAL_BRANCH) {
            boolean passed = host.evaluateConditionalBranch(event, command);
            if (!passed) {
                return CommandResult.continueAt(findElseOrBranchEnd(commands, index) + 1);
            }
            // When the host asks for it, a passing condition still ends this run, with the event
            // resuming at the first body command. If the branch is the last command, nothing is
            // saved to resume.
            if (host.shouldPauseAfterConditionalBranch()) {
                if (index + 1 < commands.size()) {
                    host.pauseEvent(event, commands, index + 1);
                }
                return CommandResult.finish();
            }
            return CommandResult.continueAt(index + 1);
        }
        // An Else is reached only by running off the end of a passing body, so the else body is
        // skipped by jumping past the matching Branch End.
        if (command.code() == COMMAND_ELSE) {
            return CommandResult.continueAt(findBranchEnd(commands, index) + 1);
        }
        // Closing markers and the Loop opener have no effect of their own and simply fall through
        // to the next command.
        if (command.code() == COMMAND_BRANCH_END
                || command.code() == COMMAND_LOOP
                || command.code() == COMMAND_CHOICE_END
                || command.code() == COMMAND_BATTLE_BRANCH_END) {
            return CommandResult.continueAt(index + 1);
        }
        // Leaves the innermost enclosing loop by resuming just after its Repeat Above.
        if (command.code() == COMMAND_BREAK_LOOP) {
            return CommandResult.continueAt(findRepeatAbove(commands, index) + 1);
        }
        // findLoopStart returns the index one before the Loop, so adding 1 lands on the Loop
        // marker itself, which then falls through into the loop body.
        if (command.code() == COMMAND_REPEAT_ABOVE) {
            return CommandResult.continueAt(findLoopStart(commands, index) + 1);
        }
        // Reaching a choice arm in sequence means the previously selected arm's body has ended, so
        // execution skips to the end of the choice block.
        if (command.code() == COMMAND_CHOICE_BRANCH || command.code() == COMMAND_CHOICE_CANCEL) {
            return CommandResult.continueAt(findChoiceEnd(commands, index) + 1);
        }
        // An arm whose outcome differs from the last battle result jumps to the next arm or block
        // end at the same indent. findNextBattleBranchOrEnd returns one less than that command, so
        // the +1 lands on it and it is tested in turn.
        if (isBattleBranch(command.code())) {
            int expectedResult = battleBranchResult(command.code());
            if (expectedResult != host.lastBattleResult()) {
                return CommandResult.continueAt(findNextBattleBranchOrEnd(commands, index) + 1);
            }
            return CommandResult.continueAt(index + 1);
        }
        // The host reports the index after the text it displayed, and that index becomes the
        // resume point. Text at the end of the list still ends the run, with no resume point.
        if (command.code() == COMMAND_SHOW_TEXT) {
            int nextIndex = host.executeShowText(commands, index);
            if (nextIndex < commands.size()) {
                host.pauseEvent(event, commands, nextIndex);
            }
            return CommandResult.finish();
        }
        // Ends the run without saving a resume point here; continuing after the player's choice is
        // left to executeShowChoices.
        if (command.code() == COMMAND_SHOW_CHOICES) {
            host.executeShowChoices(event, commands, index);
            return CommandResult.finish();
        }
        // Background defaults to 2 and is forced into 0..2. The window is visible only when
        // parameter 1 is 0, which is also its default.
        if (command.code() == COMMAND_CHANGE_TEXT_OPTIONS) {
            int background = clamp(command.intParameter(0, 2), 0, 2);
            boolean windowVisible = command.intParameter(1, 0) == 0;
            host.changeTextOptions(background, windowVisible);
            return CommandResult.ranAndContinueAt(index + 1);
        }
        if (command.code() == COMMAND_WAIT) {
            // The frame count is at least 1, so a zero or negative parameter still waits one
            // frame.
            int frames = Math.max(1, command.intParameter(0, 1));
            // The resume point is saved before the wait is queued. A Wait that is the last command
            // still waits but leaves nothing to resume.
            if (index + 1 < commands.size()) {
                host.pauseEvent(event, commands, index + 1);
            }
            host.waitFrames(frames, "wait:" + frames);
            return CommandResult.finish();
        }
        // Parameter 0 is the variable that receives the button code.
        if (command.code() == COMMAND_BUTTON_INPUT_PROCESSING) {
            int variableId = command.intParameter(0, 0);
            int inputCode = host.latestTriggeredInputCode();
            // A code of 0 means no button was triggered. The event is paused on this same command,
            // so the check repeats after a one-frame wait until a button arrives.
            if (inputCode == 0) {
                host.pauseEvent(event, commands, index);
                host.waitFrames(1, null);
                host.onButtonInputWait(variableId);
                return CommandResult.finish();
            }
            // Once a button is seen, its code is stored in the variable and execution continues in
            // the same run.
            host.setVariableValue(variableId, inputCode);
            host.onButtonInput(variableId, inputCode);
            return CommandResult.ranAndContinueAt(index + 1);
        }
        // Does not wait for player entry. It only clamps the variable's current value to what the
        // given number of digits can hold and reports it.
        if (command.code() == COMMAND_INPUT_NUMBER) {
            int variableId = command.intParameter(0, 0);
            // Digits are held to 1..8, so max (10 to the power of digits) is at most 100000000 and
            // stays within int range.
            int digits = clamp(command.intParameter(1, 1), 1, 8);
            int max = 1;
            for (int digitIndex = 0; digitIndex < digits; digitIndex++) {
                max *= 10;
            }
            // For 3 digits, max is 1000 and the stored value is clamped to 0..999; a value of -5
            // becomes 0 and 1234 becomes 999.
            int currentValue = clamp(host.variableValue(variableId), 0, max - 1);
            host.setVariableValue(variableId, currentValue);
            host.onNumberInputPreserve(variableId, currentValue, digits);
            return CommandResult.ranAndContinueAt(index + 1);
        }
        // The host may queue wait frames while handling this command. Only then, and only when a
        // later command exists, does the event pause to resume after it.
        if (command.code() == COMMAND_WAIT_FOR_MOVE_COMPLETION) {
            host.executeWaitForMoveCompletion(command);
            if (host.hasPendingWaitFrames() && index + 1 < commands.size()) {
                host.pauseEvent(event, commands, index + 1);
                return CommandResult.finish();
            }
            return CommandResult.ranAndContinueAt(index + 1);
        }
        // Picture, screen and audio commands report through their boolean whether they ran, and
        // execution always moves on to the next command.
        if (isPictureCommand(command.code())) {
            return commandResult(index, host.executePictureCommand(command));
        }
        if (isScreenCommand(command.code())) {
            return commandResult(index, host.executeScreenCommand(command));
        }
        if (isAudioCommand(command.code())) {
            return commandResult(index, host.executeAudioCommand(command));
        }
        if (command.code() == COMMAND_CONTROL_SWITCHES) {
            return commandResult(index, host.executeControlSwitches(command));
        }
        if (command.code() == COMMAND_CONTROL_VARIABLES) {
            return commandResult(index, host.executeControlVariables(event, command));
        }
        if (command.code() == COMMAND_CONTROL_SELF_SWITCH) {
            return commandResult(index, host.executeControlSelfSwitch(event, command));
        }
        // Jumps to the first Label in the list whose text matches, searching from the top whatever
        // the indent. Execution resumes after the label, and the label command itself is not run
        // again.
        if (command.code() == COMMAND_JUMP_TO_LABEL) {
            int labelIndex = findLabel(commands, command.textParameter(0, ""));
            if (labelIndex >= 0) {
                return CommandResult.continueAt(labelIndex + 1);
            }
            // An unknown label is reported and ends the run, with no resume point saved.
            host.onMissingLabel(command.textParameter(0, ""));
            return CommandResult.finish();
        }
        // Erase Event and Exit Event Processing both end the run after the host acts, with no
        // resume point saved.
        if (command.code() == COMMAND_ERASE_EVENT) {
            host.eraseEvent(event);
            return CommandResult.finish();
        }
        if (command.code() == COMMAND_EXIT_EVENT_PROCESSING) {
            host.exitEventProcessing();
            return CommandResult.finish();
        }
        // This group shares one handler, and the pause option applies only when the command
        // actually ran and another command follows it.
        if (isInventoryPartySystemCommand(command.code())) {
            boolean ranCommand = host.executeInventoryPartySystemCommand(command);
            if (ranCommand && host.shouldPauseAfterInventoryPartySystemCommand() && index + 1 < commands.size()) {
                host.pauseEvent(event, commands, index + 1);
                return CommandResult.finish();
            }
            return commandResult(index, ranCommand);
        }
        // The host returns the index to continue from, which may lie beyond this command. That
        // index is used both as the resume point and as the next step.
        if (command.code() == COMMAND_SHOP_PROCESSING) {
            int nextIndex = host.executeShopProcessing(commands, index);
            if (host.shouldPauseAfterShopProcessing() && nextIndex < commands.size()) {
                host.pauseEvent(event, commands, nextIndex);
                return CommandResult.finish();
            }
            return CommandResult.ranAndContinueAt(nextIndex);
        }
        // Script commands follow the same pattern as shop processing: the host returns the next
        // index, and the host's pause option decides between pausing there and continuing.
        if (command.code() == COMMAND_SCRIPT) {
            int nextIndex = host.executeEventScript(event, commands, index);
            if (host.shouldPauseAfterScriptCommand() && nextIndex < commands.size()) {
                host.pauseEvent(event, commands, nextIndex);
                return CommandResult.finish();
            }
            return CommandResult.ranAndContinueAt(nextIndex);
        }
        if (command.code() == COMMAND_CALL_COMMON_EVENT) {
            return commandResult(index, host.executeCallCommonEvent(event, command));
        }
        if (command.code() == COMMAND_SET_EVENT_LOCATION) {
            return commandResult(index, host.executeSetEventLocation(event, command));
        }
        if (command.code() == COMMAND_SET_MOVE_ROUTE) {
            return commandResult(index, host.executeSetMoveRoute(event, command));
        }
        if (command.code() == COMMAND_TRANSFER_PLAYER) {
            return commandResult(index, host.executeTransferPlayer(command));
        }
        // Only codes not matched by any branch above reach this check. Each is reported to the
        // host and counted as a state-changing command, though no handler runs.
        if (isTemporarilyHandledNoOp(command.code())) {
            host.onTemporarilyHandledNoOp(command.code());
            return CommandResult.ranAndContinueAt(index + 1);
        }
        // Any other code is skipped silently and does not count as a state change.
        return CommandResult.continueAt(index + 1);
    }

    /**
     * Scans forward for the first Else or Branch End with the same indent as the command at start.
     * Deeper nested blocks are skipped because their markers carry other indents.
     */
    public static int findElseOrBranchEnd(List<RgssEventCommandSummary> commands, int start) {
        int indent = commands.get(start).indent();
        for (int index = start + 1; index < commands.size(); index++) {
            RgssEventCommandSummary command = commands.get(index);
            if (command.indent() != indent) {
                continue;
            }
            if (command.code() == COMMAND_ELSE || command.code() == COMMAND_BRANCH_END) {
                return index;
            }
        }
        // When no match exists, the list size is returned; the caller's +1 then points past the
        // end and the run loop stops.
        return commands.size();
    }

    /**
     * Same indent-matched forward scan as findElseOrBranchEnd, but Else is ignored, so it finds
     * the block end from an Else.
     */
    public static int findBranchEnd(List<RgssEventCommandSummary> commands, int start) {
        int indent = commands.get(start).indent();
        for (int index = start + 1; index < commands.size(); index++) {
            RgssEventCommandSummary command = commands.get(index);
            if (command.indent() != indent) {
                continue;
            }
            if (command.code() == COMMAND_BRANCH_END) {
                return index;
            }
        }
        return commands.size();
    }

    /**
     * Finds the Choice End at the indent of the choice arm at start, returning the list size when
     * none exists.
     */
    public static int findChoiceEnd(List<RgssEventCommandSummary> commands, int start) {
        int indent = commands.get(start).indent();
        for (int index = start + 1; index < commands.size(); index++) {
            RgssEventCommandSummary command = commands.get(index);
            if (command.indent() != indent) {
                continue;
            }
            if (command.code() == COMMAND_CHOICE_END) {
                return index;
            }
        }
        return commands.size();
    }

    /**
     * Matches the first Repeat Above whose indent is less than the break's. A break at indent 2
     * inside a branch inside a loop at indent 0 takes the first later Repeat Above at indent 0 or
     * 1.
     */
    public static int findRepeatAbove(List<RgssEventCommandSummary> commands, int start) {
        int loopIndent = commands.get(start).indent();
        for (int index = start + 1; index < commands.size(); index++) {
            RgssEventCommandSummary command = commands.get(index);
            if (command.code() == COMMAND_REPEAT_ABOVE && command.indent() < loopIndent) {
                return index;
            }
        }
        return commands.size();
    }

    /**
     * Searches backward from a Repeat Above for a Loop at the same indent.
     */
    public static int findLoopStart(List<RgssEventCommandSummary> commands, int start) {
        int loopIndent = commands.get(start).indent();
        for (int index = start - 1; index >= 0; index--) {
            RgssEventCommandSummary command = commands.get(index);
            if (command.code() == COMMAND_LOOP && command.indent() == loopIndent) {
                // Returns one before the Loop so the caller's +1 lands on the Loop itself; the
                // floor of -1 covers a Loop at index 0.
                return Math.max(-1, index - 1);
            }
        }
        // Without a matching Loop, start is returned, so the caller continues just after the
        // Repeat Above.
        return start;
    }

    /**
     * Scans forward at the arm's indent for the next battle arm or battle block end. It returns
     * the index just before that command so the caller's +1 lands on it.
     */
    public static int findNextBattleBranchOrEnd(List<RgssEventCommandSummary> commands, int start) {
        int branchIndent = commands.get(start).indent();
        for (int index = start + 1; index < commands.size(); index++) {
            RgssEventCommandSummary command = commands.get(index);
            if (command.indent() != branchIndent) {
                continue;
            }
            if (isBattleBranch(command.code()) || command.code() == COMMAND_BATTLE_BRANCH_END) {
                return index - 1;
            }
        }
        return commands.size();
    }

    /**
     * Returns the index of the first Label whose text equals the target, or -1. A null label is
     * matched as the empty string.
     */
    public static int findLabel(List<RgssEventCommandSummary> commands, String label) {
        String target = label == null ? "" : label;
        for (int index = 0; index < commands.size(); index++) {
            RgssEventCommandSummary command = commands.get(index);
            if (command.code() == COMMAND_LABEL && command.textParameter(0, "").equals(target)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Maps a handler's boolean to a step to the next command, marking a state change only when the
     * handler reports it ran.
     */
    private static CommandResult commandResult(int index, boolean ranCommand) {
        return ranCommand ? CommandResult.ranAndContinueAt(index + 1) : CommandResult.continueAt(index + 1);
    }

    /**
     * Assumes minimum is at most maximum; the result then always lies within that range.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Maps a battle arm code to the result value it expects from lastBattleResult: escape 1, lose
     * 2, the cancel code 3. The win arm, like any other code, maps to 0.
     */
    public static int battleBranchResult(int code) {
        if (code == COMMAND_BATTLE_ESCAPE_BRANCH) {
            return 1;
        }
        if (code == COMMAND_BATTLE_LOSE_BRANCH) {
            return 2;
        }
        if (code == COMMAND_BATTLE_CANCEL_BRANCH) {
            return 3;
        }
        return 0;
    }

    /**
     * Codes sent to executeAudioCommand.
     */
    public static boolean isAudioCommand(int code) {
        return code == COMMAND_PLAY_BGM
                || code == COMMAND_FADEOUT_BGM
                || code == COMMAND_PLAY_BGS
                || code == COMMAND_FADEOUT_BGS
                || code == COMMAND_PLAY_ME
                || code == COMMAND_PLAY_SE
                || code == COMMAND_STOP_SE;
    }

    /**
     * Codes for the arms of a battle outcome block.
     */
    public static boolean isBattleBranch(int code) {
        return code == COMMAND_BATTLE_WIN_BRANCH
                || code == COMMAND_BATTLE_ESCAPE_BRANCH
                || code == COMMAND_BATTLE_LOSE_BRANCH
                || code == COMMAND_BATTLE_CANCEL_BRANCH;
    }

    /**
     * Codes sent to executeInventoryPartySystemCommand. The set covers more than inventory and
     * party, including map, fog, battle, actor and return-to-title commands.
     */
    public static boolean isInventoryPartySystemCommand(int code) {
        return code == COMMAND_CONTROL_TIMER
                || code == COMMAND_CHANGE_GOLD
                || code == COMMAND_CHANGE_ITEMS
                || code == COMMAND_CHANGE_WEAPONS
                || code == COMMAND_CHANGE_ARMORS
                || code == COMMAND_CHANGE_PARTY_MEMBER
                || code == COMMAND_CHANGE_BATTLE_BGM
                || code == COMMAND_CHANGE_SAVE_ACCESS
                || code == COMMAND_CHANGE_MENU_ACCESS
                || code == COMMAND_SCROLL_MAP
                || code == COMMAND_CHANGE_MAP_SETTINGS
                || code == COMMAND_CHANGE_FOG_COLOR_TONE
                || code == COMMAND_CHANGE_FOG_OPACITY
                || code == COMMAND_SHOW_ANIMATION
                || code == COMMAND_CHANGE_TRANSPARENT_FLAG
                || code == COMMAND_BATTLE_PROCESSING
                || code == COMMAND_CHANGE_HP
                || code == COMMAND_CHANGE_SP
                || code == COMMAND_CHANGE_STATE
                || code == COMMAND_RECOVER_ALL
                || code == COMMAND_CHANGE_EXP
                || code == COMMAND_CHANGE_LEVEL
                || code == COMMAND_CHANGE_PARAMETERS
                || code == COMMAND_CHANGE_NAME
                || code == COMMAND_CHANGE_CLASS
                || code == COMMAND_CHANGE_SKILLS
                || code == COMMAND_CHANGE_EQUIPMENT
                || code == COMMAND_CHANGE_ACTOR_GRAPHIC
                || code == COMMAND_RETURN_TO_TITLE_SCREEN;
    }

    /**
     * Codes sent to executePictureCommand.
     */
    public static boolean isPictureCommand(int code) {
        return code == COMMAND_SHOW_PICTURE
                || code == COMMAND_MOVE_PICTURE
                || code == COMMAND_ERASE_PICTURE;
    }

    /**
     * Codes sent to executeScreenCommand, including weather.
     */
    public static boolean isScreenCommand(int code) {
        return code == COMMAND_FADEOUT_SCREEN
                || code == COMMAND_FADEIN_SCREEN
                || code == COMMAND_CHANGE_SCREEN_TONE
                || code == COMMAND_SCREEN_FLASH
                || code == COMMAND_SCREEN_SHAKE
                || code == COMMAND_SET_WEATHER_EFFECTS;
    }

    /**
     * Codes accepted without a handler. Some of them, such as script, change HP and change SP, are
     * claimed earlier in executeFlowCommand and never get this far.
     */
    public static boolean isTemporarilyHandledNoOp(int code) {
        return code == 0
                || code == COMMAND_COMMENT
                || code == COMMAND_COMMENT_CONTINUATION
                || code == COMMAND_LABEL
                || code == COMMAND_SCRIPT
                || code == COMMAND_SCRIPT_CONTINUATION
                || code == 130
                || code == 131
                || code == 133
                || code == 136
                || code == COMMAND_MOVE_ROUTE_STEP
                || (code >= 226 && code <= 230)
                || (code >= 233 && code <= 234)
                || (code >= 243 && code <= 244)
                || (code >= 303 && code <= 312)
                || (code >= 315 && code <= 317)
                || (code >= 320 && code <= 321)
                || (code >= 323 && code <= 353);
    }

    /**
     * Callbacks the runtime depends on. Methods returning boolean report whether the command ran,
     * and the int-returning execute methods return the index to continue from.
     */
    public interface Host {
        int maxEventSteps();

        /**
         * Records where the event should resume. The runtime always returns finished right after
         * calling this.
         */
        void pauseEvent(RgssEventSummary event, List<RgssEventCommandSummary> commands, int nextCommandIndex);

        void exitEventProcessing();

        void eraseEvent(RgssEventSummary event);

        void changeTextOptions(int background, boolean windowVisible);

        boolean evaluateConditionalBranch(RgssEventSummary event, RgssEventCommandSummary command);

        boolean shouldPauseAfterConditionalBranch();

        /**
         * Returns the index after the displayed text. A value at or past the list size means
         * nothing follows.
         */
        int executeShowText(List<RgssEventCommandSummary> commands, int index);

        void executeShowChoices(RgssEventSummary event, List<RgssEventCommandSummary> commands, int index);

        boolean executeCallCommonEvent(RgssEventSummary event, RgssEventCommandSummary command) throws IOException;

        boolean executeSetEventLocation(RgssEventSummary event, RgssEventCommandSummary command);

        boolean executeSetMoveRoute(RgssEventSummary event, RgssEventCommandSummary command);

        boolean executeWaitForMoveCompletion(RgssEventCommandSummary command) throws IOException;

        boolean executeTransferPlayer(RgssEventCommandSummary command) throws IOException;

        boolean executeAudioCommand(RgssEventCommandSummary command);

        boolean executePictureCommand(RgssEventCommandSummary command);

        boolean executeScreenCommand(RgssEventCommandSummary command);

        boolean executeControlSwitches(RgssEventCommandSummary command);

        boolean executeControlVariables(RgssEventSummary event, RgssEventCommandSummary command);

        boolean executeControlSelfSwitch(RgssEventSummary event, RgssEventCommandSummary command);

        boolean executeInventoryPartySystemCommand(RgssEventCommandSummary command) throws IOException;

        boolean shouldPauseAfterInventoryPartySystemCommand();

        int executeShopProcessing(List<RgssEventCommandSummary> commands, int index);

        boolean shouldPauseAfterShopProcessing();

        int executeEventScript(RgssEventSummary event, List<RgssEventCommandSummary> commands, int index);

        boolean shouldPauseAfterScriptCommand();

        boolean hasPendingWaitFrames();

        /**
         * Compared with battleBranchResult values: 0 win, 1 escape, 2 lose, 3 cancel.
         */
        int lastBattleResult();

        /**
         * A return of 0 is read as no button triggered, which keeps button input processing
         * waiting.
         */
        int latestTriggeredInputCode();

        void onButtonInput(int variableId, int inputCode);

        void onButtonInputWait(int variableId);

        void onNumberInputPreserve(int variableId, int currentValue, int digits);

        void onMissingLabel(String label);

        int variableValue(int variableId);

        void setVariableValue(int variableId, int value);

        /**
         * The reason text is optional; the one-frame button poll passes null.
         */
        void waitFrames(int frames, String reason);

        void onEventStepLimit();

        void onTemporarilyHandledNoOp(int code);
    }

    /**
     * Immutable outcome of one command step. When finished is true, nextIndex is ignored by
     * executeCommands.
     */
    public static final class CommandResult {
        private final int nextIndex;
        private final boolean ranStateCommand;
        private final boolean finished;

        /**
         * Private so every result is built through the four factories, each of which fixes a valid
         * combination of flags.
         */
        private CommandResult(int nextIndex, boolean ranStateCommand, boolean finished) {
            this.nextIndex = nextIndex;
            this.ranStateCommand = ranStateCommand;
            this.finished = finished;
        }

        public static CommandResult continueAt(int nextIndex) {
            return new CommandResult(nextIndex, false, false);
        }

        public static CommandResult ranAndContinueAt(int nextIndex) {
            return new CommandResult(nextIndex, true, false);
        }

        /**
         * Marks a state change as well as the end, although executeCommands returns true for any
         * finished result.
         */
        public static CommandResult finish() {
            return new CommandResult(0, true, true);
        }

        /**
         * Ends the run without marking a state change.
         */
        public static CommandResult finishWithoutState() {
            return new CommandResult(0, false, true);
        }
    }
}
