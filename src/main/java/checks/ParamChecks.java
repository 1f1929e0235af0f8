package checks;

public final class ParamChecks {
    private ParamChecks() {
    }

    /** Throws NullPointerException naming the parameter when value is null. */
    public static void requireParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter " + name + " must not be null");
        }
    }
}
