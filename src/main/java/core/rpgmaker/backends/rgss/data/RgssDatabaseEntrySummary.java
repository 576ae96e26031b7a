package core.rpgmaker.backends.rgss.data;

/** One database entry (a skill, for example) with the fields battle code reads. */
public record RgssDatabaseEntrySummary(int id, String name, int power, int hit, int variance,
                                       int spCost, int parameterPoints) {
}
