/*
 * Exercises the condition parser and its tree through their static helpers: createAST turns text
 * into a tree of ConditionNode, which the tests walk by op, left and right, write back as text,
 * evaluate with or without a map of port values, flatten, split and print. Two helpers shorten the
 * cases: eval parses and evaluates in one call, and stdout captures what a runnable prints. The
 * cases also pin operator precedence, implicit casts between numbers, strings and booleans, and
 * the inputs that must raise ConditionParseException.
 */
package org.telnovel.fgi.iwir.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConditionNodeTest {

    /**
     * Evaluates with no port values, so a condition naming a port throws, as evaluatesConstants
     * checks with "n = 1".
     */
    private static boolean eval(String condition) {
        return ConditionNode.evalNode(ConditionNode.createAST(condition));
    }

    /**
     * The old stream is restored in finally even if r throws, so later tests still print to the
     * console; carriage returns are dropped so expected texts can use plain line feeds on any
     * platform.
     */
    private static String stdout(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString().replace("\r", "");
    }

    @Test
    public void parsesConditionIntoTree() {
        // The root is the loosest operator, and; the parenthesised group stays as its own LP node
        // under not.
        ConditionNode n = ConditionNode.createAST("n &gt; 10 and not (tag = \"red\")");
        assertEquals(ConditionToken.AND, n.getOp());
        assertEquals(ConditionToken.GT, n.getLeft().getOp());
        assertEquals("n", n.getLeft().getLeft().getPort());
        assertEquals(Integer.valueOf(10), n.getLeft().getRight().getNum());
        assertEquals(ConditionToken.NOT, n.getRight().getOp());
        ConditionNode paren = n.getRight().getLeft();
        assertEquals(ConditionToken.LP, paren.getOp());
        assertNull(paren.getRight());
        assertEquals("red", paren.getLeft().getRight().getString());
    }

    @Test
    public void writesTreeBackAsText() {
        ConditionNode n = ConditionNode.createAST("x &gt;= 3 and not (y = \"a b\")");
        // Written text puts one blank between tokens, parentheses included, and keeps quoted
        // strings with their quotes and inner blanks, so parsing it again yields the same text.
        String text = "x &gt;= 3 and not ( y = \"a b\" )";
        assertEquals(text, ConditionNode.getCondition(n));
        assertEquals(text, n.toString());
        assertEquals(text + "\n", stdout(() -> ConditionNode.printCondition(n)));
        assertEquals(text, ConditionNode.createAST(text).toString());
    }

    @Test
    public void evaluatesConstants() {
        // Numbers compare numerically, so 1 < 2.5 holds, and strings by order, so "b" < "a" fails;
        // ordering two booleans throws.
        assertTrue(eval("1 &lt; 2.5 and not (\"a\" = \"b\")"));
        assertFalse(eval("2 &lt;= 1 or \"b\" &lt; \"a\""));
        assertThrows(ConditionParseException.class, () -> eval("true &lt; false"));
        assertThrows(ConditionParseException.class, () -> eval("n = 1"));
    }

    @Test
    public void evaluatesWithPortValues() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("n", "12");
        values.put("ratio", "0.25");
        // Port values are raw condition text, so a string value keeps its quotes to equal the
        // literal "red".
        values.put("tag", "\"red\"");
        values.put("done", "false");
        // With n 12: 12 > 10, 0.25 < 0.5, tag matches and done is false, so all four parts hold;
        // with n 5 the first part fails.
        ConditionNode n = ConditionNode.createAST("n &gt; 10 and ratio &lt; 0.5 and tag = \"red\" and not done");
        assertTrue(ConditionNode.evalNode(n, values));
        values.put("n", "5");
        assertFalse(ConditionNode.evalNode(n, values));
        ConditionParseException e = assertThrows(ConditionParseException.class,
                () -> ConditionNode.evalNode(ConditionNode.createAST("m = 1"), values));
        assertEquals("no such port defined", e.getMessage());
    }

    @Test
    public void flattensTreeInOrder() {
        List<String> texts = new ArrayList<String>();
        // Nodes come out left child, node, right child; not keeps its operand on the left, so b
        // precedes not, and every listed node, operators included, passes isLeaf.
        for (ConditionNode n : ConditionNode.flatten(ConditionNode.createAST("a = 1 and not b"))) {
            assertTrue(ConditionNode.isLeaf(n));
            texts.add(n.toString());
        }
        assertEquals("[a, =, 1, and, b, not]", texts.toString());
    }

    @Test
    public void splitsTreeAtOperator() {
        // Only the top-level chain of the operator is cut: parenthesised groups stay whole, and in
        // "a and b = 1" the comparison binds tighter, so it stays one piece.
        assertEquals("[( a = 1 ), ( b = 2 )]", ConditionNode.split(
                ConditionNode.createAST("(a = 1) and (b = 2)"), ConditionToken.AND).toString());
        assertEquals("[a, b = 1]", ConditionNode.split(
                ConditionNode.createAST("a and b = 1"), ConditionToken.AND).toString());
    }

    @Test
    public void printsTreeForDebugging() {
        ConditionNode n = ConditionNode.createAST("a = 1");
        // Pre-order prints each node before its children, indented one blank per depth; in-order
        // prints left, node, right without indent.
        String op = "Node [op=EQ, ]\n";
        String a = "Node [op=PORT, port=a ]\n";
        String one = "Node [op=INT, num=1, ]\n";
        assertEquals(op + " " + a + " " + one, stdout(() -> ConditionNode.printPreOrder(n)));
        assertEquals(a + op + one, stdout(() -> ConditionNode.printInOrder(n)));
    }

    @Test
    public void buildsAndChangesTreeByHand() {
        ConditionNode x = new ConditionNode(ConditionToken.PORT, "x");
        ConditionNode cmp = ConditionNode.createBinOp(x, ConditionToken.GTE, new ConditionNode(3));
        ConditionNode n = ConditionNode.createNotOp(ConditionNode.createParenOp(cmp));
        // The copy is deep enough that renaming x afterwards changes only the original tree.
        ConditionNode copy = new ConditionNode(n);
        x.setPort("y");
        assertEquals("not ( y &gt;= 3 )", n.toString());
        assertEquals("not ( x &gt;= 3 )", copy.toString());
        // With y as 1 the inner comparison is 1 >= 2.5, false, so not makes the whole tree true.
        cmp.setRight(new ConditionNode(2.5));
        Map<String, String> values = new HashMap<String, String>();
        values.put("y", "1");
        assertTrue(ConditionNode.evalNode(n, values));
        // false or a non-empty string is true, since such a string casts to true.
        ConditionNode or = new ConditionNode(ConditionToken.OR);
        or.setLeft(new ConditionNode(false));
        or.setRight(new ConditionNode(ConditionToken.STRING, "s"));
        assertTrue(ConditionNode.evalNode(or));
        assertThrows(IllegalStateException.class, () -> x.setNum(1));
        assertThrows(ConditionParseException.class, () -> ConditionNode.createNotOp(null));
        assertThrows(ConditionParseException.class, () -> new ConditionNode(ConditionToken.AND, "s"));
    }

    @Test
    public void operatorPrecedence() {
        // Shows and binds tighter than or, comparisons than and, < than =, and not and parentheses
        // tightest.
        assertEquals("OR AND", opsOf("a or b and c"));
        assertEquals("AND EQ", opsOf("a and b = c"));
        assertEquals("EQ LT", opsOf("a = b &lt; c"));
        assertEquals("EQ NOT", opsOf("not a = b"));
        assertEquals("AND LP", opsOf("a and (b or c)"));
    }

    /**
     * The inner node is whichever side is not a plain port; for "a or b and c" the root is OR and
     * its right child AND.
     */
    private static String opsOf(String condition) {
        ConditionNode n = ConditionNode.createAST(condition);
        ConditionNode inner = n.getRight().getOp() == ConditionToken.PORT ? n.getLeft() : n.getRight();
        return n.getOp() + " " + inner.getOp();
    }

    @Test
    public void implicitCasts() {
        // Numeric strings compare as numbers, so "2" < 10 holds though "2" sorts after "10" as
        // text; 0, 0.0, "", "0" and "false" act as false, other strings as true, and a non-numeric
        // string against a number throws.
        assertTrue(eval("1 = 1.0"));
        assertTrue(eval("2.5 = \"2.5\""));
        assertTrue(eval("2 = \"2\""));
        assertTrue(eval("\"2\" &lt; 10"));
        assertTrue(eval("\"2.5\" = 2.5"));
        assertTrue(eval("0 = false"));
        assertTrue(eval("0.0 = false"));
        assertTrue(eval("\"\" = false"));
        assertTrue(eval("true = \"abc\""));
        assertTrue(eval("\"false\" = 0"));
        assertTrue(eval("\"a\" and 3 and 0.5"));
        assertFalse(eval("\"0\" or 0 or 0.0"));
        assertThrows(ConditionParseException.class, () -> eval("2 = \"x\""));
    }

    @Test
    public void quotedLiteralsKeepBlanksAndParentheses() {
        // Quoted literals are read whole, so blanks and parentheses inside quotes neither split
        // nor group.
        ConditionNode n = ConditionNode.createAST("(s != \"a (b) c\")");
        assertEquals("a (b) c", n.getLeft().getRight().getString());
        assertEquals("the whole text", ConditionNode.createAST("\"the whole text\"").getString());
    }

    @Test
    public void rejectsTextOutsideTheGrammar() {
        // Each input breaks the grammar by an unknown character, unbalanced parentheses, a
        // trailing token or an operator missing an operand; the input is passed as the failure
        // message.
        for (String bad : new String[] {"a \\ b", "(a = 1", "a = 1 b", "a = 1)", "= 1", "1 &lt;", "a and", "not"}) {
            assertThrows(bad, ConditionParseException.class, () -> ConditionNode.createAST(bad));
        }
    }
}
