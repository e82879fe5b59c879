/*
 * The comparison a user filter applies to a field. The name is the operator's spelling in the
 * filter JSON. Negating operators exclude rows; IS_EMPTY and IS_NOT_EMPTY take no value.
 */
package app.tormera.core.util.filters;

public enum FilterOperator {

    EQUALS("equals", false, true),
    NOT_EQUALS("not_equals", true, true),
    CONTAINS("contains", false, true),
    NOT_CONTAINS("not_contains", true, true),
    GREATER_THAN("greater_than", false, true),
    SMALLER_THAN("smaller_than", false, true),
    IN_SUBNET("in_subnet", false, true),
    NOT_IN_SUBNET("not_in_subnet", true, true),
    IS_EMPTY("is_empty", false, false),
    IS_NOT_EMPTY("is_not_empty", false, false);

    private final String name;
    private final boolean negation;
    private final boolean takesValue;

    FilterOperator(final String name, final boolean negation, final boolean takesValue) {
        this.name = name;
        this.negation = negation;
        this.takesValue = takesValue;
    }

    public boolean isNegation() {
        return negation;
    }

    public boolean takesValue() {
        return takesValue;
    }

    /**
     * Throws IllegalArgumentException for an unknown name.
     */
    public static FilterOperator fromName(final String name) {
        for (final FilterOperator operator : values()) {
            if (operator.name.equals(name)) {
                return operator;
            }
        }
        throw new IllegalArgumentException("Unknown filter operator [" + name + "].");
    }

}
