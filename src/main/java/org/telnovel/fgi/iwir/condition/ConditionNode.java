/*
 * Parses condition strings into a binary tree of ConditionNode objects, prints them back as text,
 * and evaluates them to a boolean. createAST drives a recursive-descent parser over a
 * ConditionScannr, with one private method per precedence level, and each level builds
 * left-associative operator nodes whose operands sit in left and right. Evaluation first copies
 * the tree and replaces PORT leaves with literals taken from a string map. It then reduces the
 * tree bottom-up into fresh leaf nodes, coercing mismatched operand types in place on those
 * copies. flatten and split turn a tree into lists, while getCondition and the print methods
 * render it as condition text or as debug output.
 */
package org.telnovel.fgi.iwir.condition;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>Abstract Syntax Tree for conditions consisting of integer, double, boolean and string
 * constants, ports, boolean operators (not, and, or), equality comparison (==, !=),
 * comparison (&lt;, &lt;=, &gt;, &gt;=) and parentheses.</p>
 * 
 * <p>The static parsing method <code>createAST</code> maps a string to this AST. <code>getCondition</code> gives the
 * String expression of a given node.</p>
 * 
 * <p>The equality check by == and != is implemented on types Integer, Double, String and Boolean.
 * Operands of different types are implicitly cast before comparison.</p>
 */
public class ConditionNode {

    /**
     * Token kind of this node: an operator for inner nodes, or INT, DOUBLE, BOOL, STRING or PORT
     * for leaves.
     */
    private ConditionToken type;
    /**
     * Leaf payloads; the constructors and the conversion methods below fill only the field
     * matching type, and the conversions null the old field when they switch type.
     */
    private Integer num;
    private Double dob;
    private Boolean bool;
    private String string;
    private String port;
    /**
     * Children: binary operators use both, while NOT and LP keep their single operand in left and
     * leave right null.
     */
    private ConditionNode left;
    private ConditionNode right;

    /**
     * Creates a node with no payload, used for operator, NOT and parenthesis nodes whose children
     * are attached afterwards.
     */
    public ConditionNode(final ConditionToken op) {
        this.type = op;
    }

    public ConditionNode(final Integer num) {
        this.type = ConditionToken.INT;
        this.num = num;
    }

    public ConditionNode(final Double dob) {
        this.type = ConditionToken.DOUBLE;
        this.dob = dob;
    }

    public ConditionNode(final Boolean bool) {
        this.type = ConditionToken.BOOL;
        this.bool = bool;
    }

    /**
     * Builds a text leaf; the token decides whether the text is stored as a string literal or as a
     * port name, and any other token is rejected with ConditionParseException.
     */
    public ConditionNode(final ConditionToken type, final String string) {
        switch (type) {
            case STRING:
                this.type = ConditionToken.STRING;
                this.string = string;
                break;
            case PORT:
                this.type = ConditionToken.PORT;
                this.port = string;
                break;
            default:
                throw new ConditionParseException(new IllegalArgumentException("unexpected Token"));
        }
    }

    /**
     * Deep copy: children are copied recursively, so the copy shares no nodes with the source and
     * can be mutated, as replacePorts and the casts do, without touching it.
     */
    public ConditionNode(final ConditionNode node) {
        this.bool = node.bool;
        this.dob = node.dob;
        this.left = node.left == null ? null : new ConditionNode(node.getLeft());
        this.right = node.right == null ? null : new ConditionNode(node.getRight());
        this.num = node.num;
        this.port = node.port;
        this.string = node.string;
        this.type = node.type;

    }

    /**
     * The top-level rule consumes one condition, then checkRemainingTokens runs on whatever the
     * scanner still holds.
     */
    public static ConditionNode createAST(final String condition) {
        final ConditionScannr scannr = new ConditionScannr(condition);
        final ConditionNode res = condition(scannr);
        scannr.checkRemainingTokens();
        return res;
    }

    // condition = conjunction (OR conjunction)*
    // conjunction = equation (AND equation)*
    // equation = comparison ((EQ | NEQ) comparison)*
    // comparison = factor ((GT | GTE | LT | LTE) factor)*
    // factor = NOT factor
    // factor = LP condition RP
    // factor = INT | DOUBLE | STRING | BOOL | PORT

