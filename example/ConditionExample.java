/*
 * Parses the condition given as argument, writes it back as text and prints its value.
 * Run after the build: java -cp target/classes example/ConditionExample.java '1 &lt; 2.5'
 */
import org.telnovel.fgi.iwir.condition.ConditionNode;
import org.telnovel.fgi.iwir.condition.ConditionParseException;

public class ConditionExample {

    public static void main(String[] args) {
        try {
            ConditionNode node = ConditionNode.createAST(args[0]);
            System.out.println(ConditionNode.getCondition(node));
            System.out.println(ConditionNode.evalNode(node));
        } catch (ConditionParseException e) {
            System.out.println(e.getMessage());
        }
    }
}
