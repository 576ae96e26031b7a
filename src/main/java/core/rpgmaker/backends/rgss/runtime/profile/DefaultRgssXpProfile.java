/*
 * Profile for plain RGSS XP projects: it keeps every interface default and supplies only its
 * identifier.
 */
package core.rpgmaker.backends.rgss.runtime.profile;

public final class DefaultRgssXpProfile implements RgssCompatibilityProfile {
    @Override
    public String id() {
        return "rgss-xp-default";
    }
}
