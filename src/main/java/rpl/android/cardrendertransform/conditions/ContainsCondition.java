/*
 * Tests whether a scanned field holds any of a set of expected values, for conditions written as
 * "contains:" followed by values separated by "||". The scanned value is itself treated as a
 * "|"-separated list. IAmCondition recognises the syntax and builds the instance, and Meets
 * compares the match result with the assertion flag.
 */
package rpl.android.cardrendertransform.conditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ContainsCondition implements IConditionMeets {

    private Boolean assertCondition;
    private String expectedValues;
    private String fieldName;

    public ContainsCondition(String fieldName, String expectedValues, Boolean assertCondition) {
        this.fieldName = fieldName;
        this.expectedValues = StringUtils.isBlank(expectedValues) ? "" : expectedValues;
        this.assertCondition = assertCondition;
    }

    public static IConditionMeets IAmCondition(String fieldName, String testParts,
            Boolean assertCondition) {
        if (!StringUtils.isBlank(fieldName)) {
            testParts = testParts.trim();
            if (testParts.startsWith("contains:")) {
                String values = testParts.length() > "contains:".length()
                        ? testParts.substring("contains:".length())
                        : "";
                return new ContainsCondition(fieldName, values, assertCondition);
            }
        }
        return null;
    }

    /**
     * Blank expected and actual values together count as a match. Otherwise both sides are
     * lowercased and compared item by item: expected "A||b" against actual "x|B" gives items [x,
     * b], so "a" misses, "b" hits, and the result is true. Expected items are not trimmed.
     */
    private static boolean anyValueMatches(String expectedValues, String actualValue) {
        if (!StringUtils.isBlank(expectedValues) || !StringUtils.isBlank(actualValue)) {
            boolean output = false;
            String[] actualValueItems = actualValue.toLowerCase()
                    .split(Pattern.quote("|"));
            String[] expectedValuesArray = expectedValues.split(Pattern.quote("||"));
            for (String expectedValue : expectedValuesArray) {
                output = Arrays.asList(actualValueItems).contains(expectedValue.toLowerCase());
                if (output) {
                    return output;
                }
            }
            return output;
        } else {
            return true;
        }
    }

    @Override
    public boolean Meets(HashMap<String, String> scannedData) {
        // The field is looked up under its lowercased name. A missing field is false whatever the
        // flag; otherwise a false flag inverts the match.
        return scannedData != null && scannedData.containsKey(this.fieldName.toLowerCase())
                && anyValueMatches(this.expectedValues, scannedData.get(this.fieldName.toLowerCase()))
                == this.assertCondition.booleanValue();
    }
}
