package core.rpgmaker.backends.rgss.ruby;

/** Valor final y traza de evaluación de una ruta Ruby. */
public final class RgssRubyExecutionResult {
    private final RgssRubyValue value;
    private final RgssRubyExecutionTrace trace;
    /**
     * Value and trace are stored as given; neither is checked for null.
     */
    public RgssRubyExecutionResult(RgssRubyValue value, RgssRubyExecutionTrace trace) {
        this.value = value;
        this.trace = trace;
    }
    public RgssRubyValue value() { return value; }
    public RgssRubyExecutionTrace trace() { return trace; }
}
