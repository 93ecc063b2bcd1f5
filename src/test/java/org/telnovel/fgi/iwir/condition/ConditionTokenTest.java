/*
 * Checks the name rules in ConditionToken: a port name with a dot, underscore and digit is valid,
 * one with a slash or blank is not, and a word like and still counts as a port while numbers,
 * booleans and quoted strings do not. Loop counter names ending in /to, /from or /step pass, even
 * with several slashes, but /by or no slash fails; task names reject parentheses.
 */
package org.telnovel.fgi.iwir.condition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConditionTokenTest {

    @Test
    public void checksNames() {
        assertTrue(ConditionToken.isValidPortName("n.count_1"));
        assertTrue(ConditionToken.isPort("and"));
        assertFalse(ConditionToken.isValidPortName("a/b"));
        assertFalse(ConditionToken.isValidPortName("my port"));
        assertFalse(ConditionToken.isPort("-4"));
        assertFalse(ConditionToken.isPort("2.5"));
        assertFalse(ConditionToken.isPort("true"));
        assertFalse(ConditionToken.isPort("\"s\""));
        assertTrue(ConditionToken.isValidLoopCounterPortName("i/to"));
        assertTrue(ConditionToken.isValidLoopCounterPortName("i/from"));
        assertTrue(ConditionToken.isValidLoopCounterPortName("a/b/step"));
        assertFalse(ConditionToken.isValidLoopCounterPortName("i/by"));
        assertFalse(ConditionToken.isValidLoopCounterPortName("i"));
        assertTrue(ConditionToken.isValidTaskName("task1"));
        assertFalse(ConditionToken.isValidTaskName("(task)"));
    }
}
