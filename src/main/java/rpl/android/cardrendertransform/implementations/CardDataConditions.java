/*
 * Evaluates a card's condition text against scanned field data. The text is one or more blocks
 * joined by "}AND{", each in the form "[field]=[test]" or "[field]!=[test]". parseConditions
 * splits the blocks, parseTestParts pulls out field, test and polarity, and DataConditionFactory
 * turns each block into a condition. Meets passes only when every condition holds.
 */
package rpl.android.cardrendertransform.implementations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rpl.android.cardrendertransform.conditions.DataConditionFactory;
import rpl.android.cardrendertransform.conditions.IConditionMeets;
import rpl.android.cardrendertransform.conditions.UnknownCondition;

public class CardDataConditions {

    /**
     * A block containing "]=[" is treated as a positive test before "]!=[" is checked; the latter
     * does not contain the former, so the two never clash.
     */
    private static String equalsSeparator = "]=[";
    private static String notEqualsSeparator = "]!=[";
    // regex forms of the separators above, used for splitting
    private static String equalsSeparatorRegex = "]=\\[";
    private static String notEqualsSeparatorRegex = "]!=\\[";

    /**
     * Blank text imposes no condition and returns true. Text under eight characters, missing data,
     * or any block that fails to parse returns false rather than throwing.
     */
    public static boolean Meets(String testText, HashMap<String, String> scannedData) {
        if (StringUtils.isBlank(testText)) {
            return true;
        } else if (testText.length() < 8) { // minimum length criteria
            return false;
        } else if (scannedData == null) {
            return false;
        }
        List<IConditionMeets> conditions;
        try {
            conditions = parseConditions(testText);
        } catch (Exception e) {
            return false;
        }
        for (IConditionMeets condition : conditions) {
            if (!condition.Meets(scannedData)) {
                return false;
            }
        }
        return true;
    }

    private static List<IConditionMeets> parseConditions(String testText) throws Exception {
        List<IConditionMeets> output = new ArrayList<>();
        // For "{[Grade]=[Gold||Silver]}AND{[Expiry]=[d>=:today]}" the split gives
        // "{[Grade]=[Gold||Silver]" and "[Expiry]=[d>=:today]}", and trimBraces strips whichever
        // outer brace remains. The split is case-sensitive, so "and" does not join blocks.
        for (String block : testText.split("\\}AND\\{")) {
            TestParts testParts = parseTestParts(trimBraces(block));
            if (testParts != null) {
                IConditionMeets testCondition = DataConditionFactory
                        .Create(testParts.fldName, testParts.values, testParts.assertCondition);
                // An unparsable block or an unknown condition aborts the whole list, which Meets
                // treats as failing.
                if (testCondition instanceof UnknownCondition) {
                    throw new Exception("Unknown condition found");
                }
                output.add(testCondition);
            } else {
                throw new Exception("Unable to generate TestParts");
            }
        }
        return output;
    }

    private static String trimBraces(String condition) {
        condition = condition.trim();
        if (condition.startsWith("{") && condition.endsWith("}")) {
            return condition.substring(1, condition.length() - 1);
        } else if (condition.startsWith("{")) {
            return condition.substring(1);
        } else if (condition.endsWith("}")) {
            return condition.substring(0, condition.length() - 1);
        } else {
            return condition;
        }
    }

    /**
     * Splitting "[Grade]=[Gold||Silver]" yields "[Grade" and "Gold||Silver]". Dropping the leading
     * and trailing brackets gives field Grade and values Gold||Silver; text after a second
     * separator is ignored.
     */
    private static TestParts parseTestParts(String test) {
        if (test.length() < 6) {
            return null;
        }
        boolean include;
        if (test.contains(equalsSeparator)) {
            include = true; // include fields and values matching test
        } else if (test.contains(notEqualsSeparator)) {
            include = false;
        } else {
            return null; // invalid syntax
        }
        String[] parts = test.split(include ? equalsSeparatorRegex : notEqualsSeparatorRegex);
        if (parts.length < 2 || StringUtils.isBlank(parts[0])
                || !parts[0].startsWith("[") ||
                StringUtils.isBlank(parts[1]) || !parts[1].endsWith("]")) {
            return null; // invalid syntax
        }
        TestParts output = new TestParts();
        output.fldName = parts[0].substring(1);
        output.values = parts[1].substring(0, parts[1].length() - 1);
        output.assertCondition = include;
        return output;
    }

    public static class TestParts {

        public Boolean assertCondition;
        public String fldName;
        public String values;
    }
}
