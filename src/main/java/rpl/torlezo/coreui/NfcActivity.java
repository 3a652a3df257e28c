package rpl.torlezo.coreui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

/**
 * Base activity that takes NFC IsoDep tag discovery while it is in the foreground. Everything here
 * runs only when AppSession.nfcEnabled is true.
 */
public class NfcActivity extends BaseDialogActivity
{
    /**
     * Static, so every instance shares the adapter that setupNfc assigned last.
     */
    private static NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;
    protected boolean foregroundEnabled = false;

    /**
     * Creates the necessary programmatic setup for NFC dispatching
     */
    private void setupNfc()
    {
        // Any failure during setup is swallowed. The adapter may then stay unset, and the enable
        // and disable calls catch the resulting exception.
        try
        {
            if (AppSession.nfcEnabled)
            {
                // set up the current adapter
                this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);

                // set up the pending intent
                Intent targetIntent = new Intent(this, this.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                this.pendingIntent = PendingIntent.getActivity(
                        this,
                        0, // not used
                        targetIntent,
                        PendingIntent.FLAG_MUTABLE // the tag is filled in; API 31+ requires a mutability flag
                );

                // setup the filter stuff
                IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

                try
                {
                    tech.addDataType("*/*");
                }
                catch (IntentFilter.MalformedMimeTypeException e)
                {
                    throw new RuntimeException("fail", e);
                }

                // TECH_DISCOVERED with the IsoDep tech list means only IsoDep-capable tags are
                // dispatched here.
                this.intentFilters = new IntentFilter[] { tech };

                // target tech-lists: IsoDep
                this.techLists = new String[][]
                        { new String[]
                                { IsoDep.class.getName() }
                        };
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    /**
     * This method will enable NFC dispatching from this activity
     */
    private void enableNfcDispatch()
    {
        if (AppSession.nfcEnabled)
        {
            try
            {
                // make sure the correct request has been made
                if (this.nfcAdapter.isEnabled() && !this.foregroundEnabled)
                {
                    this.nfcAdapter.enableForegroundDispatch(this, this.pendingIntent, this.intentFilters, this.techLists);
                    this.foregroundEnabled = true;
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * This method disables the NFC dispatching for this activity.
     */
    private void disableNfcDispatch()
    {
        if (AppSession.nfcEnabled)
        {
            try
            {
                // make sure the correct request has been made
                if (this.nfcAdapter.isEnabled() && this.foregroundEnabled)
                {
                    // Foreground dispatch has to be released in onPause, before the activity
                    // leaves the foreground.
                    this.nfcAdapter.disableForegroundDispatch(this);
                    this.foregroundEnabled = false;
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        disableNfcDispatch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupNfc();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        enableNfcDispatch();
    }

    /**
     * Tag intents arrive here. The base class ignores them, so subclasses override this to handle
     * cards.
     */
    @Override
    public void onNewIntent(Intent intent)
    {

    }
}
