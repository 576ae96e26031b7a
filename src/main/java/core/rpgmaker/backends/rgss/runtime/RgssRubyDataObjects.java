/*
 * Converts between the Java summary records for events, event pages, common events, map infos,
 * commands and move routes and RgssRubyValue object trees, whose Ruby class names and "@" instance
 * variables are filled in here. Writing goes top-down: event and commonEvent build their pages and
 * command lists, and each command's parameters go through parameter, which picks a conversion by
 * the parameter's Java type. Reading exists only for command lists: eventCommandSummaries walks an
 * array of RPG::EventCommand objects and parameterFromRuby turns each parameter back into Integer,
 * Boolean, String, List or a summary record. Every value parameterFromRuby returns is a type that
 * parameter accepts, so a command list read and written again keeps its shape. The class holds no
 * state.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;
import core.rpgmaker.backends.rgss.data.RgssColorToneSummary;
import core.rpgmaker.backends.rgss.data.RgssCommonEventSummary;
import core.rpgmaker.backends.rgss.data.RgssEventCommandSummary;
import core.rpgmaker.backends.rgss.data.RgssEventGraphicSummary;
import core.rpgmaker.backends.rgss.data.RgssEventPageConditionSummary;
import core.rpgmaker.backends.rgss.data.RgssEventPageSummary;
import core.rpgmaker.backends.rgss.data.RgssEventSummary;
import core.rpgmaker.backends.rgss.data.RgssMapInfoSummary;
import core.rpgmaker.backends.rgss.data.RgssMoveCommandSummary;
import core.rpgmaker.backends.rgss.data.RgssMoveRouteSummary;
import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only static conversions live here; the private constructor keeps the class from being
 * instantiated.
 */
final class RgssRubyDataObjects {
    private RgssRubyDataObjects() {
    }

    /**
     * Map.of throws NullPointerException on a null key or value, so every converted attribute here
     * must be non-null; the page list goes through eventPages.
     */
    static RgssRubyValue event(RgssEventSummary summary) {
        return RgssRubyValue.object("RPG::Event", Map.of(
                "@id", RgssRubyValue.number(summary.id()),
                "@name", RgssRubyValue.string(summary.name()),
                "@x", RgssRubyValue.number(summary.x()),
                "@y", RgssRubyValue.number(summary.y()),
                "@pages", eventPages(summary.pages())));
    }

    static RgssRubyValue commonEvent(RgssCommonEventSummary summary) {
        return RgssRubyValue.object("RPG::CommonEvent", Map.of(
                "@id", RgssRubyValue.number(summary.id()),
                "@name", RgssRubyValue.string(summary.name()),
                "@trigger", RgssRubyValue.number(summary.trigger()),
                "@switch_id", RgssRubyValue.number(summary.switchId()),
                "@list", eventCommands(summary.commands())));
    }

    static RgssRubyValue mapInfo(RgssMapInfoSummary summary) {
        return RgssRubyValue.object("RPG::MapInfo", Map.of(
                "@name", RgssRubyValue.string(summary.name()),
                "@parent_id", RgssRubyValue.number(summary.parentId()),
                "@order", RgssRubyValue.number(summary.order()),
                "@expanded", summary.expanded() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE,
                "@scroll_x", RgssRubyValue.number(summary.scrollX()),
                "@scroll_y", RgssRubyValue.number(summary.scrollY())));
    }

    /**
     * Keeps the list's order; an empty list gives an empty Ruby array.
     */
    static RgssRubyValue eventCommands(List<RgssEventCommandSummary> commands) {
        List<RgssRubyValue> values = new ArrayList<RgssRubyValue>();
        for (RgssEventCommandSummary command : commands) {
            values.add(eventCommand(command));
        }
        return RgssRubyValue.array(values);
    }