    private static ConditionNode condition(final ConditionScannr scannr) {

        // OR has the lowest precedence; each loop makes the tree built so far the left child, so
        // chains are left-associative and a OR b OR c becomes OR(OR(a, b), c).
        ConditionNode tmp = conjunction(scannr);

        while (scannr.getToken().equals(ConditionToken.OR)) {
            final ConditionNode ntmp = new ConditionNode(ConditionToken.OR);
            scannr.match(ConditionToken.OR);
            ntmp.setLeft(tmp);
            ntmp.setRight(conjunction(scannr));
            tmp = ntmp;
        }

        return tmp;
    }

    private static ConditionNode conjunction(final ConditionScannr scannr) {

        ConditionNode tmp = equation(scannr);

        // AND binds tighter than OR because each of its operands comes from equation; for a OR b
        // AND c the AND node is built inside the right operand of OR.
        while (scannr.getToken().equals(ConditionToken.AND)) {
            final ConditionNode ntmp = new ConditionNode(ConditionToken.AND);
            scannr.match(ConditionToken.AND);
            ntmp.setLeft(tmp);
            ntmp.setRight(equation(scannr));
            tmp = ntmp;
        }

        return tmp;
    }

    private static ConditionNode equation(final ConditionScannr scannr) {

        ConditionNode tmp = comparison(scannr);

        // Equality sits between AND and the ordering comparisons, so a < b == c > d compares the
        // results of the two comparisons.
        while (scannr.getToken().equals(ConditionToken.EQ) || scannr.getToken().equals(ConditionToken.NEQ)) {
            // The token is saved before match, so the new node gets the operator actually seen, EQ
            // or NEQ.
            final ConditionToken t = scannr.getToken();
            final ConditionNode ntmp = new ConditionNode(t);
            scannr.match(t);
            ntmp.setLeft(tmp);
            ntmp.setRight(comparison(scannr));
            tmp = ntmp;

        }

        return tmp;
    }

    private static ConditionNode comparison(final ConditionScannr scannr) {

        ConditionNode tmp = factor(scannr);

        // Ordering operators bind tightest among the binary ones and also chain
        // left-associatively, so 1 < 2 < 3 parses as (1 < 2) < 3.
        while (scannr.getToken().equals(ConditionToken.GT) || scannr.getToken().equals(ConditionToken.GTE)
                || scannr.getToken().equals(ConditionToken.LT) || scannr.getToken().equals(ConditionToken.LTE)) {
            final ConditionToken t = scannr.getToken();
            final ConditionNode ntmp = new ConditionNode(t);
            scannr.match(t);
            ntmp.setLeft(tmp);
            ntmp.setRight(factor(scannr));
            tmp = ntmp;
        }
        return tmp;
    }

    private static ConditionNode factor(final ConditionScannr scannr) {

        // NOT applies to a single factor, not to a whole comparison: NOT a == b parses as (NOT a)
        // == b, and repeated NOTs nest through the recursive call.
        if (scannr.getToken().equals(ConditionToken.NOT)) {
            final ConditionNode tmp = new ConditionNode(ConditionToken.NOT);
            scannr.match(ConditionToken.NOT);
            tmp.setLeft(factor(scannr));
            return tmp;
        }

        ConditionNode tmp;
        switch (scannr.getToken()) {
            // Parentheses are kept as an LP node holding the inner condition in left, so
            // getCondition can reprint them; a closing RP must follow the inner condition.
            case LP:
                scannr.match(ConditionToken.LP);
                tmp = new ConditionNode(ConditionToken.LP);
                tmp.left = condition(scannr);
                scannr.match(ConditionToken.RP);
                return tmp;
            case INT:
                // Each literal's value is read from the scanner before match consumes its token.
                tmp = new ConditionNode(scannr.getCurrNum());
                scannr.match(ConditionToken.INT);
                return tmp;
            case DOUBLE:
                tmp = new ConditionNode(scannr.getCurrDouble());
                scannr.match(ConditionToken.DOUBLE);
                return tmp;
            case STRING:
                tmp = new ConditionNode(ConditionToken.STRING, scannr.getCurrString());
                scannr.match(ConditionToken.STRING);
                return tmp;
            case BOOL:
                tmp = new ConditionNode(scannr.getCurrBool());
                scannr.match(ConditionToken.BOOL);
                return tmp;
            case PORT:
                tmp = new ConditionNode(ConditionToken.PORT, scannr.getCurrPort());
                scannr.match(ConditionToken.PORT);
                return tmp;
            // Any other token cannot start a factor and aborts the parse.
            default:
                throw new ConditionParseException("illegal factor");
        }
    }
    
