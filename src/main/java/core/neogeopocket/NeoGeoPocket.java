/*
 * Builds the shared Neo Geo Pocket machine fixed to MONOCHROME hardware mode.
 */
package core.neogeopocket;

import core.neogeopocket.shared.BaseNeoGeoPocket;
import core.neogeopocket.shared.HardwareMode;

public final class NeoGeoPocket extends BaseNeoGeoPocket {
    public NeoGeoPocket() {
        super(HardwareMode.MONOCHROME);
    }
}
