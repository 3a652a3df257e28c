/*
 * The check that each parsed card condition runs against scanned field data.
 */
package rpl.android.cardrendertransform.conditions;

import java.util.HashMap;

public interface IConditionMeets {

    boolean Meets(HashMap<String, String> scannedData);
}
