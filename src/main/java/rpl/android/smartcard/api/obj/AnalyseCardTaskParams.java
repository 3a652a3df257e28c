/*
 * Bundles an Intent with a list of Section objects as the input to a card analysis task.
 */
package rpl.android.smartcard.api.obj;

import android.content.Intent;

import java.util.List;

import rpl.android.smartcard.cardmodel.Section;

public class AnalyseCardTaskParams {
    public Intent Intent;
    public List<Section> Applets;
    public AnalyseCardTaskParams(Intent Intent, List<Section> Applets) {
        this.Intent = Intent;
        this.Applets = Applets;
    }
}
