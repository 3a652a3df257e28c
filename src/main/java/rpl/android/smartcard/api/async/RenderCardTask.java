/*
 * Turns a map of card field values and a render pack into two drawn card faces, working off the UI
 * thread. doInBackground rebuilds a RenderData from the pack's serialized bytes. It then calls
 * CardDataTransform.GenerateRenderData twice with the same fields, items and images, passing true
 * for the front and false for the back. Each result is drawn with CardRenderer.render using the
 * stored Context. Progress messages and the final AsyncTaskResult are passed straight to the
 * listener, and any exception comes back inside the result as a CardException rather than being
 * thrown.
 */
package rpl.android.smartcard.api.async;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.SerializationUtils;

import rpl.android.cardrender.CardRenderer;
import rpl.android.cardrendertransform.implementations.CardDataTransform;
import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class RenderCardTask extends AsyncTask<RenderCardTaskParams, ITaskProgress, AsyncTaskResult<RenderCardTaskResult>>
{
	public interface IRenderCardTaskEvents
	{
		void onPostExecute(AsyncTaskResult<RenderCardTaskResult> result);
		void onProgressUpdate(ITaskProgress... progress);
	}
	
	/**
	 * Both callbacks call the listener without a null check, so a task built with a null listener
	 * fails on its first progress update.
	 */
	private IRenderCardTaskEvents listener = null;
	private Context context;
	
	public RenderCardTask(IRenderCardTaskEvents listener, Context context)
	{
		this.listener = listener;
		this.context = context;
	}
	

	/**
	 * Reads a single object back from bytes made by Java serialization, the reverse of serialize
	 * below; the caller casts the returned Object.
	 */
	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException 
	{
	    ByteArrayInputStream in = new ByteArrayInputStream(data);
	    ObjectInputStream is = new ObjectInputStream(in);
	    return is.readObject();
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
	protected AsyncTaskResult<RenderCardTaskResult> doInBackground(RenderCardTaskParams... mParams)
	{
		AsyncTaskResult<RenderCardTaskResult> result;
		
		try
		{
			// unbox data
			HashMap<String, String> unboxedCardData = mParams[0].CardData;
			// RenderPack.RenderData must hold bytes from serializing a RenderData, as
			// RenderDataTask produces; missing or foreign bytes make the deserialize below throw,
			// and the catch reports it.
			RenderPack renderPack = mParams[0].RenderPack; 
			
			
			// update progress so ui can be notified
			this.publishProgress(new TaskProgress("Unpacking render pack..."));
	
			// deserialise render data
			RenderData renderData = SerializationUtils.deserialize(renderPack.RenderData);
			
			
			// prepare result
			RenderCardTaskResult resultData = new RenderCardTaskResult();
			
			
			// prepare card front data
			this.publishProgress(new TaskProgress("Generating card front data..."));
			// The last argument picks the face: true builds the front data here, false the back at
			// the second call; the item and image arrays are wrapped as lists for the transform.
			CardRenderData crdf = CardDataTransform.GenerateRenderData(
					unboxedCardData, Arrays.asList(renderData.RenderItems), 
					Arrays.asList(renderData.RenderImages), true);
			
			
			// render front data
			this.publishProgress(new TaskProgress("Drawing card front..."));
			resultData.CardFront = CardRenderer.render(this.context, crdf);
			
			
			// prepare card back data
			this.publishProgress(new TaskProgress("Generating card back data..."));
			CardRenderData crdb = CardDataTransform.GenerateRenderData(
					unboxedCardData, Arrays.asList(renderData.RenderItems), 
					Arrays.asList(renderData.RenderImages), false);
			
			
			// render back data
			this.publishProgress(new TaskProgress("Drawing card back..."));
			resultData.CardBack = CardRenderer.render(this.context, crdb);
				
			result = new AsyncTaskResult<RenderCardTaskResult>(resultData);
			
		}
		catch (Exception e)
		{
			// Catching Exception covers deserialising, transforming and drawing alike, so the
			// listener must check the result for an error instead of expecting CardFront and
			// CardBack.
			result = new AsyncTaskResult<RenderCardTaskResult>(new CardException(e));
		}
				
		return result;
	}
	
	@Override
    protected void onPostExecute(AsyncTaskResult<RenderCardTaskResult> result) 
    {
		this.listener.onPostExecute(result);
    }
	
	 @Override
     protected void onProgressUpdate(ITaskProgress... progress) 
	 	{
		       this.listener.onProgressUpdate(progress);
	 	}
	
}
