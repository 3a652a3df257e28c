/*
 * Builds a query box, a Run button and a scrolling result view in code, with no layout file. Each
 * press of Run executes the typed statement and replaces the result text with a status line, a
 * header of column names and one line per returned row.
 */
package rpl.torlezo.data;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Debug screen (main menu, debug build): runs one SQL statement through
 * NetworkRailDatabaseHelper.getData and lists the status and the rows.
 */
public class AndroidDatabaseManager extends Activity
{
    private EditText queryText;
    private TextView resultText;

    /**
     * Relies on getData returning two cursors: slot 1 holds the status message in its first row
     * and column, and slot 0 holds the rows. A new helper is opened on each run and closed before
     * the text is shown.
     */
    private void runQuery()
    {
        NetworkRailDatabaseHelper helper = new NetworkRailDatabaseHelper(this);
        ArrayList<Cursor> result = helper.getData(queryText.getText().toString());

        Cursor status = result.get(1);
        status.moveToFirst();
        // The status is read first so the message heads the output, even when the statement
        // returns no rows.
        StringBuilder text = new StringBuilder(status.getString(0)).append("\n");

        // Slot 0 is null when there are no rows, otherwise already on the first row.
        Cursor rows = result.get(0);
        if (rows != null) {
            // The header comes from the cursor's column names, so it matches the row layout below
            // it; cells are joined with " | ".
            text.append(TextUtils.join(" | ", rows.getColumnNames())).append("\n");
            do {
                for (int i = 0; i < rows.getColumnCount(); i++)
                    text.append(i > 0 ? " | " : "").append(rows.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : rows.getString(i));
                text.append("\n");
            } while (rows.moveToNext());
            rows.close();
        }
        helper.close();
        resultText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        queryText = new EditText(this);
        // The default statement lists the table names, so a first press of Run shows what can be
        // queried.
        queryText.setText("SELECT name FROM sqlite_master WHERE type='table'");
        Button runButton = new Button(this);
        runButton.setText("Run");
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runQuery();
            }
        });
        resultText = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(resultText);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(queryText);
        layout.addView(runButton);
        layout.addView(scroll);
        setContentView(layout);
    }
}
