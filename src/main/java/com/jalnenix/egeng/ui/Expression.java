package com.jalnenix.egeng.ui;

/**
 * A value of a script condition: a literal (ValueWrapper), a '*' template (TemplateString) or an
 * operator over two expressions (BinaryOperator).
 */
abstract class Expression {

    public abstract Object evaluate();

    /** Evaluates an expression as a number; a text that is no number is a ScriptError. */
    static int evaluateInt(Expression expression) {
        Object value = expression.evaluate();
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new ScriptError(1, "not a number: " + value);
        }
    }
}