    static List<RgssEventCommandSummary> eventCommandSummaries(RgssRubyValue listValue) {
        List<RgssEventCommandSummary> commands = new ArrayList<RgssEventCommandSummary>();
        for (RgssRubyValue commandValue : listValue.asList()) {
            int code = rubyInt(commandValue.attribute("@code"), 0);
            int indent = rubyInt(commandValue.attribute("@indent"), 0);
            commands.add(new RgssEventCommandSummary(code, indent, parametersFromRuby(commandValue.attribute("@parameters"))));
        }
        return commands;
    }

    /**
     * A null entry in the list becomes a nil element through eventPage rather than being skipped,
     * so page positions are kept.
     */
    static RgssRubyValue eventPages(List<RgssEventPageSummary> pages) {
        List<RgssRubyValue> values = new ArrayList<RgssRubyValue>();
        for (RgssEventPageSummary page : pages) {
            values.add(eventPage(page));
        }
        return RgssRubyValue.array(values);
    }

    static RgssRubyValue eventPage(RgssEventPageSummary page) {
        if (page == null) {
            return RgssRubyValue.NIL;
        }
        // A LinkedHashMap is used because thirteen attributes exceed the ten pairs Map.of accepts,
        // and it also keeps them in insertion order.
        Map<String, RgssRubyValue> attributes = new LinkedHashMap<String, RgssRubyValue>();
        attributes.put("@condition", eventPageCondition(page.condition()));
        attributes.put("@graphic", eventGraphic(page.graphic()));
        attributes.put("@move_type", RgssRubyValue.number(page.moveType()));
        attributes.put("@move_speed", RgssRubyValue.number(page.moveSpeed()));
        attributes.put("@move_frequency", RgssRubyValue.number(page.moveFrequency()));
        attributes.put("@move_route", moveRoute(page.moveRoute()));
        // These three flags are fixed values and are not read from the page summary, so whatever
        // the summary holds for them is not carried over.
        attributes.put("@walk_anime", RgssRubyValue.TRUE);
        attributes.put("@step_anime", RgssRubyValue.FALSE);
        attributes.put("@direction_fix", RgssRubyValue.FALSE);
        attributes.put("@through", page.through() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE);
        attributes.put("@always_on_top", page.alwaysOnTop() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE);
        attributes.put("@trigger", RgssRubyValue.number(page.trigger()));
        attributes.put("@list", eventCommands(page.commands()));
        return RgssRubyValue.object("RPG::Event::Page", attributes);
    }

    /**
     * The condition must be non-null because it is dereferenced directly; the four validity flags
     * map to TRUE or FALSE and the self-switch letter is written as a Ruby string.
     */
    private static RgssRubyValue eventPageCondition(RgssEventPageConditionSummary condition) {
        return RgssRubyValue.object("RPG::Event::Page::Condition", Map.of(
                "@switch1_valid", condition.switch1Valid() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE,
                "@switch2_valid", condition.switch2Valid() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE,
                "@variable_valid", condition.variableValid() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE,
                "@self_switch_valid", condition.selfSwitchValid() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE,
                "@switch1_id", RgssRubyValue.number(condition.switch1Id()),
                "@switch2_id", RgssRubyValue.number(condition.switch2Id()),
                "@variable_id", RgssRubyValue.number(condition.variableId()),
                "@variable_value", RgssRubyValue.number(condition.variableValue()),
                "@self_switch_ch", RgssRubyValue.string(condition.selfSwitchCh())));
    }

    private static RgssRubyValue eventGraphic(RgssEventGraphicSummary graphic) {
        return RgssRubyValue.object("RPG::Event::Page::Graphic", Map.of(
                "@tile_id", RgssRubyValue.number(graphic.tileId()),
                "@character_name", RgssRubyValue.string(graphic.characterName()),
                "@character_hue", RgssRubyValue.number(0),
                "@direction", RgssRubyValue.number(graphic.direction()),
                "@pattern", RgssRubyValue.number(graphic.pattern()),
                "@opacity", RgssRubyValue.number(graphic.opacity()),
                "@blend_type", RgssRubyValue.number(graphic.blendType())));
    }

