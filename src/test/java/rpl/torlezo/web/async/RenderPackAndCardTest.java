package rpl.torlezo.web.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.torlezo.util.MessageListener;
import standin.StandInServer;

/** The start-up tasks load and merge the render packs; RenderCardTask draws a card from one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderPackAndCardTest {

    private StandInServer server;
    private final Host host = new Host();

    static class Host extends ContextWrapper implements MessageListener {
        String message;

        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        public void onMessage(String message) {
            this.message = message;
        }
    }

    @Before
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StandInServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private RenderPack cscsPack() {
        GetCSCSRenderPackTask task = new GetCSCSRenderPackTask(host, "YOUR_CSCS_API_KEY", server.baseUrl(), null);
        task.execute(new String[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GetCSCSRenderPackTask.TASKNAME, host.message);
        assertNull(task.ErrorInfo);
        return task.RenderPack;
    }

    private RenderPack skillGuardPack() {
        GetSkillGuardRenderPackTask task = new GetSkillGuardRenderPackTask(host, "token", server.baseUrl(), null);
        task.execute(new String[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GetSkillGuardRenderPackTask.TASKNAME, host.message);
        assertNull(task.Exception);
        return task.RenderPack;
    }

    /** The bundled pack with the server's items and images added or replaced, and its 'd' items gone. */
    private void assertMerged(RenderPack pack, String scheme, String bundledOnlyId) {
        RenderData merged = (RenderData) SerializationUtils.deserialize(pack.RenderData);
        assertFalse(Arrays.asList(merged.RenderItems).contains(null));
        Map<UUID, CardRenderItem> items = new HashMap<>();
        for (CardRenderItem i : merged.RenderItems) items.put(i.CardRenderItemID, i);
        Map<UUID, CardRenderImage> images = new HashMap<>();
        for (CardRenderImage i : merged.RenderImages) images.put(i.CardRenderImageID, i);
        JsonObject served = server.data().getAsJsonObject("renderData").getAsJsonObject(scheme);
        for (JsonElement e : served.getAsJsonArray("RenderItems")) {
            JsonObject o = e.getAsJsonObject();
            CardRenderItem item = items.get(UUID.fromString(o.get("CardRenderItemID").getAsString()));
            if (o.get("Action").getAsString().equals("d")) assertNull(item);
            else assertEquals(o.get("Name").getAsString(), item.Name);
        }
        for (JsonElement e : served.getAsJsonArray("RenderImages")) {
            JsonObject o = e.getAsJsonObject();
            assertEquals(o.get("Data").getAsString(), images.get(UUID.fromString(o.get("CardRenderImageID").getAsString())).Data);
        }
        assertNotNull(items.get(UUID.fromString(bundledOnlyId)));
    }

    @Test
    public void startUpTasksLoadTheBundledPacksAndMergeTheServersData() {
        assertMerged(cscsPack(), "CSCS", "c5c50000-0000-4000-8000-000000000001");
        assertMerged(skillGuardPack(), "SkillGuard", "5c160000-0000-4000-8000-000000000001");
    }

    @Test
    public void cardImageIsDrawnFromTheCardDataAndThePack() {
        RenderPack cscs = cscsPack();
        Bitmap photo = Bitmap.createBitmap(48, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        host.message = null;

        RenderCardTask task = new RenderCardTask(host, "B", "Expired", "Operative", "200003", "", photo, jpeg.toByteArray(),
                1, "CSCS Card Gold", "Mr", "Labourer", "Construction Site", "", "Mar 2001", "Client", null, cscs, "Product");
        task.execute("");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RenderCardTask.TASKNAME, host.message);
        Bitmap card = task.Result;
        assertEquals(171, card.getWidth());
        assertEquals(108, card.getHeight());
        int p = card.getPixel(32, 50); // the photo
        assertTrue(Color.green(p) > 200 && Color.red(p) < 60 && Color.blue(p) < 60);
        assertEquals(0xFFD4AF37, card.getPixel(85, 104)); // gold band: {[colour]=[gold]}
        int red = 0; // "EXPIRED" in red under the photo: {[expirydatemonthyear]=[d<:today]}
        for (int x = 8; x < 56; x++)
            for (int y = 84; y < 98; y++)
                if (Color.red(card.getPixel(x, y)) > 150 && Color.green(card.getPixel(x, y)) < 100) red++;
        assertTrue(red > 0);
    }
}
