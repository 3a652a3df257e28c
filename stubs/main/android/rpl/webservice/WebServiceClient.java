/*
 * Stands in for the maker's in-house HTTP client library (android.rpl.webservice, not available here):
 * only the members the app calls. POSTs the body as JSON (Gson) with HttpURLConnection; dates travel in
 * the "/Date(ms)/" form that rpl.android.util.DateParser reads.
 */
package android.rpl.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceClient
{
    private static final Pattern MILLIS = Pattern.compile("\\((-?\\d+)");

    /** Gson with the "/Date(ms)/" date form; thread-safe, shared. */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>()
    {
        @Override
        public void write(JsonWriter out, Date value) throws IOException
        {
            if (value == null)
                out.nullValue();
            else
                out.value("/Date(" + value.getTime() + ")/");
        }

        @Override
        public Date read(JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            String s = in.nextString();
            Matcher m = MILLIS.matcher(s);
            if (!m.find())
                throw new JsonParseException("Not a /Date(ms)/ value: " + s);
            return new Date(Long.parseLong(m.group(1)));
        }
    }).create();

    /** HTTP status of the last call, set before it returns or throws (0 when no answer came). */
    public int lastResponseCode;

    public WebServiceClient()
    {
    }

    /**
     * POSTs body (null: an empty body) to url; the token, when not null, goes in the Authorization
     * header. responseType null gives the raw body text ("" when empty); otherwise the body is read
     * with Gson into responseType (null for an empty or "null" body).
     */
    public Object send(String url, Object body, Class<?> responseType, boolean flag, String token) throws WebServiceException
    {
        lastResponseCode = 0;
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null)
                conn.setRequestProperty("Authorization", token);
            byte[] payload = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.close();

            int code = conn.getResponseCode();
            lastResponseCode = code;
            if (code == 401)
                throw new WebServiceException("Token Expired");
            if (code < 200 || code > 299)
                throw new WebServiceException("HTTP " + code);

            String text = readAll(conn.getInputStream());
            if (responseType == null)
                return text;
            if (text.trim().isEmpty() || text.trim().equals("null"))
                return null;
            return GSON.fromJson(text, responseType);
        }
        catch (IOException e)
        {
            throw new WebServiceException(e.getMessage(), e);
        }
        catch (JsonParseException e)
        {
            throw new WebServiceException(e.getMessage(), e);
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0)
            buf.write(b, 0, n);
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
