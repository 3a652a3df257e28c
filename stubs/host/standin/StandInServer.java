/*
 * Stands in for the two servers the app talks to, which can't be had here: the sync service (its
 * serviceApi: app config, authenticate, heartbeat, ATRs, deny reasons, card lookups, visitor passes,
 * supervisor data, swipes, fatigue information, render data, the dormant card-sync calls) and the CSCS
 * smart-card management service (<base>/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/...).
 * One com.sun.net.httpserver server on 127.0.0.1. Answers are computed from each request and from the
 * data file stubs/host/standin/standin-data.json (or -Dstandin.data), which is copied to a working file
 * at start; uploaded swipes, cancelled cards and uploaded or awarded competences are written back there.
 * Paths match case-insensitively on their last two parts; any token is accepted except "expired" (401).
 * Standalone: java -cp <classes>:<gson> standin.StandInServer [port]  (default: -Dstandin.port, else free).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class StandInServer
{
    private static final Gson WIRE = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Gson FILE = new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();
    private static final Pattern MILLIS = Pattern.compile("\\((-?\\d+)");
    private static final Pattern HOURS_AGO = Pattern.compile("^-(\\d+)h$");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataFile;
    private final JsonObject data;
    private final Map<String, Integer> hits = new HashMap<String, Integer>();

    private StandInServer(int port, Path source) throws IOException
    {
        dataFile = Files.createTempFile("standin-data", ".json");
        dataFile.toFile().deleteOnExit();
        Files.copy(source, dataFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with a working copy of the data file. */
    public static StandInServer start(int port)
    {
        String p = System.getProperty("standin.data");
        Path source = p != null ? Paths.get(p) : Paths.get(System.getProperty("user.dir"), "stubs", "host", "standin", "standin-data.json");
        try
        {
            return new StandInServer(port, source);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of the current data (same keys as the data file). */
    public synchronized JsonObject data()
    {
        return data.deepCopy();
    }

    /** The swipes uploaded so far, as the app sent them (UploadSwipeParameters). */
    public synchronized List<JsonObject> uploadedSwipes()
    {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("uploadedSwipes"))
            out.add(e.getAsJsonObject().deepCopy());
        return out;
    }

    /** How often a route ("area/op" lower-cased, e.g. "swipe/uploadswipe", "svc/doheartbeat") was called. */
    public synchronized int requestCount(String route)
    {
        Integer n = hits.get(route.toLowerCase(Locale.ROOT));
        return n == null ? 0 : n;
    }

    public static void main(String[] args) throws InterruptedException
    {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 0));
        System.out.println("Stand-in server at " + server.baseUrl() + " (data: " + server.dataFile + ")");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException
    {
        String body = read(ex.getRequestBody());
        String[] seg = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT).replaceAll("/+$", "").split("/");
        String area = seg.length > 1 ? seg[seg.length - 2] : "";
        String route = (area.endsWith("_json.svc") ? "svc" : area) + "/" + seg[seg.length - 1];
        int status = 200;
        String answer;
        synchronized (this)
        {
            hits.merge(route, 1, Integer::sum);
            if ("expired".equals(ex.getRequestHeaders().getFirst("Authorization")))
            {
                status = 401;
                answer = "";
            }
            else
            {
                try
                {
                    JsonElement parsed = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                    answer = answer(route, parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject());
                    if (answer == null)
                    {
                        status = 404;
                        answer = "";
                    }
                }
                catch (RuntimeException e)
                {
                    status = 500;
                    answer = String.valueOf(e);
                }
            }
        }
        byte[] out = answer.replace("{today}", new SimpleDateFormat("dd/MM/yyyy").format(new Date())).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The answer text for a route, or null for an unknown route (404). */
    private String answer(String route, JsonObject q)
    {
        switch (route)
        {
            case "general/getappconfig":
            {
                if (!s(data, "configCode").equals(s(q, "ConfigCode")))
                    return "null";
                JsonObject cfg = data.getAsJsonObject("appConfig").deepCopy();
                cfg.addProperty("SyncServiceURL", baseUrl());
                cfg.addProperty("CSCSURL", baseUrl() + "/v2");
                return WIRE.toJson(cfg);
            }
            case "general/authenticate":
                return s(q, "Identifier").isEmpty() ? null : "token-" + s(q, "IdentifierType") + "-" + s(q, "Identifier");
            case "general/doheartbeat":
            case "svc/doheartbeat":
                return "{\"ServiceIsUp\":true,\"NodeURLs\":[],\"IsValidApiKey\":true}";
            case "card/getcardatrdata":
                return WIRE.toJson(data.get("atrs"));
            case "data/listdenyreasons":
            {
                Date since = parseDate(s(q, "LastUpdated"));
                Date changed = parseDate(s(data, "denyReasonsLastUpdated"));
                if (since != null && changed != null && !since.before(changed))
                    return "null";
                JsonObject o = new JsonObject();
                o.add("DenyReasons", data.get("denyReasons"));
                return WIRE.toJson(o);
            }
            case "card/getlatestcarddata":
            case "card/getcarddatabyqr":
                return cardAnswer(find("cards", "QRCode", s(q, "QRCode")), bool(q, "IncludePhoto"));
            case "card/getlatestcarddatabycardnumber":
                return cardAnswer(find("cards", "CardNumber", s(q, "CardNumber")), bool(q, "IncludePhoto"));
            case "card/getvisitorpass":
                return visitorPass(find("visitorPasses", "QRCode", s(q, "QRCode")));
            case "general/getsupervisordata":
                return supervisorData(cardBySerial(s(q, "SerialNumber")));
            case "swipe/uploadswipe":
                return uploadSwipe(q);
            case "swipe/canswipecard":
            {
                JsonObject c = cardBySerial(s(q, "SerialNumber"));
                String refusal = c == null ? "Card not known" : refusal(c);
                JsonObject o = new JsonObject();
                o.addProperty("Result", refusal == null);
                o.addProperty("ErrorInfo", refusal);
                o.addProperty("SentinelNumber", c == null ? 0 : Integer.parseInt(s(c, "SentinelNumber")));
                return WIRE.toJson(o);
            }
            case "data/manuallookup":
                return manualLookup(q);
            case "card/getindividualfatigueinformation":
            {
                JsonObject c = cardBySerial(s(q, "SerialNumber"));
                return c == null ? "null" : WIRE.toJson(fatigue(c));
            }
            case "data/getcardrenderdata":
            case "svc/getcardrenderdata":
                return renderData(route, q);
            case "card/iscardknown":
                return String.valueOf(cardBySerial(s(q, "SerialNumber")) != null);
            case "card/checksyncstatus":
            case "svc/checksyncstatus":
            {
                JsonObject c = cardBySerial(first(q, "SerialNumber", "CardSerialNo"));
                JsonObject o = new JsonObject();
                o.addProperty("SyncRequired", c != null && bool(c, "SyncRequired"));
                o.addProperty("ErrorMessage", c == null ? "Card not known" : null);
                return WIRE.toJson(o);
            }
            case "card/cardinserted":
            case "svc/cardinserted":
                return cardBySerial(serial(q)) == null ? commands(q, "Abort", "Card not known") : commands(q, "Access", "");
            case "card/processresponse":
            case "svc/processcommandlistresponse":
                return checkResponses(q);
            case "card/cancelcard":
            {
                JsonObject c = cardBySerial(s(q, "serialNo"));
                if (c == null)
                    return "null";
                if (!cancelled(c))
                {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("SerialNumber", s(c, "SerialNumber"));
                    entry.addProperty("CancelledDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                    data.getAsJsonArray("cancelledCards").add(entry);
                    save();
                }
                return "{}";
            }
            case "swipe/uploadcscscompetences":
                data.getAsJsonArray("uploadedCscsCompetences").add(q);
                save();
                return "";
            default:
                return null;
        }
    }

    // ---- answers ----

    /** CardDataWithQuals for a card (SkillGuard layout: tagged card data, Base64 gzip competence data), or "null". */
    private String cardAnswer(JsonObject c, boolean withPhoto)
    {
        if (c == null)
            return "null";
        JsonObject o = new JsonObject();
        o.addProperty("SerialNumber", s(c, "SerialNumber"));
        o.addProperty("CardType", s(c, "CardType"));
        o.addProperty("CardData", cardXml(c));
        o.add("CSCSCardData", JsonNull.INSTANCE);
        o.addProperty("Photo", withPhoto ? s(c, "Photo").trim() : null);
        o.addProperty("CompetenceData", gzipBase64(competenceXml(c)));
        o.add("CSCSCompetenceData", JsonNull.INSTANCE);
        return WIRE.toJson(o);
    }

    private String cardXml(JsonObject c)
    {
        StringBuilder x = new StringBuilder();
        for (String k : new String[] {"SentinelNumber", "Firstname", "Surname", "ExpiryDate", "LastUpdated", "CanSwipeCards",
                "CanSelfSwipe", "IssueNumber", "CardType", "Sponsor", "JobRoles", "PrimaryJobRole", "QRCode"})
            x.append('<').append(k.equals("SentinelNumber") ? "TorleZoNo" : k).append('>').append(s(c, k)).append("</>");
        if (cancelled(c))
            x.append("<CancelledDate>").append(cancelledDate(c)).append("</>");
        if (!s(c, "SuspendedDate").isEmpty())
            x.append("<SuspendedDate>").append(s(c, "SuspendedDate")).append("</><SuspendedReason>").append(s(c, "SuspendedReason")).append("</>");
        return x.toString();
    }

    private String competenceXml(JsonObject c)
    {
        List<JsonObject> comps = new ArrayList<JsonObject>();
        for (JsonElement e : arr(c, "Competences"))
            comps.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("awardedCompetences"))
            if (s(e.getAsJsonObject(), "SerialNumber").equals(s(c, "SerialNumber")))
                comps.add(e.getAsJsonObject().getAsJsonObject("Competence"));
        StringBuilder x = new StringBuilder();
        for (JsonObject comp : comps)
        {
            x.append("<Competence>");
            for (String k : new String[] {"Alias", "Name", "ExpiryDate", "Group", "SiteCode", "SiteName", "ProjectID", "ProjectName",
                    "CompanyID", "CompanyName", "ZoneCode", "ZoneName", "GroupOrder", "SortOrder"})
                x.append('<').append(k).append('>').append(s(comp, k)).append("</>");
        }
        return x.toString();
    }

    private String visitorPass(JsonObject vp)
    {
        if (vp == null)
            return "null";
        JsonObject o = vp.deepCopy();
        // the pass is swiped in or out as its last uploaded swipe says
        for (JsonElement e : data.getAsJsonArray("uploadedSwipes"))
        {
            JsonObject sw = e.getAsJsonObject();
            if (!s(sw, "VisitorPassID").equals(s(vp, "VisitorPassID")))
                continue;
            String ev = s(sw, "SwipeEvent").toLowerCase(Locale.ROOT);
            if (ev.contains("swipe in") || ev.contains("swipe out"))
            {
                o.addProperty("SwipedIn", ev.contains("swipe in"));
                o.addProperty("SwipedOut", ev.contains("swipe out"));
            }
        }
        return WIRE.toJson(o);
    }

    /** Supervisor data for a card that may swipe cards (all 13 list keys present), or "null". */
    private String supervisorData(JsonObject c)
    {
        if (c == null || !bool(c, "CanSwipeCards") || refusal(c) != null || !data.getAsJsonObject("supervisorData").has(s(c, "SupervisorID")))
            return "null";
        JsonObject o = data.getAsJsonObject("supervisorData").getAsJsonObject(s(c, "SupervisorID")).deepCopy();
        for (String k : new String[] {"Projects", "ProjectCompetences", "ProjectSites", "SiteCompetences", "SiteZones", "ZoneCompetences",
                "SiteNames", "ZoneNames", "ProjectNames", "CompanyNames", "CompetenceNames", "AwardableComps", "ScheduledComps"})
            if (!o.has(k) || !o.get(k).isJsonArray())
                o.add(k, new JsonArray());
        o.addProperty("SupervisorDataLastDownloaded", "/Date(" + System.currentTimeMillis() + ")/");
        return WIRE.toJson(o);
    }

    private String uploadSwipe(JsonObject q)
    {
        JsonObject o = new JsonObject();
        if (s(q, "SwipeEvent").isEmpty())
        {
            o.addProperty("Result", false);
            o.addProperty("ErrorInfo", "No swipe event");
            return WIRE.toJson(o);
        }
        data.getAsJsonArray("uploadedSwipes").add(q);
        // an accepted award puts the competence on the card
        JsonObject c = cardBySerial(s(q, "SerialNumber"));
        String ev = s(q, "SwipeEvent").toLowerCase(Locale.ROOT);
        JsonObject award = findIn(allSupervisorLists("AwardableComps"), "CompetenceID", s(q, "CompetenceID"));
        if (c != null && award != null && ev.contains("award competence") && !ev.contains("denied") && bool(q, "SwipeOutcome"))
        {
            JsonObject comp = new JsonObject();
            comp.addProperty("Alias", s(award, "Alias"));
            comp.addProperty("Name", s(award, "Name"));
            String expiry = s(q, "CompetenceExpiryDate");
            comp.addProperty("ExpiryDate", expiry.isEmpty() ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365L * 86400000L)) : expiry);
            comp.addProperty("Group", s(award, "CategoryName"));
            boolean perSite = bool(award, "IsSiteSpecific");
            comp.addProperty("SiteCode", perSite ? s(q, "SiteCode") : "");
            comp.addProperty("SiteName", perSite ? siteName(s(q, "SiteCode")) : "");
            comp.addProperty("GroupOrder", "9");
            comp.addProperty("SortOrder", "9");
            JsonObject entry = new JsonObject();
            entry.addProperty("SerialNumber", s(c, "SerialNumber"));
            entry.add("Competence", comp);
            data.getAsJsonArray("awardedCompetences").add(entry);
        }
        save();
        o.addProperty("Result", true);
        o.add("ErrorInfo", JsonNull.INSTANCE);
        return WIRE.toJson(o);
    }

    private String manualLookup(JsonObject q)
    {
        String initial = s(q, "Initial"), surname = s(q, "Surname").trim(), dob = s(q, "DOB"), ref = s(q, "UniqueRef");
        long number = q.has("SentinelNo") && !q.get("SentinelNo").isJsonNull() ? q.get("SentinelNo").getAsLong() : 0;
        JsonArray out = new JsonArray();
        if (initial.isEmpty() && surname.isEmpty() && dob.isEmpty() && ref.isEmpty() && number <= 0)
            return WIRE.toJson(out);
        for (JsonElement e : data.getAsJsonArray("cards"))
        {
            JsonObject c = e.getAsJsonObject();
            if ((number > 0 && !s(c, "SentinelNumber").equals(String.valueOf(number)))
                    || (!surname.isEmpty() && !s(c, "Surname").equalsIgnoreCase(surname))
                    || (!initial.isEmpty() && !s(c, "Initial").regionMatches(true, 0, initial, 0, 1))
                    || (!dob.isEmpty() && !s(c, "DOB").equals(dob))
                    || (!ref.isEmpty() && !ref.equals(s(c, "CardNumber")) && !ref.equals(s(c, "QRCode"))))
                continue;
            JsonObject r = new JsonObject();
            r.addProperty("SentinelNumber", s(c, "SentinelNumber"));
            r.addProperty("Name", s(c, "Firstname") + " " + s(c, "Surname"));
            r.addProperty("CanSwipe", refusal(c) == null ? 1 : 0);
            r.addProperty("Photo", s(c, "Photo").trim());
            r.addProperty("QRCode", s(c, "QRCode"));
            out.add(r);
        }
        return WIRE.toJson(out);
    }

    /** FatigueInformation: the data file's values, then the card's uploaded swipe ins and outs on top. */
    private JsonObject fatigue(JsonObject c)
    {
        JsonObject f = c.has("Fatigue") ? c.getAsJsonObject("Fatigue").deepCopy() : new JsonObject();
        List<JsonObject> locations = new ArrayList<JsonObject>();
        for (JsonElement e : arr(f, "PreviousLocations"))
        {
            JsonObject l = e.getAsJsonObject();
            for (String k : new String[] {"LastKnownSwipeInTime", "LastKnownSwipeOutTime"})
            {
                Matcher m = HOURS_AGO.matcher(s(l, k));
                if (m.matches())
                    l.addProperty(k, "/Date(" + (System.currentTimeMillis() - Long.parseLong(m.group(1)) * 3600000L) + ")/");
            }
            locations.add(l);
        }
        JsonObject open = null;
        for (JsonElement e : data.getAsJsonArray("uploadedSwipes"))
        {
            JsonObject sw = e.getAsJsonObject();
            String ev = s(sw, "SwipeEvent").toLowerCase(Locale.ROOT);
            if (!norm(s(sw, "SerialNumber")).equals(norm(s(c, "SerialNumber"))) || !(ev.contains("swipe in") || ev.contains("swipe out")))
                continue;
            long at = swipeTime(s(sw, "UTCSwipeDate"));
            if (ev.contains("swipe in"))
            {
                open = new JsonObject();
                open.addProperty("LastKnownSiteName", siteName(s(sw, "SiteCode")));
                open.add("LastKnownShiftDurationInMin", JsonNull.INSTANCE);
                open.addProperty("LastKnownSwipeInTime", "/Date(" + at + ")/");
                open.add("LastKnownSwipeOutTime", JsonNull.INSTANCE);
                open.addProperty("in", at);
                locations.add(0, open);
                f.addProperty("SwipedIn", true);
                f.add("LastSwipeInTravelTimeFromPlaceOfRestHours", sw.get("TravelTimeFromPlaceOfRestHours"));
                f.add("LastSwipeInTravelTimeFromPlaceOfRestMinutes", sw.get("TravelTimeFromPlaceOfRestMinutes"));
                f.add("LastSwipeInTravelTimeToPlaceOfRestHours", sw.get("TravelTimeToPlaceOfRestHours"));
                f.add("LastSwipeInTravelTimeToPlaceOfRestMinutes", sw.get("TravelTimeToPlaceOfRestMinutes"));
            }
            else
            {
                if (open != null)
                {
                    open.addProperty("LastKnownSwipeOutTime", "/Date(" + at + ")/");
                    open.addProperty("LastKnownShiftDurationInMin", (at - open.get("in").getAsLong()) / 60000L);
                    open = null;
                }
                f.addProperty("SwipedIn", false);
                f.addProperty("TimeSinceLastSwipeOutInMin", Math.max(0, (System.currentTimeMillis() - at) / 60000L));
            }
        }
        JsonArray a = new JsonArray();
        for (JsonObject l : locations)
        {
            l.remove("in");
            a.add(l);
        }
        f.add("PreviousLocations", a);
        return f;
    }

    /** Render data of a scheme: everything when the caller's copy is older than the data's LastUpdated, else no items. */
    private String renderData(String route, JsonObject q)
    {
        String scheme = s(q, "CardSchemeName");
        if (scheme.isEmpty())
            scheme = route.startsWith("svc") ? "CSCS" : "SkillGuard";
        JsonObject pack = null;
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("renderData").entrySet())
            if (e.getKey().equalsIgnoreCase(scheme.replace(" ", "")))
                pack = e.getValue().getAsJsonObject();
        JsonObject o = new JsonObject();
        Date since = parseDate(s(q, "LastUpdated"));
        Date changed = pack == null ? null : parseDate(s(pack, "LastUpdated"));
        boolean all = pack != null && (since == null || changed == null || since.before(changed));
        o.addProperty("LastUpdated", pack != null ? s(pack, "LastUpdated") : "/Date(" + System.currentTimeMillis() + ")/");
        o.addProperty("Success", pack != null);
        o.add("RenderItems", all ? pack.get("RenderItems") : new JsonArray());
        o.add("RenderImages", all ? pack.get("RenderImages") : new JsonArray());
        return WIRE.toJson(o);
    }

    /**
     * A one-command list. "Access": a CardAccess command reading the card's last-updated date
     * (80 CA DF 20, 7 bytes), which checkResponses then checks; "End": EndConversation; "Abort":
     * AbortProcessing. Requests of the sync API (they carry ATR/Mode) get its command form and
     * names (APDU bytes as numbers); the others get the CSCS form (APDU bytes as Base64 strings).
     */
    private String commands(JsonObject q, String kind, String message)
    {
        boolean sync = q.has("ATR") || q.has("Mode");
        boolean access = kind.equals("Access");
        String type = access ? "Card_Access" : kind.equals("Abort") ? "Abort_Processing" : "End_Conversation";
        JsonObject cmd = new JsonObject();
        cmd.addProperty("CommandType", sync ? type : type.replace("_", ""));
        cmd.addProperty("Message", message);
        cmd.addProperty(sync ? "Serial" : "SerialNumber", serial(q).trim());
        cmd.addProperty("TransactionID", UUID.randomUUID().toString());
        cmd.addProperty("HaltOnError", access);
        cmd.addProperty("Done", !access);
        if (access)
        {
            JsonObject apdu = sync ? new JsonObject() : cmd;
            byte[] header = {(byte) 0x80, (byte) 0xCA, (byte) 0xDF, 0x20, 0, 7};
            String[] keys = {"Class", "Instruction", "Parameter1", "Parameter2", "LengthIn", "LengthExpected"};
            for (int i = 0; i < keys.length; i++)
                if (sync)
                    apdu.addProperty(keys[i], header[i]);
                else
                    apdu.addProperty(keys[i], Base64.getEncoder().encodeToString(new byte[] {header[i]}));
            apdu.addProperty("NumReturnBytes", 7);
            apdu.addProperty("PositiveReturnValues", "9000");
            if (sync)
                cmd.add("APDU", apdu);
        }
        JsonArray a = new JsonArray();
        a.add(cmd);
        return WIRE.toJson(a);
    }

    /**
     * The card's answers to the commands sent: each completed CardAccess command must end in 90 00,
     * and the last-updated read must give the date the server holds for the card. Then
     * EndConversation, else AbortProcessing with the reason.
     */
    private String checkResponses(JsonObject q)
    {
        JsonObject card = cardBySerial(serial(q));
        for (JsonElement e : arr(q, "CompletedCommandList"))
        {
            JsonObject cmd = e.getAsJsonObject();
            if (!s(cmd, "CommandType").replace("_", "").equalsIgnoreCase("CardAccess"))
                continue;
            JsonObject apdu = cmd.has("APDU") ? cmd.getAsJsonObject("APDU") : cmd;
            byte[] rx = Base64.getMimeDecoder().decode(s(apdu, "RXData"));
            if (rx.length < 2 || rx[rx.length - 2] != (byte) 0x90 || rx[rx.length - 1] != 0)
                return commands(q, "Abort", "The card did not carry out a command");
            if (headerByte(apdu, "Instruction") == (byte) 0xCA && headerByte(apdu, "Parameter1") == (byte) 0xDF
                    && (card == null || rx.length != 9 || !String.format("%04d-%02d-%02d %02d:%02d", ((rx[0] & 0xFF) << 8) | (rx[1] & 0xFF),
                            rx[2], rx[3], rx[4], rx[5]).equals(s(card, "LastUpdated"))))
                return commands(q, "Abort", "The card's data differs from the server's");
        }
        return commands(q, "End", "");
    }

    /** The card serial of a sync request, else of the first command it returns. */
    private static String serial(JsonObject q)
    {
        String serial = first(q, "SerialNumber", "CardSerialNo");
        JsonArray done = arr(q, "CompletedCommandList");
        return serial.isEmpty() && done.size() > 0 ? first(done.get(0).getAsJsonObject(), "Serial", "SerialNumber") : serial;
    }

    /** An APDU header byte of a command: a number (sync API) or a one-byte Base64 string (CSCS). */
    private static byte headerByte(JsonObject apdu, String key)
    {
        JsonElement e = apdu.get(key);
        if (e == null || e.isJsonNull())
            return 0;
        return e.getAsJsonPrimitive().isNumber() ? e.getAsByte() : Base64.getMimeDecoder().decode(e.getAsString())[0];
    }

    // ---- card state ----

    /** Why a card may not swipe (cancelled, expired, suspended), or null. */
    private String refusal(JsonObject c)
    {
        if (cancelled(c))
            return "Card Cancelled";
        Date expiry = parseDate(s(c, "ExpiryDate"));
        if (expiry == null || expiry.getTime() < System.currentTimeMillis())
            return "Card Expired";
        if (!s(c, "SuspendedDate").isEmpty())
            return "Person Suspended";
        return null;
    }

    private boolean cancelled(JsonObject c)
    {
        return !cancelledDate(c).isEmpty();
    }

    private String cancelledDate(JsonObject c)
    {
        if (!s(c, "CancelledDate").isEmpty())
            return s(c, "CancelledDate");
        String serial = s(c, "SerialNumber");
        for (JsonElement e : data.getAsJsonArray("cancelledCards"))
            if (!serial.isEmpty() && s(e.getAsJsonObject(), "SerialNumber").equals(serial))
                return s(e.getAsJsonObject(), "CancelledDate");
        return "";
    }

    /** A card by serial: hex in any case with spaces/dashes, or Base64 of the serial bytes (or of its text). */
    private JsonObject cardBySerial(String serial)
    {
        if (serial == null || serial.trim().isEmpty())
            return null;
        List<String> forms = new ArrayList<String>();
        forms.add(norm(serial));
        try
        {
            byte[] b = Base64.getMimeDecoder().decode(serial.trim());
            StringBuilder hex = new StringBuilder();
            for (byte x : b)
                hex.append(String.format("%02X", x));
            forms.add(hex.toString());
            forms.add(norm(new String(b, StandardCharsets.ISO_8859_1)));
        }
        catch (IllegalArgumentException e)
        {
            // not Base64
        }
        for (JsonElement e : data.getAsJsonArray("cards"))
            if (!norm(s(e.getAsJsonObject(), "SerialNumber")).isEmpty() && forms.contains(norm(s(e.getAsJsonObject(), "SerialNumber"))))
                return e.getAsJsonObject();
        return null;
    }

    private JsonObject find(String list, String key, String value)
    {
        return findIn(data.getAsJsonArray(list), key, value);
    }

    private static JsonObject findIn(JsonArray list, String key, String value)
    {
        for (JsonElement e : list)
            if (!value.isEmpty() && s(e.getAsJsonObject(), key).equalsIgnoreCase(value.trim()))
                return e.getAsJsonObject();
        return null;
    }

    private JsonArray allSupervisorLists(String key)
    {
        JsonArray all = new JsonArray();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("supervisorData").entrySet())
            all.addAll(arr(e.getValue().getAsJsonObject(), key));
        return all;
    }

    private String siteName(String siteCode)
    {
        JsonObject site = findIn(allSupervisorLists("SiteNames"), "SiteCode", siteCode);
        return site == null ? siteCode : s(site, "Name");
    }

    // ---- helpers ----

    private void save()
    {
        try
        {
            Files.write(dataFile, FILE.toJson(data).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** A string member, key matched ignoring case; "" when absent or null. */
    private static String s(JsonObject o, String key)
    {
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (e.getKey().equalsIgnoreCase(key))
                return e.getValue().isJsonNull() ? "" : e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
        return "";
    }

    private static String first(JsonObject o, String... keys)
    {
        for (String k : keys)
            if (!s(o, k).isEmpty())
                return s(o, k);
        return "";
    }

    private static boolean bool(JsonObject o, String key)
    {
        return Boolean.parseBoolean(s(o, key));
    }

    private static JsonArray arr(JsonObject o, String key)
    {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String norm(String serial)
    {
        return serial.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    /** "/Date(ms)/", "yyyy-MM-dd kk:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (local time), else null. */
    private static Date parseDate(String text)
    {
        Matcher m = MILLIS.matcher(text);
        if (m.find())
            return new Date(Long.parseLong(m.group(1)));
        for (String f : new String[] {"yyyy-MM-dd kk:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"})
            try
            {
                return new SimpleDateFormat(f).parse(text);
            }
            catch (ParseException e)
            {
                // next form
            }
        return null;
    }

    /** An uploaded swipe's UTC time ("yyyy-MM-ddTkk:mm:ss"); now when missing. */
    private static long swipeTime(String utc)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            return f.parse(utc).getTime();
        }
        catch (ParseException e)
        {
            return System.currentTimeMillis();
        }
    }

    private static String gzipBase64(String text)
    {
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(buf);
            gz.write(text.getBytes(StandardCharsets.UTF_8));
            gz.close();
            return Base64.getEncoder().encodeToString(buf.toByteArray());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0)
            buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
