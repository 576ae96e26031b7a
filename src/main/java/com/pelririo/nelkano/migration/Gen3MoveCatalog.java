/*
 * Maps numeric Generation III move IDs to display names and to uppercase alphanumeric target IDs.
 * The JSON codec uses name() both to label moves and to decide whether a move resolved, and
 * targetId() to fill each move's target field. Both lookups read one pipe-delimited name table
 * that is split once at class load.
 */
package com.pelririo.nelkano.migration;

import java.util.Locale;

/** Generation III move names, indexed by 1-based move ID. */
public final class Gen3MoveCatalog {

    /**
     * Position i of the split array holds move ID i+1, so Pound is ID 1 and Karate Chop is ID 2.
     * The order is the ID mapping itself: inserting, removing or reordering a name shifts every
     * later ID. Names must not contain a pipe.
     */
    private static final String[] NAMES = (
"Pound|Karate Chop|Double Slap|Comet Punch|Mega Punch|Pay Day|Fire Punch|Ice Punch|"
+ "Thunder Punch|Scratch|Vice Grip|Guillotine|Razor Wind|Swords Dance|Cut|Gust|"
+ "Wing Attack|Whirlwind|Fly|Bind|Slam|Vine Whip|Stomp|Double Kick|Mega Kick|"
+ "Jump Kick|Rolling Kick|Sand Attack|Headbutt|Horn Attack|Fury Attack|Horn Drill|"
+ "Tackle|Body Slam|Wrap|Take Down|Thrash|Double-Edge|Tail Whip|Poison Sting|"
+ "Twineedle|Pin Missile|Leer|Bite|Growl|Roar|Sing|Supersonic|Sonic Boom|"
+ "Disable|Acid|Ember|Flamethrower|Mist|Water Gun|Hydro Pump|Surf|Ice Beam|"
+ "Blizzard|Psybeam|Bubble Beam|Aurora Beam|Hyper Beam|Peck|Drill Peck|Submission|"
+ "Low Kick|Counter|Seismic Toss|Strength|Absorb|Mega Drain|Leech Seed|Growth|"
+ "Razor Leaf|Solar Beam|Poison Powder|Stun Spore|Sleep Powder|Petal Dance|String Shot|"
+ "Dragon Rage|Fire Spin|Thunder Shock|Thunderbolt|Thunder Wave|Thunder|Rock Throw|"
+ "Earthquake|Fissure|Dig|Toxic|Confusion|Psychic|Hypnosis|Meditate|Agility|"
+ "Quick Attack|Rage|Teleport|Night Shade|Mimic|Screech|Double Team|Recover|Harden|"
+ "Minimize|Smokescreen|Confuse Ray|Withdraw|Defense Curl|Barrier|Light Screen|Haze|"
+ "Reflect|Focus Energy|Bide|Metronome|Mirror Move|Self-Destruct|Egg Bomb|Lick|"
+ "Smog|Sludge|Bone Club|Fire Blast|Waterfall|Clamp|Swift|Skull Bash|Spike Cannon|"
+ "Constrict|Amnesia|Kinesis|Soft-Boiled|High Jump Kick|Glare|Dream Eater|Poison Gas|"
+ "Barrage|Leech Life|Lovely Kiss|Sky Attack|Transform|Bubble|Dizzy Punch|Spore|"
+ "Flash|Psywave|Splash|Acid Armor|Crabhammer|Explosion|Fury Swipes|Bonemerang|"
+ "Rest|Rock Slide|Hyper Fang|Sharpen|Conversion|Tri Attack|Super Fang|Slash|"
+ "Substitute|Struggle|Sketch|Triple Kick|Thief|Spider Web|Mind Reader|Nightmare|"
+ "Flame Wheel|Snore|Curse|Flail|Conversion 2|Aeroblast|Cotton Spore|Reversal|"
+ "Spite|Powder Snow|Protect|Mach Punch|Scary Face|Faint Attack|Sweet Kiss|"
+ "Belly Drum|Sludge Bomb|Mud-Slap|Octazooka|Spikes|Zap Cannon|Foresight|"
+ "Destiny Bond|Perish Song|Icy Wind|Detect|Bone Rush|Lock-On|Outrage|Sandstorm|"
+ "Giga Drain|Endure|Charm|Rollout|False Swipe|Swagger|Milk Drink|Spark|"
+ "Fury Cutter|Steel Wing|Mean Look|Attract|Sleep Talk|Heal Bell|Return|Present|"
+ "Frustration|Safeguard|Pain Split|Sacred Fire|Magnitude|Dynamic Punch|Megahorn|"
+ "Dragon Breath|Baton Pass|Encore|Pursuit|Rapid Spin|Sweet Scent|Iron Tail|"
+ "Metal Claw|Vital Throw|Morning Sun|Synthesis|Moonlight|Hidden Power|Cross Chop|"
+ "Twister|Rain Dance|Sunny Day|Crunch|Mirror Coat|Psych Up|Extreme Speed|"
+ "Ancient Power|Shadow Ball|Future Sight|Rock Smash|Whirlpool|Beat Up|Fake Out|"
+ "Uproar|Stockpile|Spit Up|Swallow|Heat Wave|Hail|Torment|Flatter|"
+ "Will-O-Wisp|Memento|Facade|Focus Punch|Smelling Salts|Follow Me|Nature Power|"
+ "Charge|Taunt|Helping Hand|Trick|Role Play|Wish|Assist|Ingrain|Superpower|"
+ "Magic Coat|Recycle|Revenge|Brick Break|Yawn|Knock Off|Endeavor|Eruption|"
+ "Skill Swap|Imprison|Refresh|Grudge|Snatch|Secret Power|Dive|Arm Thrust|"
+ "Camouflage|Tail Glow|Luster Purge|Mist Ball|Feather Dance|Teeter Dance|"
+ "Blaze Kick|Mud Sport|Ice Ball|Needle Arm|Slack Off|Hyper Voice|Poison Fang|"
+ "Crush Claw|Blast Burn|Hydro Cannon|Meteor Mash|Astonish|Weather Ball|"
+ "Aromatherapy|Fake Tears|Air Cutter|Overheat|Odor Sleuth|Rock Tomb|Silver Wind|"
+ "Metal Sound|Grass Whistle|Tickle|Cosmic Power|Water Spout|Signal Beam|"
+ "Shadow Punch|Extrasensory|Sky Uppercut|Sand Tomb|Sheer Cold|Muddy Water|"
+ "Bullet Seed|Aerial Ace|Icicle Spear|Iron Defense|Block|Howl|Dragon Claw|"
+ "Frenzy Plant|Bulk Up|Bounce|Mud Shot|Poison Tail|Covet|Volt Tackle|"
+ "Magical Leaf|Water Sport|Calm Mind|Leaf Blade|Dragon Dance|Rock Blast|"
+ "Shock Wave|Water Pulse|Doom Desire|Psycho Boost").split("\\|");

    private Gen3MoveCatalog() {}

    /**
     * Returns an empty string for zero, for negative IDs and for IDs past the table end instead of
     * throwing, and callers treat that empty string as unresolved. For example, name(1) gives
     * Pound and name(0) gives an empty string.
     */
    public static String name(int moveId) {
        return moveId <= 0 || moveId > NAMES.length ? "" : NAMES[moveId - 1];
    }

    /**
     * Uppercases the name with the root locale, then strips everything outside A-Z and 0-9.
     * Double-Edge becomes DOUBLEEDGE, Conversion 2 becomes CONVERSION2 and Will-O-Wisp becomes
     * WILLOWISP, while unknown IDs yield an empty string.
     */
    public static String targetId(int moveId) {
        return name(moveId).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }
}
