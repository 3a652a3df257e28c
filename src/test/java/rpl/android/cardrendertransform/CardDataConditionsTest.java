package rpl.android.cardrendertransform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import rpl.android.cardrendertransform.implementations.CardDataConditions;
import rpl.android.cardrendertransform.implementations.CardDataTransform;
import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.cardrendertransform.models.CardRenderTextItem;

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

    @Test
    public void monthYearExpiryAgainstToday() {
        String valid = "{[expirydatemonthyear]!=[d<:today]}";
        assertTrue(CardDataConditions.Meets(valid, data("expirydatemonthyear", "Mar 2099")));
        assertFalse(CardDataConditions.Meets(valid, data("expirydatemonthyear", "March 2001")));
        assertTrue(CardDataConditions.Meets("{[expires]=[d<:today-1]}", data("expires", "01-Jan-2001")));
        assertFalse(CardDataConditions.Meets("{[expires]=[d<:today]}", data()));
    }

    @Test
    public void monthYearMeansTheFirstOfThatMonth() {
        String[][] months = { { "Jul 2025", "30-Jun-2025", "02-Jul-2025" },
                { "December 2030", "30-Nov-2030", "02-Dec-2030" }, { "jan 2031", "31-Dec-2030", "02-Jan-2031" } };
        for (String[] m : months) {
            String test = "{[e]=[d>:" + m[1] + "]}AND{[e]=[d<:" + m[2] + "]}";
            assertTrue(m[0], CardDataConditions.Meets(test, data("e", m[0])));
        }
    }

    private static CardRenderItem text(String scheme, boolean front, String field, String conditions) {
        CardRenderItem item = new CardRenderItem();
        item.CardRenderItemID = UUID.randomUUID();
        item.CardSchemeTypeName = scheme;
        item.IsFront = front;
        item.RenderType = "Text";
        item.DataField = field;
        item.DataConditions = conditions;
        return item;
    }

    private static List<String> texts(CardRenderData rd) {
        List<String> out = new ArrayList<>();
        for (CardRenderTextItem t : rd.CardRenderTextItems) out.add(t.Text);
        return out;
    }

    @Test
    public void transformPicksItemsBySchemeSideAndConditions() {
        List<CardRenderItem> items = Arrays.asList(
                text("CSCS", true, "regno", null),
                text("CSCS", true, "top", "{[colour]=[gold]}"),
                text("CSCS", false, "bottom", null),
                text("EngineeringServicesSKILLcard", true, "fullname", null),
                text("CSCS", true, "missing", null));
        HashMap<String, String> card = data("scheme", "CSCS", "regno", "100001", "top", "Manager",
                "bottom", "Back text", "fullname", "A Supervisor", "colour", "blue");
        assertEquals(Arrays.asList("100001"), texts(CardDataTransform.GenerateRenderData(card, items, null, true)));
        assertEquals(Arrays.asList("Back text"), texts(CardDataTransform.GenerateRenderData(card, items, null, false)));
        card.put("colour", "Gold");
        assertEquals(Arrays.asList("100001", "Manager"), texts(CardDataTransform.GenerateRenderData(card, items, null, true)));
        card.put("scheme", "Engineering Services SKILLcard");
        assertEquals(Arrays.asList("A Supervisor"), texts(CardDataTransform.GenerateRenderData(card, items, null, true)));
        assertNull(CardDataTransform.GenerateRenderData(card, items, null, false));
        card.remove("scheme");
        assertNull(CardDataTransform.GenerateRenderData(card, items, null, true));
    }
}
