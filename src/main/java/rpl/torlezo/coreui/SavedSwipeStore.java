/*
 * Persists a list of byte arrays in the private app file "savedatrs". saveAtrs Base64-encodes each
 * array and writes the list's toString() text. loadAtrs reads the file back, splits it on commas
 * and Base64-decodes each piece. Read and write errors are swallowed, so callers never get an
 * exception from either method.
 */
package rpl.torlezo.coreui;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class SavedSwipeStore
{
    private Context context;
    /**
     * Static, so each new instance overwrites it for all instances with the product name from
     * AppPreferences.
     */
    private static String appName = "SkillGuard";

    public SavedSwipeStore(Context c)
    {
        context = c;
        appName = AppPreferences.getProductName(c);
    }

    public ArrayList<byte[]> loadAtrs()
    {
        ArrayList<byte[]> list = new ArrayList<byte[]>();

        try
        {
            InputStream inputStream = context.openFileInput("savedatrs");

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            // readLine drops line breaks, so the lines are joined into one string. This also
            // removes the newlines that Base64.DEFAULT adds to encoded output.
            while ((receiveString = bufferedReader.readLine()) != null )
            {
                stringBuilder.append(receiveString);
            }

            inputStream.close();

            String atrsstring = receiveString = stringBuilder.toString();

            // Text equal to "[]" after trimming, which saveAtrs writes for an empty or null list,
            // yields no entries.
            String[] rSplit = atrsstring.trim().equals("[]") ? new String[0] : atrsstring.split(",");

            // If an IOException occurs before this point, the initial empty list is returned.
            list = new ArrayList<byte[]>();

            for (int i = 0; i < rSplit.length; i++)
            {
                String temp = rSplit[i];
                byte[] btemp = Base64.decode(temp, Base64.DEFAULT);
                list.add(btemp);
            }
        }
        catch (FileNotFoundException e)
        {
            // nothing saved yet; the empty list is returned
        }
        catch (IOException e)
        {
        }

        return list;
    }

    /**
     * Writes list.toString(), for example "[QUJD, REVG]". If atrs is null, an empty list is written.
     */
    public void saveAtrs(ArrayList<byte[]> atrs)
    {
        ArrayList<String> list = new ArrayList<String>();

        if (atrs != null)
        {
            list = new ArrayList<String>();

            for (int i = 0; i < atrs.size(); i++)
            {
                byte[] btemp = atrs.get(i);
                String temp = Base64.encodeToString(btemp, Base64.DEFAULT);
                list.add(temp);
            }
        }

        try
        {
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("savedatrs", Context.MODE_PRIVATE));

            outputStreamWriter.write(list.toString());
            outputStreamWriter.close();
        }
        catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }
}