    /**
     * Returns the tree's nodes in in-order sequence as childless copies and leaves the input tree
     * unchanged. For OR(a, AND(b, c)) the list is a, OR, b, AND, c, which matches the token order
     * of the source text for trees without NOT or LP nodes.
     */
    public static List<ConditionNode> flatten(final ConditionNode node){
        final List<ConditionNode> res = new LinkedList<ConditionNode>();
        flattenAux(node, res);
        return res;
    }
    
    private static void flattenAux(final ConditionNode node, final List<ConditionNode> res){
        if(node.getLeft() != null){
            flattenAux(node.getLeft(), res);
        }
        // The copy constructor copies whole subtrees; clearing left and right afterwards leaves
        // only this node's own payload in the list entry.
        final ConditionNode tmp = new ConditionNode(node);
        tmp.left = null;
        tmp.right = null;
        res.add(tmp);
        if(node.getRight() != null){
            flattenAux(node.getRight(), res);
        }
    }
    
    /**
     * Splits a tree at every top-level occurrence of token and returns the remaining operand
     * subtrees from left to right, so split(AND(AND(a, b), c), AND) gives [a, b, c]. The returned
     * subtrees are the original nodes, not copies, and the operator nodes that were split lose
     * their children, so the passed tree is changed. A null node gives an empty list, and a root
     * whose op differs gives a one-element list holding the root.
     */
    public static List<ConditionNode> split(final ConditionNode node, final ConditionToken token){
        final List<ConditionNode> res = new LinkedList<ConditionNode>();
        splitAux(node, token, res);
        return res;
    }
    
    private static void splitAux(final ConditionNode node, final ConditionToken token, final List<ConditionNode> res){
        // Only nodes whose op equals token are descended into; an LP node stops the descent, so an
        // AND inside parentheses stays in one piece.
        if(node !=null && node.getOp() == token){
            splitAux(node.getLeft(), token, res);
            // The child link is cleared only after the left side has been collected; the collected
            // subtree keeps its own children.
            node.left = null;
            splitAux(node.getRight(), token, res);
            node.right = null;
        } else if(node != null){
            res.add(node);
        }
    }

    /**
     * Debug output: one line per node in in-order sequence, using the field dump of nodeToString.
     */
    public static void printInOrder(final ConditionNode n) {
        if (n.left != null) {
            printInOrder(n.left);
        }
        System.out.println(nodeToString(n));
        if (n.right != null) {
            printInOrder(n.right);
        }
    }

    /**
     * Debug output with the root first; each child line is preceded by as many spaces as its
     * depth, so the root is unindented and its children get one space.
     */
    public static void printPreOrder(final ConditionNode n) {
        printPreOrder(n, 1);
    }

    private static void printPreOrder(final ConditionNode n, final int indent) {
        System.out.println(nodeToString(n));
        if (n.left != null) {
            printIndent(indent);
            printPreOrder(n.left, indent + 1);
        }
        if (n.right != null) {
            printIndent(indent);
            printPreOrder(n.right, indent + 1);
        }

    }

    private static void printIndent(final int i) {
        for (int j = i; j > 0; j--) {
            System.out.print(" ");
        }
    }

    /**
     * Renders the tree back to condition text with single spaces between tokens; trim removes the
     * space that the last token leaves behind.
     */
    public static String getCondition(final ConditionNode n) {
        final StringBuffer sb = new StringBuffer();
        getCondition(n, sb);
        return sb.toString().trim();
    }

    private static void getCondition(final ConditionNode n, final StringBuffer sb) {
        // LP nodes print their own opening and closing parentheses around the inner condition,
        // since the parser stores no RP node.
        if (n.type != null && n.type.equals(ConditionToken.LP)) {
            sb.append(ConditionToken.toString(ConditionToken.LP) + " ");
            if (n.left != null) {
                getCondition(n.left, sb);
            }
            sb.append(ConditionToken.toString(ConditionToken.RP) + " ");
        } else if (n.type != null && n.type.equals(ConditionToken.NOT)) {
            sb.append(ConditionToken.toString(ConditionToken.NOT) + " ");
            if (n.left != null) {
                getCondition(n.left, sb);
            }
            if (n.right != null) {
                getCondition(n.right, sb);
            }
        } else {
            // Binary operators and leaves use in-order: left operand, then the node's own text,
            // then right operand.
            if (n.left != null) {
                getCondition(n.left, sb);
            }

            sb.append(nodeToStringPlain(n));


            if (n.right != null) {
                getCondition(n.right, sb);
            }
        }
    }

