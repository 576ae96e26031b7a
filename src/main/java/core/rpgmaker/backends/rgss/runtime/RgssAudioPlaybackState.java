package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * The looping audio a game has playing (BGM and BGS), followed from the commands it issues, so a
 * restored state can start the same sounds again. ME and SE are one-shots and are not resumed.
 */
final class RgssAudioPlaybackState {
    private RgssAudioFileSummary bgm;
    private RgssAudioFileSummary bgs;

    RgssAudioPlaybackState() {
    }

    RgssAudioPlaybackState(RgssAudioFileSummary bgm, RgssAudioFileSummary bgs) {
        this.bgm = playing(bgm);
        this.bgs = playing(bgs);
    }

    void apply(List<RgssAudioCommand> commands) {
        for (RgssAudioCommand command : commands) {
            switch (command.kind()) {
                case PLAY_BGM -> bgm = playing(command.file());
                case STOP_BGM, FADE_BGM -> bgm = null;
                case PLAY_BGS -> bgs = playing(command.file());
                case STOP_BGS, FADE_BGS -> bgs = null;
                default -> {
                }
            }
        }
    }

    /** Commands that start the looping audio again, BGM first. */
    List<RgssAudioCommand> resumeCommands() {
        List<RgssAudioCommand> commands = new ArrayList<>(2);
        if (bgm != null) {
            commands.add(new RgssAudioCommand(RgssAudioCommand.Kind.PLAY_BGM, bgm, 0));
        }
        if (bgs != null) {
            commands.add(new RgssAudioCommand(RgssAudioCommand.Kind.PLAY_BGS, bgs, 0));
        }
        return List.copyOf(commands);
    }

    RgssAudioFileSummary bgm() {
        return bgm;
    }

    RgssAudioFileSummary bgs() {
        return bgs;
    }

    private static RgssAudioFileSummary playing(RgssAudioFileSummary file) {
        return file == null || file.isEmpty() ? null : file;
    }
}
