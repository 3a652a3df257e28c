/*
 * Picks the condition type for a field's test text by trying date syntax first, then "contains:",
 * then plain equality, which accepts any non-blank field name. UnknownCondition is returned only
 * when none of them accepts.
 */
package rpl.android.cardrendertransform.conditions;

public class DataConditionFactory {

    public static IConditionMeets Create(String fieldName, String testParts,
            Boolean assertCondition) {
        IConditionMeets output = DateCondition
                .IAmCondition(fieldName, testParts, assertCondition);
        if (output == null) {
            output = ContainsCondition.IAmCondition(fieldName, testParts, assertCondition);
            if (output == null) {
                output = EqualsCondition.IAmCondition(fieldName, testParts, assertCondition);
                if (output == null) {
                    output = new UnknownCondition();
                }
            }
        }
        return output;
    }
}
