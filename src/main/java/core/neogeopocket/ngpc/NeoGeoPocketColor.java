/*
 * Builds the shared Neo Geo Pocket machine fixed to COLOR hardware mode.
 */
package core.neogeopocket.ngpc;

import core.neogeopocket.shared.BaseNeoGeoPocket;
import core.neogeopocket.shared.HardwareMode;

public final class NeoGeoPocketColor extends BaseNeoGeoPocket {
    public NeoGeoPocketColor() {
        super(HardwareMode.COLOR);
    }
}