    private static RgssRubyValue eventCommand(RgssEventCommandSummary command) {
        return RgssRubyValue.object("RPG::EventCommand", Map.of(
                "@code", RgssRubyValue.number(command.code()),
                "@indent", RgssRubyValue.number(command.indent()),
                "@parameters", parameters(command.parameters())));
    }

    private static RgssRubyValue moveRoute(RgssMoveRouteSummary moveRoute) {
        if (moveRoute == null) {
            return RgssRubyValue.object("RPG::MoveRoute", Map.of(
                    "@repeat", RgssRubyValue.TRUE,
                    "@skippable", RgssRubyValue.TRUE,
                    "@list", RgssRubyValue.array(List.of(RgssRubyValue.object(
                            "RPG::MoveCommand",
                            Map.of("@code", RgssRubyValue.number(0),
                                    "@parameters", RgssRubyValue.array(Collections.<RgssRubyValue>emptyList())))))));
        }
        // Otherwise each move command is converted in order.
        List<RgssRubyValue> commands = new ArrayList<RgssRubyValue>();
        for (RgssMoveCommandSummary command : moveRoute.commands()) {
            commands.add(moveCommand(command));
        }
        return RgssRubyValue.object("RPG::MoveRoute", Map.of(
                "@repeat", moveRoute.repeat() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE,
                "@skippable", moveRoute.skippable() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE,
                "@list", RgssRubyValue.array(commands)));
    }

    private static RgssRubyValue moveCommand(RgssMoveCommandSummary command) {
        return RgssRubyValue.object("RPG::MoveCommand", Map.of(
                "@code", RgssRubyValue.number(command.code()),
                "@parameters", parameters(command.parameters())));
    }

    /**
     * Shared by event commands, move commands and nested lists; each element goes through
     * parameter.
     */
    private static RgssRubyValue parameters(List<Object> parameters) {
        List<RgssRubyValue> values = new ArrayList<RgssRubyValue>();
        for (Object parameter : parameters) {
            values.add(parameter(parameter));
        }
        return RgssRubyValue.array(values);
    }

    /**
     * Checks run in order: null becomes nil, an RgssRubyValue is returned unchanged (this is how a
     * Color read by parameterFromRuby gets written back), then numbers, booleans, strings, the
     * summary records and lists. Anything else becomes a Ruby string of its String.valueOf text.
     */
    private static RgssRubyValue parameter(Object parameter) {
        if (parameter == null) {
            return RgssRubyValue.NIL;
        }
        if (parameter instanceof RgssRubyValue) {
            return (RgssRubyValue) parameter;
        }
        if (parameter instanceof Number) {
            // intValue truncates, so a Double 2.9 is written as 2, and a Long beyond the int range
            // wraps.
            return RgssRubyValue.number(((Number) parameter).intValue());
        }
        if (parameter instanceof Boolean) {
            return ((Boolean) parameter).booleanValue() ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
        }
        if (parameter instanceof String) {
            return RgssRubyValue.string((String) parameter);
        }
        if (parameter instanceof RgssMoveRouteSummary) {
            return moveRoute((RgssMoveRouteSummary) parameter);
        }
        if (parameter instanceof RgssMoveCommandSummary) {
            return moveCommand((RgssMoveCommandSummary) parameter);
        }
        if (parameter instanceof RgssAudioFileSummary) {
            return audio((RgssAudioFileSummary) parameter);
        }
        if (parameter instanceof RgssColorToneSummary) {
            return colorTone((RgssColorToneSummary) parameter);
        }
        // The unchecked cast is harmless because each element is converted one by one through
        // parameter, whatever its type.
        if (parameter instanceof List) {
            return parameters((List<Object>) parameter);
        }
        return RgssRubyValue.string(String.valueOf(parameter));
    }

    private static RgssRubyValue audio(RgssAudioFileSummary audio) {
        return RgssRubyValue.object("RPG::AudioFile", Map.of(
                "@name", RgssRubyValue.string(audio.name()),
                "@volume", RgssRubyValue.number(audio.volume()),
                "@pitch", RgssRubyValue.number(audio.pitch())));
    }

