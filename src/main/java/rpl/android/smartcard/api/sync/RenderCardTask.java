/*
 * Renders front and back card images from a map of card values and a render pack. The pack's
 * serialised RenderData is deserialised, and CardDataTransform builds render data twice from the
 * same items and images, with the flag true for the front and false for the back. CardRenderer
 * draws each one using the stored Context. Any exception makes the whole result null.
 */
package rpl.android.smartcard.api.sync;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.SerializationUtils;

import rpl.android.cardrender.CardRenderer;
import rpl.android.cardrendertransform.implementations.CardDataTransform;
import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderData;

/**
 * Renders the front and back images of a card.
 * 
 */
public class RenderCardTask {

	private Context context;
	
	public RenderCardTask(Context context)
	{
		this.context = context;
	}
	
	public RenderCardTaskResult execute(RenderCardTaskParams... params)
	{
		RenderCardTaskResult result = null;
		try {
			HashMap<String, String> cardValues = params[0].CardData;
			// The pack's stored render data is deserialised and cast to RenderData.
			RenderData renderData = SerializationUtils
					.deserialize(params[0].RenderPack.RenderData);
			CardRenderData rd;
			result = new RenderCardTaskResult();
	
			// render front of card
			rd = CardDataTransform.GenerateRenderData(cardValues,
					Arrays.asList(renderData.RenderItems),
					Arrays.asList(renderData.RenderImages), true);
			result.CardFront = CardRenderer.render(this.context, rd);
	
			// render back of card
			rd = CardDataTransform.GenerateRenderData(cardValues,
					Arrays.asList(renderData.RenderItems),
					Arrays.asList(renderData.RenderImages), false);
			result.CardBack = CardRenderer.render(this.context, rd);
		} catch (Exception ex) {
			// A failure while rendering the back also discards a front that was already rendered,
			// because the whole result becomes null.
			result = null;
		}

		return result;
	}
}
