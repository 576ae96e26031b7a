package core.rpgmaker.backends.rgss.runtime;

import java.nio.file.Path;

/** A movie the game asked to play; the host answers with completeMovie(playbackId, ...). */
public record RgssMovieCommand(long playbackId, Path file, int volume, boolean cancelable) {
}
