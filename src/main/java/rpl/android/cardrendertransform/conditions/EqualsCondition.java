/*
 * Matches a scanned field case-insensitively against one or more "||"-separated expected values.
 * It acts as the fallback condition, built for any test text once a field name is present.
 */
package rpl.android.cardrendertransform.conditions;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EqualsCondition implements IConditionMeets {

    private Boolean assertCondition;
    private String expectedValues;
    private String fieldName;

    public EqualsCondition(String fieldName, String expectedValues, Boolean assertCondition) {
        this.fieldName = fieldName;
        this.expectedValues = StringUtils.isBlank(expectedValues) ? "" : expectedValues;
        this.assertCondition = assertCondition;
    }

    public static IConditionMeets IAmCondition(String fieldName, String testParts,
            Boolean assertCondition) {
        return StringUtils.isBlank(fieldName) ? null
                : new EqualsCondition(fieldName, testParts, assertCondition);
    }

    /**
     * Blank expected and actual values together count as a match. Otherwise each expected part is
     * compared whole, so "Gold||Silver" matches "silver" but not "silver plus".
     */
    private static boolean anyValueMatches(String expectedValues, String actualValue) {
        if (!StringUtils.isBlank(expectedValues) || !StringUtils.isBlank(actualValue)) {
            boolean output = false;
            String[] parts = expectedValues.split(Pattern.quote("||"));
            for (String part : parts) {
                output = part.toLowerCase().equals(actualValue.toLowerCase());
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
        // A missing lowercased key gives false. Otherwise the match must equal the assertion flag,
        // so "!=" conditions pass when no value matches.
        return scannedData != null && scannedData.containsKey(this.fieldName.toLowerCase())
                && anyValueMatches(this.expectedValues, scannedData.get(this.fieldName.toLowerCase()))
                == this.assertCondition.booleanValue();
    }
}