    /**
     * A colour/tone summary is always written as a "Tone" object with red, green, blue and gray.
     */
    private static RgssRubyValue colorTone(RgssColorToneSummary colorTone) {
        return RgssRubyValue.object("Tone", Map.of(
                "@red", RgssRubyValue.number(colorTone.red()),
                "@green", RgssRubyValue.number(colorTone.green()),
                "@blue", RgssRubyValue.number(colorTone.blue()),
                "@gray", RgssRubyValue.number(colorTone.gray())));
    }

    /**
     * The value must yield a list through asList; each element is converted by parameterFromRuby
     * and order is kept.
     */
    private static List<Object> parametersFromRuby(RgssRubyValue value) {
        List<Object> parameters = new ArrayList<Object>();
        for (RgssRubyValue parameter : value.asList()) {
            parameters.add(parameterFromRuby(parameter));
        }
        return parameters;
    }

    /**
     * Dispatches on the Ruby value's type name. A null value or nil becomes null; a number becomes
     * an Integer (asInt with fallback 0); arrays recurse. Objects of the listed classes become
     * summary records, and a string or any other value is reduced to its display text, which
     * parameter later writes back as a Ruby string.
     */
    private static Object parameterFromRuby(RgssRubyValue value) {
        if (value == null || "nil".equals(value.type())) {
            return null;
        }
        if ("number".equals(value.type())) {
            return Integer.valueOf(value.asInt(0));
        }
        if ("true".equals(value.type())) {
            return Boolean.TRUE;
        }
        if ("false".equals(value.type())) {
            return Boolean.FALSE;
        }
        if ("array".equals(value.type())) {
            return parametersFromRuby(value);
        }
        if ("object".equals(value.type())) {
            String className = value.objectClassName();
            // A missing "@volume" or "@pitch" defaults to 100 and the name is taken as display
            // text.
            if ("RPG::AudioFile".equals(className)) {
                return new RgssAudioFileSummary(
                        value.attribute("@name").display(),
                        rubyInt(value.attribute("@volume"), 100),
                        rubyInt(value.attribute("@pitch"), 100));
            }
            // A Color (red, green, blue, alpha) stays the Ruby object it is, which parameter
            // passes through, so it is written back as the same Color.
            if ("Color".equals(className)) {
                return value;
            }
            // Each missing channel defaults to 0.
            if ("Tone".equals(className)) {
                return new RgssColorToneSummary(
                        rubyInt(value.attribute("@red"), 0),
                        rubyInt(value.attribute("@green"), 0),
                        rubyInt(value.attribute("@blue"), 0),
                        rubyInt(value.attribute("@gray"), 0));
            }
            if ("RPG::MoveRoute".equals(className)) {
                return moveRouteFromRuby(value);
            }
            if ("RPG::MoveCommand".equals(className)) {
                return moveCommandFromRuby(value);
            }
        }
        return value.display();
    }

    private static RgssMoveRouteSummary moveRouteFromRuby(RgssRubyValue value) {
        List<RgssMoveCommandSummary> commands = new ArrayList<RgssMoveCommandSummary>();
        for (RgssRubyValue command : value.attribute("@list").asList()) {
            Object parsed = parameterFromRuby(command);
            if (parsed instanceof RgssMoveCommandSummary) {
                commands.add((RgssMoveCommandSummary) parsed);
            }
        }
        return new RgssMoveRouteSummary(
                value.attribute("@repeat").truthy(),
                value.attribute("@skippable").truthy(),
                commands);
    }

    private static RgssMoveCommandSummary moveCommandFromRuby(RgssRubyValue value) {
        return new RgssMoveCommandSummary(
                rubyInt(value.attribute("@code"), 0),
                parametersFromRuby(value.attribute("@parameters")));
    }

    /**
     * Returns the fallback when the attribute is absent, and otherwise passes the same fallback to
     * asInt.
     */
    private static int rubyInt(RgssRubyValue value, int fallback) {
        if (value == null) {
            return fallback;
        }
        return value.asInt(fallback);
    }
}
