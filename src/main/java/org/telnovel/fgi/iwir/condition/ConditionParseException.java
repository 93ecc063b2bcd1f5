/*
 * Unchecked exception that the condition scanner and token classifier throw when text cannot be
 * tokenized or an expected token is missing.
 */
package org.telnovel.fgi.iwir.condition;

public class ConditionParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConditionParseException() {

    }

    public ConditionParseException(String string) {
        super(string);
    }

    public ConditionParseException(Throwable cause) {
        super(cause);
    }

}