    public static void printCondition(final ConditionNode n) {
            System.out.println(getCondition(n));
    }

    /**
     * Gives the condition text, which is also what appears when a node is placed in an exception
     * message, as in evalNodeHelper.
     */
    @Override
    public String toString() {
            return getCondition(this);
    }

    /**
     * Debug dump listing the token and each non-null payload field; only the print methods use it,
     * while getCondition uses nodeToStringPlain.
     */
    private static String nodeToString(final ConditionNode n) {
        return "Node ["
                + (n.type != null ? "op=" + n.type + ", " : "")
                + (n.num != null ? "num=" + n.num + ", " : "")
                + (n.dob != null ? "dob=" + n.dob + ", " : "")
                + (n.bool != null ? "bool=" + n.bool + ", " : "")
                + (n.string != null ? "string=" + n.string + ", " : "")
                + (n.port != null ? "port=" + n.port + " " : "") + "]";
    }

    /**
     * Text for a single node: the operator text when type is an operator, then each non-null
     * payload followed by a space. String literals are wrapped in double quotes, while port names
     * are printed bare.
     */
    private static String nodeToStringPlain(final ConditionNode n) {
        return (n.type != null && ConditionToken.isOperator(n.type) ? ConditionToken.toString(n.type) + " " : "")
                + (n.num != null ? n.num + " " : "")
                + (n.dob != null ? n.dob + " " : "")
                + (n.bool != null ? n.bool + " " : "")
                + (n.string != null ? "\"" + n.string + "\" " : "")
                + (n.port != null ? n.port + " " : "");
    }
    
    /**
     * Builds a binary operator node from existing subtrees without copying them; a null operand is
     * reported as ConditionParseException wrapping a NullPointerException, the exception type the
     * parser uses elsewhere.
     */
    protected static ConditionNode createBinOp(final ConditionNode left, final ConditionToken op, final ConditionNode right) {
        if (left == null || right == null) {
            throw new ConditionParseException(new NullPointerException());
        }
        final ConditionNode tmp = new ConditionNode(op);
        tmp.setLeft(left);
        tmp.setRight(right);
        return tmp;
    }

    protected static ConditionNode createNotOp(final ConditionNode left) {
        if (left == null) {
            throw new ConditionParseException(new NullPointerException());
        }
        final ConditionNode tmp = new ConditionNode(ConditionToken.NOT);
        tmp.setLeft(left);
        return tmp;
    }

    /**
     * Wraps a subtree in an LP node, the same shape the parser builds for parentheses, so
     * getCondition prints it with brackets.
     */
    protected static ConditionNode createParenOp(final ConditionNode left) {
        if (left == null) {
            throw new ConditionParseException(new NullPointerException());
        }
        final ConditionNode tmp = new ConditionNode(ConditionToken.LP);
        tmp.setLeft(left);
        return tmp;
    }

    public ConditionToken getOp() {
        return type;
    }

    public Integer getNum() {
        return num;
    }

    /**
     * Value setters accept only a node whose type already matches; they change the value but never
     * the type.
     */
    public void setNum(final Integer i) {
        if (type != ConditionToken.INT) {
            throw new IllegalStateException();
        }
        num = i;
    }

    public Double getDob() {
        return dob;
    }

    public void setDob(final Double d) {
        if (type != ConditionToken.DOUBLE) {
            throw new IllegalStateException();
        }
        dob = d;
    }

    public Boolean getBool() {
        return bool;
    }

    public void setBool(final Boolean b) {
        if (type != ConditionToken.BOOL) {
            throw new IllegalStateException();
        }
        bool = b;
    }

    public String getString() {
        return string;
    }

    public void setString(final String s) {
        if (type != ConditionToken.STRING) {
            throw new IllegalStateException();
        }
        string = s;
    }

    public ConditionNode getLeft() {
        return left;
    }

    public ConditionNode getRight() {
        return right;
    }

