/*
 * Two independent checks: the token texts, types and line numbers of one short script, and each
 * kind of runtime state field surviving a full pass of write, store, load and read.
 */
package core.rpgmaker.backends.rgss.runtime;

import static org.junit.Assert.assertEquals;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;
import core.rpgmaker.backends.rgss.ruby.RgssRubyLexer;
import core.rpgmaker.backends.rgss.ruby.RgssRubyToken;
import core.rpgmaker.backends.rgss.ruby.RgssRubyTokenType;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Test;

/** The older pure-Java engine, brought into the build by the records: lexer and state codec. */
public class RgssLegacyEngineTest {
    @Test
    public void lexerTokenizesShortScript() {
        List<RgssRubyToken> tokens = new RgssRubyLexer().tokenize("def main\n  $scene = Scene_Map.new\nend");
        // A newline is a token of its own, and the list ends with an EOF token whose text is
        // empty.
        assertEquals(List.of("def", "main", "\n", "$scene", "=", "Scene_Map", ".", "new", "\n", "end", ""),
                tokens.stream().map(RgssRubyToken::text).collect(Collectors.toList()));
        assertEquals(RgssRubyTokenType.KEYWORD, tokens.get(0).type());
        assertEquals(RgssRubyTokenType.CONSTANT, tokens.get(5).type());
        // $scene sits on the script's second line, so line numbers count from 1.
        assertEquals(2, tokens.get(3).line());
        assertEquals(RgssRubyTokenType.EOF, tokens.get(tokens.size() - 1).type());
    }

    @Test
    public void runtimeStateRoundTripsThroughCodec() throws Exception {
        RgssXpRuntimeState state = new RgssXpRuntimeState();
        state.setGold(250);
        state.switches().put(3, true);
        state.variables().put(7, 42);
        state.selfSwitches().put("1:2:A", true);
        state.setCurrentBgs(new RgssAudioFileSummary("Rain", 80, 100));
        Properties written = new Properties();
        // writeTo flattens gold, switches, variables, self switches and the background sound into
        // the Properties.
        state.writeTo(written);

        RgssXpRuntimeState loaded = new RgssXpRuntimeState();
        // storeProperties and then loadProperties push the values through the codec's stored form,
        // so the check covers more than writeTo and readFrom alone.
        loaded.readFrom(RgssXpStateCodec.loadProperties(RgssXpStateCodec.storeProperties(written)));
        assertEquals(250, loaded.gold());
        assertEquals(Boolean.TRUE, loaded.switches().get(3));
        assertEquals(Integer.valueOf(42), loaded.variables().get(7));
        assertEquals(Boolean.TRUE, loaded.selfSwitches().get("1:2:A"));
        // Record equality shows that the name and both numbers came back.
        assertEquals(new RgssAudioFileSummary("Rain", 80, 100), loaded.currentBgs());
    }
}
