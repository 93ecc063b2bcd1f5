/*
 * Defines the kinds of token a condition may contain and classifies raw text into them. parseToken
 * tries the exact operator spellings first, then the literal patterns, and finally the port
 * patterns, throwing ConditionParseException when nothing fits. The same patterns back the public
 * name checks for ports, loop counter ports and tasks. toString maps operator kinds back to their
 * spelling.
 */
package org.telnovel.fgi.iwir.condition;

import java.util.regex.Pattern;

public enum ConditionToken {
    // operator tokens
    EQ, NEQ, GT, GTE, LT, LTE, AND, OR, NOT, LP, RP, // =, !=, >, >=, <, <= , and, or, not, (, )

    // Atomic tokens
    INT, DOUBLE, STRING, BOOL, PORT;    // <int/double/string/bool literal>, port name

    // basically a match against anything that is not any of:
    // a slash, paren, backslash or whitespace
    // i.e. its a sequence of unambiguous characters
    protected static final Pattern PORTPATTERN
            = Pattern.compile("[^\\/\\(\\)\\s\\\\]+");

    /**
     * A name free of parens, whitespace and backslash followed by /to, /from or /step; slashes are
     * allowed before the suffix, so a/b/step matches.
     */
    protected static final Pattern LCPORTPATTERN
            = Pattern.compile("[^\\(\\)\\s\\\\]+\\/(to|from|step)");

    /**
     * Needs a quote at both ends, so a lone quote character does not match, while quotes inside
     * are allowed.
     */
    protected static final Pattern STRINGPATTERN
            = Pattern.compile("^\".*\"$");

    /**
     * Needs digits on both sides of the point: 1.5 matches, but .5, 1. and 1e3 do not.
     */
    protected static final Pattern DOUBLEPATTERN
            = Pattern.compile("^-?\\d+\\.\\d+$");

    protected static final Pattern INTPATTERN
            = Pattern.compile("^-?\\d+$");

    protected static final Pattern BOOLPATTERN
            = Pattern.compile("^true$|^false$");

    /**
     * parses a String, and returns the corresponding token type
     *
     * @param token the token we wish to parse
     * @return the type of the token
     */
    protected static ConditionToken parseToken(String token)
            throws ConditionParseException {
        // Comparison and logic operators are matched as exact text, and the greater and less forms
        // use the XML entity spellings.
        if (token.equals("="))
            return EQ;
        if (token.equals("!="))
            return NEQ;
        if (token.equals("&gt;"))
            return GT;
        if (token.equals("&gt;="))
            return GTE;
        if (token.equals("&lt;"))
            return LT;
        if (token.equals("&lt;="))
            return LTE;
        // Keywords are checked before ports, so and, or and not are never returned as port names
        // even though PORTPATTERN accepts them.
        if (token.equals("and"))
            return AND;
        if (token.equals("or"))
            return OR;
        if (token.equals("not"))
            return NOT;
        if (token.equals("("))
            return LP;
        if (token.equals(")"))
            return RP;
        // The literal checks come before the port check because PORTPATTERN alone would accept 42
        // or true; text such as 1e3 matches no literal pattern and falls through to PORT.
        if (isInteger(token))
            return INT;
        if (isDouble(token))
            return DOUBLE;
        if (isBoolean(token))
            return BOOL;
        if (isString(token))
            return STRING;
        if (isPort(token) || isValidLoopCounterPortName(token))
            return PORT;

        throw new ConditionParseException("Unrecognized Token: " + token);
    }

    /**
     * Parentheses count as operators here, alongside the comparison and logic kinds.
     */
    protected static boolean isOperator(ConditionToken token) {
        switch (token) {
            case EQ:
            case NEQ:
            case GT:
            case GTE:
            case LT:
            case LTE:
            case AND:
            case OR:
            case NOT:
            case LP:
            case RP:
                return true;
            default:
                return false;
        }
    }

    protected static boolean isInteger(String s) {
        return INTPATTERN.matcher(s).matches();
    }

    protected static boolean isDouble(String s) {
        return DOUBLEPATTERN.matcher(s).matches();
    }

    protected static boolean isBoolean(String s) {
        return BOOLPATTERN.matcher(s).matches();
    }

    protected static boolean isString(String s) {
        return STRINGPATTERN.matcher(s).matches();

    }

    public static boolean isPort(String s) {
        // Literal-shaped text is rejected before the pattern is tried, so numbers, booleans and
        // quoted text are never taken as ports.
        if (isString(s) || isInteger(s) || isDouble(s) || isBoolean(s))
            return false;

        return PORTPATTERN.matcher(s).matches();

    }

    public static boolean isValidPortName(String name) {
        return isPort(name);
    }

    /**
     * Applies the same literal rejection as isPort, then requires the /to, /from or /step suffix.
     */
    public static boolean isValidLoopCounterPortName(String name) {
        if (isString(name) || isInteger(name) || isDouble(name) || isBoolean(name))
            return false;

        return LCPORTPATTERN.matcher(name).matches();

    }

    /**
     * Task names follow the same rule as port names.
     */
    public static boolean isValidTaskName(String name) {
        return isPort(name);
    }

    protected static String toString(ConditionToken token) {
        // Only operator kinds have a spelling; any atomic kind leaves the switch and triggers the
        // exception wrapping an IllegalArgumentException.
        switch (token) {
            case EQ:
                return "=";
            case NEQ:
                return "!=";
            case GT:
                return "&gt;";
            case GTE:
                return "&gt;=";
            case LT:
                return "&lt;";
            case LTE:
                return "&lt;=";
            case AND:
                return "and";
            case OR:
                return "or";
            case NOT:
                return "not";
            case LP:
                return "(";
            case RP:
                return ")";
        }
        throw new ConditionParseException(new IllegalArgumentException());
    }
}