    public String getPort() {
        return port;
    }

    public void setPort(final String p) {
        if (type != ConditionToken.PORT) {
            throw new IllegalStateException();
        }
        port = p;
    }

    /**
     * A node with neither child counts as a leaf, but null does not; evalNodeHelper treats every
     * leaf as an already evaluated value.
     */
    public static boolean isLeaf(final ConditionNode n) {
        if (n == null) {
            return false;
        } else {
            if (n.left == null && n.right == null) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void setLeft(final ConditionNode left) {
        this.left = left;
    }

    public void setRight(final ConditionNode right) {
        this.right = right;
    }

    /**
     * Replaces each PORT leaf in place with a literal built from its value in valMap, visiting
     * children before the node itself, and returns n itself. The value text is classified by
     * ConditionToken.parseToken and converted to INT, DOUBLE, STRING or BOOL, and the port name is
     * cleared. An unmapped port, or a value that classifies as anything else, throws
     * ConditionParseException.
     */
    protected static ConditionNode replacePorts(final ConditionNode n, final Map<String, String> valMap) {
        if (n.left != null) {
            replacePorts(n.left, valMap);
        }
        if (n.right != null) {
            replacePorts(n.right, valMap);
        }
        if (n.type == ConditionToken.PORT) {
            if (!valMap.containsKey(n.port)) {
                throw new ConditionParseException("no such port defined");
            }
            String s = valMap.get(n.port);
            final ConditionToken t = ConditionToken.parseToken(s);
            switch (t) {
                case INT:
                    n.type = ConditionToken.INT;
                    try {
                        n.num = Integer.parseInt(s);
                    } catch (final NumberFormatException e) {
                        throw new ConditionParseException(e);
                    }
                    n.port = null;
                    return n;
                case DOUBLE:
                    n.type = ConditionToken.DOUBLE;
                    n.dob = Double.parseDouble(s);
                    n.port = null;
                    return n;
                case STRING:
                    // For STRING values, the first and last character of the mapped text are
                    // dropped before storing, so a seven-character value leaves five characters.
                    s = s.substring(1, s.length() - 1);
                    n.type = ConditionToken.STRING;
                    n.string = s;
                    n.port = null;
                    return n;
                case BOOL:
                    n.type = ConditionToken.BOOL;
                    n.bool = Boolean.parseBoolean(s);
                    n.port = null;
                    return n;
                default:
                    throw new ConditionParseException("unexpected token");
            }
        } else {
            return n;
        }
    }

    /**
     * The tree is deep-copied first because replacePorts rewrites nodes in place; the caller's AST
     * therefore keeps its PORT leaves and can be evaluated again with another map. The final value
     * is coerced to boolean, so a condition that is just 0 or "" evaluates to false.
     */
    static boolean evalNode(final ConditionNode n, final Map<String, String> valMap) {
        final ConditionNode r = evalNodeHelper(replacePorts(new ConditionNode(n), valMap));
        r.castToBoolean();
        return r.getBool();
    }

    /**
     * Evaluates a tree without port substitution and leaves the input unchanged. A PORT leaf
     * anywhere in the tree ends in ConditionParseException, because no cast, comparison or boolean
     * coercion accepts the PORT type.
     */
    public static boolean evalNode(final ConditionNode n) {
        final ConditionNode r = evalNodeHelper(n);
        r.castToBoolean();
        return r.getBool();

    }

    /**
     * Reduces a subtree bottom-up to a single new leaf holding its value. Leaves are copied and
     * every operator result is a new node, so implicitCast and castToBoolean only ever mutate
     * these fresh nodes and never the tree passed in.
     */
    private static ConditionNode evalNodeHelper(final ConditionNode n) {
        if (isLeaf(n)) {
            return new ConditionNode(n);
        }
        if (n.type != null && ConditionToken.isOperator(n.type)) {
            if (n.type == ConditionToken.NOT) {
                final ConditionNode left = evalNodeHelper(n.getLeft());
                left.castToBoolean();
                // NOT coerces its operand to boolean first, so NOT 0 is true and NOT "abc" is
                // false.
                return new ConditionNode(!left.bool);
            } else if (n.type != ConditionToken.LP) {
                // Both operands are always evaluated, for AND and OR as well, so nothing
                // short-circuits and an error on either side surfaces.
                final ConditionNode left = evalNodeHelper(n.getLeft());
                final ConditionNode right = evalNodeHelper(n.getRight());
                // Operands are unified to one type before any operator is applied: for 2 == 2.0
                // the INT becomes 2.0 and the result is true. For AND and OR this runs before the
                // boolean coercion below.
                implicitCast(left, right);
                switch (n.type) {
                            case EQ:
                                return new ConditionNode(equalityCheck(left, right));
                            case NEQ:
                                return new ConditionNode(inequalityCheck(left, right));
                            case GT:
                                // Ordering uses compare, which handles only INT, DOUBLE and
                                // STRING, so ordering two booleans throws ConditionParseException.
                                return new ConditionNode(compare(left, right) > 0);
                            case GTE:
                                return new ConditionNode(compare(left, right) >= 0);
                            case LT:
                                return new ConditionNode(compare(left, right) < 0);
                            case LTE:
                                return new ConditionNode(compare(left, right) <= 0);
                            case AND:
                                left.castToBoolean();
                                right.castToBoolean();
                                return new ConditionNode(left.bool && right.bool);
                            case OR:
                                left.castToBoolean();
                                right.castToBoolean();
                                return new ConditionNode(left.bool || right.bool);
                            default:
                                throw new ConditionParseException("assert: unexpected token");
                }
            } else {
                // A parenthesis node simply evaluates to its inner condition.
                return evalNodeHelper(n.getLeft());
            }
        } else {
            // Reached by a node with children whose type is not an operator; such a tree is
            // rejected with its condition text in the message.
            throw new ConditionParseException("invalid AST: operator expected: "
                    + n);
        }

    }

    /**
     * Compares two nodes of the same type.
     * A negative value means right is higher,
     * a positive value means left is higher.
     */
    private static int compare(final ConditionNode left, final ConditionNode right) {
        // implicitCast has already given both operands the same type. Strings compare
        // lexicographically by String.compareTo, so "10" < "9" holds because '1' sorts before '9'.
        if (left.type != right.type) {
            throw new ConditionParseException("assert: different types");
        }
        switch (left.type) {
            case INT:
                return left.num.compareTo(right.num);
            case DOUBLE:
                // Double.compareTo orders -0.0 below 0.0 and NaN above every other value.
                return left.dob.compareTo(right.dob);
            case STRING:
                return left.string.compareTo(right.string);
            default:
                throw new ConditionParseException("assert: unexpected token");
        }
    }

    /**
     * Typed equality through equals on the boxed values; for DOUBLE this follows Double.equals, so
     * NaN equals NaN and 0.0 differs from -0.0.
     */
    private static Boolean equalityCheck(final ConditionNode left, final ConditionNode right) {
        if (left.type != right.type) {
            throw new ConditionParseException("assert: different types");
        }
        switch (left.type) {
            case INT:
                return left.num.equals(right.num);
            case DOUBLE:
                return left.dob.equals(right.dob);
            case STRING:
                return left.string.equals(right.string);
            case BOOL:
                return left.bool.equals(right.bool);
            default:
                throw new ConditionParseException("assert: unexpected token");
        }
    }

    private static Boolean inequalityCheck(final ConditionNode left, final ConditionNode right) {
        return !equalityCheck(left, right);
    }

    /**
     * Converts this leaf node into a boolean node.
     */
    private void castToBoolean() {
        // Coerces a value leaf to BOOL in place: numbers are true unless zero, strings are true
        // unless they are one of a few false spellings, and other types such as PORT throw.
        switch (type) {
            case INT:
                integerToBoolean();
                return;
            case DOUBLE:
                doubleToBoolean();
                return;
            case STRING:
                stringToBoolean();
                return;
            case BOOL:
                return;
            default:
                throw new ConditionParseException("assert: unexpected token");
        }
    }

    /**
     * Converts the operands so that both have the same type.
     * @param left
     * @param right
     */
    private static void implicitCast(final ConditionNode left, final ConditionNode right) {
        // Rewrites one or both operands in place so they end with the same type. A pair of numbers
        // widens INT to DOUBLE, a number or string against BOOL becomes boolean, and a number
        // against STRING parses the string as that number. Operands that already share a type,
        // including two strings, are left as they are.
        if (left.type == right.type) {
            return;
        }
        switch (left.type) {
            case INT:
                switch (right.type) {
                    case DOUBLE:
                        left.integerToDouble();
                        return;
                    case STRING:
                        // INT against STRING parses the string as an integer, so 7 == "7" is true,
                        // while a non-numeric string throws ConditionParseException.
                        right.stringToInteger();
                        return;
                    case BOOL:
                        left.integerToBoolean();
                        return;
                    default:
                        throw new ConditionParseException("assert: unexpected token");
                }
            case DOUBLE:
                switch (right.type) {
                    case INT:
                        right.integerToDouble();
                        return;
                    case STRING:
                        right.stringToDouble();
                        return;
                    case BOOL:
                        left.doubleToBoolean();
                        return;
                    default:
                        throw new ConditionParseException("assert: unexpected token");
                }
            case STRING:
                // A left-hand string is first turned into the type ConditionToken judges its text
                // to have, falling back to boolean, and the recursive call then reconciles it with
                // the right operand. If isDouble accepts "1.5" against INT 1, the string becomes
                // DOUBLE 1.5 and the recursion widens 1 to 1.0.
                if (ConditionToken.isInteger(left.string)) {
                    left.stringToInteger();
                } else if (ConditionToken.isDouble(left.string)) {
                    left.stringToDouble();
                } else if (ConditionToken.isBoolean(left.string)) {
                    left.stringToBoolean();
                } else {
                    left.stringToBoolean(); 
                }
                // The left operand is no longer a STRING here, so this recursion goes at most one
                // level deeper.
                implicitCast(left, right);
                return;
            case BOOL:
                switch (right.type) {
                    case INT:
                        right.integerToBoolean();
                        return;
                    case DOUBLE:
                        right.doubleToBoolean();
                        return;
                    case STRING:
                        right.stringToBoolean();
                        return;
                    default:
                        throw new ConditionParseException("assert: unexpected token");
                }
            default:
                throw new ConditionParseException("assert: unexpected token");
        }
    }

    /**
     * Widening keeps the numeric value; the old field is cleared so the node holds only one
     * payload.
     */
    private void integerToDouble() {
        if (type != ConditionToken.INT) {
            throw new ConditionParseException("assert: int expected");
        }
        type = ConditionToken.DOUBLE;
        dob = num.doubleValue();
        num = null;
    }

    private void doubleToBoolean() {
        if (type != ConditionToken.DOUBLE) {
            throw new ConditionParseException("assert: double expected");
        }
        type = ConditionToken.BOOL;
        // Double.equals treats -0.0 as different from 0.0, so only positive zero maps to false;
        // NaN maps to true.
        if (dob.equals(0.0)) {
            bool = false;
        } else {
            bool = true;
        }
        dob = null;
    }

    private void integerToBoolean() {
        if (type != ConditionToken.INT) {
            throw new ConditionParseException("assert: integer expected");
        }
        type = ConditionToken.BOOL;
        if (num.equals(0)) {
            bool = false;
        } else {
            bool = true;
        }
        num = null;
    }

    private void stringToBoolean() {
        if (type != ConditionToken.STRING) {
            throw new ConditionParseException("assert: string expected");
        }
        type = ConditionToken.BOOL;
        // Exactly these four spellings are false, compared case-sensitively; any other text,
        // including "False" or " 0", is true.
        if (string.equals("") || string.equals("0") || string.equals("0.0")
                || string.equals("false")) {
            bool = false;
        } else {
            bool = true;
        }
        string = null;
    }

    private void stringToInteger() {
        if (type != ConditionToken.STRING) {
            throw new ConditionParseException("assert:string expected");
        }
        try {
            // A malformed string such as "abc" surfaces as ConditionParseException wrapping the
            // NumberFormatException.
            type = ConditionToken.INT;
            num = Integer.parseInt(string);
            string = null;
        } catch (final NumberFormatException e) {
            throw new ConditionParseException(e);
        }
    }

    private void stringToDouble() {
        if (type != ConditionToken.STRING) {
            throw new ConditionParseException("assert:string expected");
        }
        try {
            type = ConditionToken.DOUBLE;
            // Double.parseDouble accepts exponent forms such as "1e3" and ignores surrounding
            // whitespace, so " 2.5 " converts to 2.5.
            dob = Double.parseDouble(string);
            string = null;
        } catch (final NumberFormatException e) {
            throw new ConditionParseException(e);
        }
    }
}
