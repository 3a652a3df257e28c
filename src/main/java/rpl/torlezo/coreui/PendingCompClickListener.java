/*
 * Handles a tap on a pending competence row. It selects that row in the adapter, looks up the
 * matching awardable competence, and shows the expiry label and input only when that competence's
 * ExpiryID matches AwardableComp.SpecifyExpiryWhenAwardingID, ignoring case.
 */
package rpl.torlezo.coreui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.AwardableComp;

public class PendingCompClickListener implements AdapterView.OnItemClickListener {
    private PendingCompAdapter adapter;
    private NetworkRailDatabaseAdapter database;
    private TextView expiryLabel;
    private EditText expiryInput;

    public PendingCompClickListener(PendingCompAdapter adapter, NetworkRailDatabaseAdapter database, TextView expiryLabel, EditText expiryInput) {
        this.adapter = adapter;
        this.database = database;
        this.expiryLabel = expiryLabel;
        this.expiryInput = expiryInput;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedPosition(position);

        // The lookup is keyed by the tapped row's CompetenceID. A null ExpiryID on the result
        // falls through to hiding the expiry fields.
        AwardableComp comp = database.GetAwardableComp(adapter.getItem(position).ScheduledComp.CompetenceID);
        String expiryId = comp.ExpiryID;

        if (expiryId != null && expiryId.toLowerCase().equals(AwardableComp.SpecifyExpiryWhenAwardingID.toLowerCase())) {
            expiryLabel.setVisibility(View.VISIBLE);
            expiryInput.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the fields' space in the layout, so the screen does
            // not shift between taps.
            expiryLabel.setVisibility(View.INVISIBLE);
            expiryInput.setVisibility(View.INVISIBLE);
        }

    }
}
