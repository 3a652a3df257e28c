/*
 * Makes sure a render pack exists and holds serialized render data, loading defaults from the
 * app's resources when needed. A missing pack is created, and a blank schema name defaults to
 * "CSCS". If the pack has no RenderData bytes, JSON is read from a raw resource named after the
 * lowercased schema plus "renderpack". Gson parses it into RenderData, which SerializationUtils
 * turns into the bytes RenderCardTask later deserializes. Progress and the finished pack go to the
 * listener, and any exception is returned inside the result as a CardException.
 */
package rpl.android.smartcard.api.async;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderDataTaskParams;
import rpl.android.smartcard.api.obj.RenderDataTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.api.obj.TaskProgress;

public class RenderDataTask extends AsyncTask<RenderDataTaskParams, TaskProgress, AsyncTaskResult<RenderDataTaskResult>>
{
	public interface IRenderDataTaskEvents
	{
		void onPostExecute(AsyncTaskResult<RenderDataTaskResult> result);
		void onProgressUpdate(TaskProgress... progress);
	}
	
	private IRenderDataTaskEvents listener = null;
	private Context context;
	
	public RenderDataTask(IRenderDataTaskEvents listener, Context context)
	{
		this.listener = listener;
		this.context = context;
	}

	
	/** All-in-one static serialization method
	(Converts an object into a byte array.) */
	public static byte[] serialize(Object obj) throws IOException
	{
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(out);
      os.writeObject(obj);
      return out.toByteArray();
	}
	
	@Override
	protected AsyncTaskResult<RenderDataTaskResult> doInBackground(RenderDataTaskParams... mParams)
	{
		AsyncTaskResult<RenderDataTaskResult> result;
		
		// Holds the resource id found by name for the schema's raw JSON file.
		int hook;
		
		try
		{
			// unbox data
			boolean doSync = mParams[0].DoSync;
			RenderPack renderPack = mParams[0].RenderPack; 
			
			// if there is no render pack we need to create it
			if (renderPack == null)
			{
				// The null render data leaves RenderData unset, so a newly created pack always
				// goes through the resource load below.
				renderPack = new RenderPack("CSCS", null);
			}
			
			// default the schema name if not already set
			if (StringUtils.isBlank(renderPack.SchemaName))
			{
				// isBlank catches null, empty and whitespace-only names alike.
				renderPack.SchemaName = "CSCS";
			}
			
			// update progress so ui can be notified
			this.publishProgress(new TaskProgress("Loading " + renderPack.SchemaName + " Render Pack..."));
			
			// if there is no render data we can load from a file
			if (renderPack.RenderData == null)
			{
				this.publishProgress(new TaskProgress("Populating default pack data..."));

				// load file
				hook = this.context.getResources().getIdentifier("raw/" + renderPack.SchemaName.toLowerCase() + "renderpack", null, this.context.getPackageName());
				InputStream renderDataStream = this.context.getResources().openRawResource(hook);
				

				// parse the json render data
				RenderData renderData = new GsonBuilder().create().fromJson(new JsonReader(new InputStreamReader(renderDataStream, "UTF-8")), RenderData.class);


				// update progress so ui can be notified
				this.publishProgress(new TaskProgress("Serialising render data..."));

				// serialise to byte array
				renderPack.RenderData = SerializationUtils.serialize(renderData);			
			}
			
			
			// add the render pack to the result
			RenderDataTaskResult resultData = new RenderDataTaskResult();
			// A pack that already carried RenderData bytes is returned as given apart from the
			// schema default, so passing it in again skips the resource load.
			resultData.RenderPack = renderPack;
			
			result = new AsyncTaskResult<RenderDataTaskResult>(resultData);
			
		}
		catch (Exception e)
		{
			// Any failure, whether a missing resource, bad JSON or a serialisation error, reaches
			// the listener as an error result instead of a crash.
			result = new AsyncTaskResult<RenderDataTaskResult>(new CardException(e));
		}
				
		return result;
	}
	
	@Override
    protected void onPostExecute(AsyncTaskResult<RenderDataTaskResult> result) 
    {
		this.listener.onPostExecute(result);
    }
	
	 @Override
     protected void onProgressUpdate(TaskProgress... progress) 
	 	{
		       this.listener.onProgressUpdate(progress);
	 	}
	 
	 /**
	  * Copies the whole stream into one array, reading up to 1024 bytes at a time until read
	  * returns -1; an empty stream gives an empty array, and the stream is left open for the
	  * caller.
	  */
	 public byte[] readBytes(InputStream inputStream) throws IOException {
		    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		    int bufferSize = 1024;
		    byte[] buffer = new byte[bufferSize];
		    int len = 0;
		    while ((len = inputStream.read(buffer)) != -1) 
		    {
		        // read can fill only part of the buffer, so just the first len bytes are written.
		        byteBuffer.write(buffer, 0, len);
		    }
		    
		    return byteBuffer.toByteArray();
	}
}
