package core.rpgmaker.backends.rgss.data;

/** An RPG::Event::Page::Condition. */
public record RgssEventPageConditionSummary(boolean switch1Valid, boolean switch2Valid,
                                            boolean variableValid, boolean selfSwitchValid,
                                            int switch1Id, int switch2Id, int variableId,
                                            int variableValue, String selfSwitchCh) {
}
