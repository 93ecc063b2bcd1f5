/*
 * Cuts a text at every match of a regular expression. When the delimiters are kept, each match
 * is an item of its own, in order, between the pieces around it; pieces may be empty.
 */
package org.telnovel.fgi.iwir.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Splitter {

    private final Pattern pattern;
    private final boolean keepDelimiters;

    public Splitter(String regex, boolean keepDelimiters) {
        this.pattern = Pattern.compile(regex);
        this.keepDelimiters = keepDelimiters;
    }

    /**
     * splits a text at the delimiters
     *
     * @param s the text to split
     * @return the pieces, and the delimiters if they are kept
     */
    public List<String> split(String s) {
        List<String> res = new ArrayList<String>();
        Matcher m = pattern.matcher(s);
        int last = 0;
        while (m.find()) {
            res.add(s.substring(last, m.start()));
            if (keepDelimiters) {
                res.add(m.group());
            }
            last = m.end();
        }
        res.add(s.substring(last));
        return res;
    }
}
