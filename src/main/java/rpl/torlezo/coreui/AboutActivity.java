/*
 * Shows a screen with the app version and the current server URL, plus a back button that closes
 * it. When a standard colour is stored, the button and both texts take that colour. The layout and
 * views are set up before the parent's onCreate runs.
 */
package rpl.torlezo.coreui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends NfcActivity {

    private Button backButton;
    private TextView versionText;
    private TextView urlText;

    private void closeScreen()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        backButton = (Button)findViewById(R.id.btnBack);

        // The stored string goes through Color.parseColor, so it must be a colour format that
        // method accepts; when none is stored, the button keeps the layout's colour.
        if(AppPreferences.getStandardColour(this) != null )
        {
            backButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        }

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                closeScreen();
            }


        });
        versionText = (TextView)findViewById(R.id.tvVersion);
        urlText = (TextView)findViewById(R.id.tvURL);


        // Blue is the default; the block below replaces it with the stored colour when one exists.
        versionText.setTextColor(Color.BLUE);
        urlText.setTextColor(Color.BLUE);
        versionText.setText("Version: " + AppPreferences.getAppVersion(this));
        urlText.setText("URL: " + AppPreferences.getCurrentUrl(this));
        if(AppPreferences.getStandardColour(this) != null )
        {
            versionText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            urlText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        }
        super.onCreate(savedInstanceState);
    }
}
