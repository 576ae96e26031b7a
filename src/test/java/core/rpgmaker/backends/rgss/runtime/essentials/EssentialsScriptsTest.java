/*
 * Checks two Essentials script helpers against recording proxies: how negation binds in the
 * condition evaluator, and how camera scroll calls become pan calls on the bridge.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.rpgmaker.backends.rgss.runtime.profile.RgssCompatibilityScriptExecutor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EssentialsScriptsTest {
    /** Answers 0, false or null to every call, runs default methods, and records each call. */
    private static <T> T recording(Class<T> type, List<String> calls) {
        InvocationHandler handler = (proxy, method, args) -> {
            // Default methods run for real, so only abstract methods are stubbed and recorded.
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            // Each call is stored as its name followed by its arguments, for example
            // panCameraBy[-3, 0], which is the form the assertions look for.
            calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
            Class<?> result = method.getReturnType();
            return result == int.class ? Integer.valueOf(0) : result == boolean.class ? Boolean.FALSE : null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    public void aNegatedFirstOperandIsNegatedAloneBeforeAndOrOr() {
        EssentialsConditionEvaluator evaluator = new EssentialsConditionEvaluator();
        EssentialsConditionEvaluator.State state = recording(EssentialsConditionEvaluator.State.class, new ArrayList<>());
        // Both switches are off.
        assertFalse(evaluator.evaluate(state, "!$game_switches[1] && $game_switches[2]"));
        // not binds tighter than and, so (not false) and false is false. It binds looser than &&,
        // so the next line reads not (false && false), which is true.
        assertFalse(evaluator.evaluate(state, "not $game_switches[1] and $game_switches[2]"));
        assertTrue(evaluator.evaluate(state, "not $game_switches[1] && $game_switches[2]"));
        assertTrue(evaluator.evaluate(state, "!($game_switches[1] && $game_switches[2])"));
    }

    @Test
    public void cameraScrollsTakeADirectionAndADistance() {
        List<String> calls = new ArrayList<>();
        EssentialsNavigationHelperHandler handler =
                new EssentialsNavigationHelperHandler(recording(RgssCompatibilityScriptExecutor.Bridge.class, calls));
        // pbCameraScroll(4, 3, 2) must give panCameraBy[-3, 0], and pbScrollMap(2, 5, 4) must give
        // panCameraBy[0, 5]: the first argument picks the direction and the second the distance.
        assertTrue(handler.apply(null, "pbCameraScroll(4, 3, 2)"));
        assertTrue(handler.apply(null, "pbScrollMap(2, 5, 4)"));
        assertTrue(calls.toString(), calls.contains("panCameraBy[-3, 0]"));
        assertTrue(calls.toString(), calls.contains("panCameraBy[0, 5]"));
    }
}
