package rpl.android.cardrendertransform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import rpl.android.cardrendertransform.implementations.CardDataConditions;

/** The conditions that decide which render items show on a card. */
public class CardDataConditionsTest {

    private static HashMap<String, String> data(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void equalsAndNotEqualsWithAlternatives() {
        assertTrue(CardDataConditions.Meets("{[colour]=[gold||blue]}", data("colour", "blue")));
        assertFalse(CardDataConditions.Meets("{[colour]=[gold||blue]}", data("colour", "red")));
        assertTrue(CardDataConditions.Meets("{[colour]!=[gold]}", data("colour", "red")));
        assertFalse(CardDataConditions.Meets("{[colour]!=[gold]}", data("colour", "gold")));
    }

    @Test
    public void everyBlockMustHoldAndBadTextFails() {
        String both = "{[colour]=[gold]}AND{[top]=[manager]}";
        assertTrue(CardDataConditions.Meets(both, data("colour", "gold", "top", "manager")));
        assertFalse(CardDataConditions.Meets(both, data("colour", "gold", "top", "worker")));
        assertTrue(CardDataConditions.Meets("", data()));
        assertFalse(CardDataConditions.Meets("{[colour]?[gold]}", data("colour", "gold")));
        assertFalse(CardDataConditions.Meets("{[colour]=[gold]}", null));
    }
}
