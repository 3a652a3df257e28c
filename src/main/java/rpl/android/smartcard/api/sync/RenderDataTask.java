package rpl.android.smartcard.api.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderDataTaskParams;
import rpl.android.smartcard.api.obj.RenderDataTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;

public class RenderDataTask {

	private Context context;

	public RenderDataTask(Context context) {
		this.context = context;
	}

	/**
	 * Returns the supplied render pack, or a new pack with schema "CSCS" when none is given.
	 * Returns null if anything throws.
	 */
	public RenderDataTaskResult execute(RenderDataTaskParams... params) {
		RenderDataTaskResult result = null;

		try {
			// DoSync is read but not acted on here
			boolean doSync = params[0].DoSync;
			RenderPack rd = params[0].RenderPack;
            if (rd == null)
                rd = new RenderPack("CSCS", null);

            // A blank schema name is replaced with "CSCS" so a resource name can still be built.
            if (StringUtils.isBlank(rd.SchemaName))
                rd.SchemaName = "CSCS";
            
			if (rd.RenderData == null) {
				// no render data supplied, load it from app resources
                int id = context.getResources().getIdentifier(
                        "raw/" + rd.SchemaName.toLowerCase() + "renderpack", null, context.getPackageName());
				// The raw resource name is the lower-cased schema plus "renderpack"; for example,
				// "CSCS" gives raw/cscsrenderpack.
				InputStream is = context.getResources().openRawResource(id);
				Gson gson = new GsonBuilder().create();
                // The resource is parsed as UTF-8 JSON into RenderData.
                RenderData renData = gson.fromJson(new JsonReader(new InputStreamReader(is, "UTF-8" )), RenderData.class);

				// assign render data to the pack
				rd.RenderData = SerializationUtils.serialize(renData);
			}

			// return the render data pack
			result = new RenderDataTaskResult();
			result.RenderPack = rd;

		}
		catch (Exception ex)
		{
			result = null;
		}

		return result;
	}

}
