/*
 * Turns a prefix expression string such as "(op a b)" into an Expression tree by recursive descent
 * over a shared cursor; evaluateBoolean reduces an evaluated result to a boolean.
 */
package com.jalnenix.egeng.ui;

import java.util.Hashtable;

public final class ExpressionParser
{
    private int pos;

    private Hashtable variables;


    /**
     * Resets the cursor and swaps in the variable table, so one parser instance handles one string
     * at a time.
     */
    public final Expression parse(String attribute, Hashtable variables)
    {
	pos = 0;
	this.variables = variables;
	return parseExpr(attribute);
    }

    /**
     * Only Boolean true or the exact string "true" give true; any other value, including null,
     * gives false.
     */
    public static boolean evaluateBoolean(Expression expression)
    {
	Object value = expression.evaluate();
	if(value instanceof Boolean)
	    return ((Boolean)value).booleanValue();

	if(value instanceof String)
	    return "true".equals(value);

	return false;
    }

    private static Expression literal(Object value)
    {
	return new ValueWrapper(value);
    }


    /**
     * Counts consecutive spaces from index i, stopping at the end of the string.
     */
    private static int skipSpaces(String str, char ch, int i)
    {
	for (int p = 0;; p++)
	    if ((i + p >= str.length()) || (str.charAt(i + p) != ' '))
		return p;
    }


    /**
     * Trace "(= *x 3)": the operator "=" is the text up to the next space, "*x" becomes a
     * TemplateString, "3" an Integer literal, and ')' closes the node.
     */
    private Expression parseExpr(String attribute)
    {
	pos += skipSpaces(attribute, ' ', pos);

	if (attribute.startsWith("(", pos))
	{
	    ++pos;
	    pos += skipSpaces(attribute, ' ', pos);

	    int k = attribute.indexOf(' ', pos);
	    Expression arg1;
	    if (k == -1)
		throw new ScriptError(1,
		    "invalid expression: " + attribute);
	    String operator = attribute.substring(pos, k);
	    pos = k + skipSpaces(attribute, ' ', k);
	    arg1 = parseExpr(attribute);
	    pos += skipSpaces(attribute, ' ', pos);
	    Expression arg2 = parseExpr(attribute);
	    pos += skipSpaces(attribute, ' ', pos);

	    if (pos < attribute.length() && attribute.charAt(pos) == ')')
	    {
		pos += 1;
		return new BinaryOperator(operator, arg1, arg2);
	    }

	    throw new ScriptError(1,
		"no matching close parenthesis.");
	}

	int i = attribute.indexOf(' ', pos);
	int j = attribute.indexOf(')', pos);
	// The token ends at whichever of the next space or ')' comes first, ignoring one that is
	// absent; with neither, it runs to the end.
	i = Math.min(((i < 0) ? j : i), j < 0 ? i : j);
	if (i < 0)
	    i = attribute.length();
	String name = attribute.substring(pos, i);
	pos = i;

	if ("".equals(name))
	    throw new ScriptError(1,
			"missing " + "operand: " + attribute);

	if (name.startsWith("*"))
	    return new TemplateString(name, variables);

	// Integer.valueOf rejects non-numeric text, which then becomes a plain string literal.
	try
	{
	    return ExpressionParser.literal(Integer.valueOf(name));
	}
	catch (NumberFormatException numberFormatException)
	{
	    return ExpressionParser.literal(name);
    	}
    }
}
