/*
 * Evaluates a two-argument script node. The add, sub, min and max operators compute on both
 * operands as ints and return an Integer. The equals operator compares the operands' string forms
 * and returns a Boolean. Any other operator raises ScriptError with code 1.
 */
package com.jalnenix.egeng.ui;

final class BinaryOperator extends Expression {
    //////////////////////// Fields ////////////////////////

    /** The operator. */
    private String op;
    /** The argument. */
    private Expression arg1, arg2;

    ////////////////////////////// Instance //////////////////////////////

    public BinaryOperator(String op, Expression arg1, Expression arg2) {
        this.op = op;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    ////////////////////////////// Expression implementation //////////////////////////////

    public final Object evaluate() {
        if (op.equals("min")    || op.equals("max") ||
            op.equals("add") || op.equals("sub")) {
            // Both operands go through evaluateInt before the operator is picked, so arg1 is
            // always evaluated before arg2.
            int v1 = evaluateInt(arg1);
            int v2 =    evaluateInt(arg2);
            int result = 0;
            if (op.equals("add")) {
                // Java int arithmetic wraps on overflow, so Integer.MAX_VALUE add 1 yields
                // Integer.MIN_VALUE rather than an error.
                result = v1 + v2;
            } else if (op.equals("sub")) {
                result = v1 - v2;
            } else if (op.equals("min")) {
                result = Math.min(v1, v2);
            } else { // max
                result = Math.max(v1, v2);
            }
            return new Integer(result);
        } else if (op.equals("equals")) {
            Object v1 = arg1.evaluate(), v2 = arg2.evaluate();
            // A null on either side gives false, even null against null. Otherwise the string
            // forms are compared, so Integer 5 equals the String "5".
            return new Boolean(v1 != null && v2 != null && v1.toString().equals(v2.toString()));
        } else {
            throw new ScriptError(1,
                                  "unknown operator: " + op);
        }
    }

    public final String toString() {
        // Prefix form built from the operands' own toString, e.g. (add 1 2).
        return "(" + op + " " + arg1 + " " + arg2 + ")";
    }
}
