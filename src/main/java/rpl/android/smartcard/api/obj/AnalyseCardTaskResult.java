/*
 * Pairs a SmartCardSession with the Section list that a card analysis task produces.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

import rpl.android.smartcard.apdu.SmartCardSession;
import rpl.android.smartcard.cardmodel.Section;

public class AnalyseCardTaskResult {
    public SmartCardSession Handler;
    public List<Section> Applets;
    public AnalyseCardTaskResult(SmartCardSession Handler, List<Section> Applets) {
        this.Handler = Handler;
        this.Applets = Applets;
    }
}
