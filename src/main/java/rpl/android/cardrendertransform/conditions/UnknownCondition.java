/*
 * A condition for unrecognised test text; it never matches any scanned data.
 */
package rpl.android.cardrendertransform.conditions;

import java.util.HashMap;

public class UnknownCondition implements IConditionMeets {

    @Override
    public boolean Meets(HashMap<String, String> scannedData) {
        return false;
    }
}
