/*
 * Turns a condition string into a sequence of tokens and lets a parser walk them one at a time.
 * The constructor splits the text, drops empty and blank pieces, rejoins quoted literals
 * that the split broke apart, and loads the first token. Callers read getToken and the matching
 * getCurr value of a literal, call match to consume it, and finally call checkRemainingTokens to
 * be sure nothing is left. The index i and the current token are shared state that only match and
 * getNextToken advance.
 */
package org.telnovel.fgi.iwir.condition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ConditionScannr {

    private int i = 0; // current token index
    private String[] tokens; // collection of tokens
    private ConditionToken token; // current token
    /**
     * Each literal field keeps its value until a later token of the same kind replaces it, so it
     * may describe an earlier token than the current one.
     */
    private Integer currNum; // the last number seen
    private Boolean currBool;
    private Double currDouble;
    private String currString; // the last string literal seen
    private String currPort;
    // these are the best notions of the current value
    // of the last token i saw

    /**
     * constructor, gets a condition and uses it to generate the token stream
     *
     * @param s the condition to parse
     */
    public ConditionScannr(String s) {

        // we use the following pattern to split the input into tokens
        // it splits on whitespace, open parens and close parens
        // and keeps the delimiters in the result
        String regex = "^\"(\\.]|[^\"])*\"$|\\p{Blank}|\\(|\\)";
        Splitter split = new Splitter(regex, true);

        List<String> tmpList = split.split(s);

        // now go through the split result and
        // remove some spurious empty strings
        // reconnect String literals
        List<String> resList = new ArrayList<String>();
        Iterator<String> it = tmpList.iterator();

        // True while raw pieces are being appended to a quoted literal that has not been closed
        // yet.
        boolean quotes = false;
        String curr;
        while (it.hasNext()) {
            String tmp = it.next();

            if (!tmp.isBlank() && tmp != null) {
                // A piece that both starts and ends with a quote and is longer than one character
                // is already a whole literal; a lone quote character fails the length test and so
                // opens a literal instead.
                if (tmp.startsWith("\"") && tmp.endsWith("\"") && tmp.length() > 1) {
                    resList.add(tmp);
                    continue;
                }
                if (tmp.startsWith("\"")) {
                    quotes = true;
                }
                // Appends raw pieces, spaces included, until one ends with a quote, so the pieces
                // "a, a space and b" become "a b"; if no closing quote comes, this consumes the
                // rest of the list.
                while (it.hasNext() && quotes) {
                    curr = it.next();
                    tmp += curr;
                    if (curr.endsWith("\"")) {
                        quotes = false;
                    }
                }
                resList.add(tmp);
            }
        }

        //now that i have a idea what the tokens are,
        //set up the instance variables for future use
        tokens = resList.toArray(new String[resList.size()]);
        if (tokens.length == 0) {
            throw new ConditionParseException("no tokens");
        }
        token = ConditionToken.parseToken(tokens[i]);
        setCurrentVal(tokens[i]);
    }

    // matches the token i currently am on and advances to the next one
    public void match(ConditionToken expected) {
        // On a match, i moves past the token; once i reaches tokens.length the last token stays
        // current and checkRemainingTokens passes.
        if (token.equals(expected)) {
            i++;
            if (i < tokens.length) {
                token = getNextToken();
            }
            if (i > tokens.length)
                throw new ConditionParseException("no more tokens");
            return;
        }
        throw new ConditionParseException("current token: " + token + "\n"
                                          + "expected token: " + expected);
    }

    // prints the tokens
    // DEBUG
    public void printTokens() {
        for (String s : tokens) {
            if (!s.equals(" ")) {
                System.out.println(s);
            }
        }
    }

    /**
     * get the current token
     *
     * @return the current token
     */
    public ConditionToken getToken() {
        return token;
    }

    /**
     * get the next token, skipping blank entries
     *
     * @return the next token
     */
    public ConditionToken getNextToken() {
        // Reads tokens[i] without moving past it, except to skip blank entries, and refreshes the
        // literal fields through setCurrentVal, so a caller should read a literal's value before
        // match overwrites it with the next token of the same kind.
        if (i < tokens.length) {
            String s = tokens[i];
            while (s.isEmpty() || s.equals(" ")) {
                s = tokens[++i];
            }

            return setCurrentVal(s);
        } else {
            throw new RuntimeException("no more tokens");
        }
    }

    /**
     * sets the current value of the scanner
     */
    private ConditionToken setCurrentVal(String s) {
        // Classifies the text and, for literal and port tokens, stores its value; operator tokens
        // leave every field unchanged.
        ConditionToken t = ConditionToken.parseToken(s);

        switch (t) {
            case INT:
                // A digit run outside the int range still passes INTPATTERN, so parseInt's
                // NumberFormatException is turned into a parse error.
                try {
                    currNum = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    throw new ConditionParseException(e);
                }
                break;
            case DOUBLE:
                currDouble = Double.parseDouble(s);
                break;

            case STRING:
                // Drops the surrounding quotes, so "abc" is stored as abc.
                s = s.substring(1, s.length() - 1);
                currString = s;
                break;

            case BOOL:
                currBool = Boolean.parseBoolean(s);
                break;

            case PORT:
                currPort = s;
                break;
        }

        return t;
    }

    /**
     * @return the currBool
     */
    public Boolean getCurrBool() {
        return currBool;
    }

    /**
     * @return the currDouble
     */
    public Double getCurrDouble() {
        return currDouble;
    }

    /**
     * determines the last number i visted
     *
     * @return the num
     */
    public Integer getCurrNum() {
        return currNum;
    }

    /**
     * determines the last String value i found
     *
     * @return the String
     */
    public String getCurrString() {
        return currString;
    }

    /**
     * detemines the last port i found
     *
     * @return the port name
     */
    public String getCurrPort() {
        return currPort;
    }

    /**
     * tests if all tokens have been consumed
     *
     * @throws ConditionParseException
     */
    public void checkRemainingTokens() {
        // Equality holds only after match has consumed the final token.
        if (i != tokens.length) {
            throw new ConditionParseException("remaining tokens: "
                                              + "currToken" + token);
        }
    }
}
