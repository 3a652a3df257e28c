/*
 * Composites a card image from a CardRenderData description. The background image is decoded and
 * scaled to its stated size, then image items are drawn in ascending DisplayOrder, then
 * rectangles, then text, so each later group paints over the earlier ones. Text items are split
 * into lines, measured with a Paint, shrunk to fit their box when one is given, and aligned within
 * it. Every step runs inside one try block, so a failure yields whichever bitmap was last stored
 * as the result instead of an exception.
 */
package rpl.android.cardrender;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rpl.android.cardrendertransform.enumerations.EnumRenderItemHorizontalAlignment;
import rpl.android.cardrendertransform.enumerations.EnumRenderItemVerticalAlignment;
import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.cardrendertransform.models.CardRenderImageItem;
import rpl.android.cardrendertransform.models.CardRenderRectangleItem;
import rpl.android.cardrendertransform.models.CardRenderTextItem;

public class CardRenderer {
	public static Bitmap render(Context context, CardRenderData cardRenderData) {
		// The result stays null until the scaled background exists, so a failure while decoding or
		// scaling the background returns null.
		Bitmap bitmap = null;
		try {
			Bitmap backbuffer = decodeImage(cardRenderData.BackgroundImage.ImageData);
			backbuffer = Bitmap.createScaledBitmap(backbuffer, cardRenderData.BackgroundImage.Width,
					cardRenderData.BackgroundImage.Height, false);
			// If drawing the items fails, the scaled background is returned
			bitmap = backbuffer;
			// Items are drawn onto this separate ARGB_8888 copy, which leaves the scaled
			// background untouched as the fallback result.
			Bitmap rendered = Bitmap.createBitmap((int) backbuffer.getWidth(), (int) backbuffer.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rendered);
			Rect backgroundimagerect = new Rect(0, 0, backbuffer.getWidth(), backbuffer.getHeight());
			canvas.drawBitmap(backbuffer, backgroundimagerect, backgroundimagerect, null);
			// Draw images
			Collections.sort(cardRenderData.CardRenderImageItems,
					new DisplayOrderComparator());
			// The sort reorders the caller's own list in place; lower DisplayOrder values are
			// drawn first and so end up beneath higher ones.
			for (CardRenderImageItem imageItem : cardRenderData.CardRenderImageItems) {
				Bitmap Image = decodeImage(imageItem.ImageData);
				// Bytes that BitmapFactory cannot decode give null, and that item is skipped while
				// the other items are still drawn.
				if (Image != null) {
					// The image is stretched to fill this box whatever its own size; Rect takes
					// left, top, right and bottom, so X 10 with Width 50 spans 10 to 60.
					Rect rect = new Rect(imageItem.X, imageItem.Y, imageItem.X + imageItem.Width, imageItem.Y + imageItem.Height);
					if (!StringUtils.isBlank(imageItem.Transparency)) {
						try {
							// Transparency holds decimal red, green and blue values separated by
							// commas, for example 255,0,255; only the first three are used.
							List<String> strings = Arrays.asList(imageItem.Transparency.split(","));
							List<Integer> transparent_argb = new ArrayList<Integer>();
							for (String s : strings) {
								transparent_argb.add(Integer.valueOf(s));
							}
							int color_count = Image.getHeight() * Image.getWidth();
							int[] pixels = new int[color_count];
							Image.getPixels(pixels, 0, Image.getWidth(), 0, 0, Image.getWidth(), Image.getHeight());
							for (int j = 0; j < pixels.length; j++) {
								// Only fully opaque pixels that match that colour exactly become
								// fully transparent; near matches and partly transparent pixels
								// are kept.
								if (pixels[j] == Color.argb(255, transparent_argb.get(0), transparent_argb.get(1), transparent_argb.get(2)))
									pixels[j] = 0;
							}
							Image.setPixels(pixels, 0, Image.getWidth(), 0, 0, Image.getWidth(), Image.getHeight());
						} catch (Exception e) {
							// A malformed transparency value leaves the image as it is
						}
					}
					canvas.drawBitmap(Image, null, rect, null);
				}
			}
			for (CardRenderRectangleItem rectangle : cardRenderData.CardRenderRectangleItems) {
				int x = rectangle.X;
				int y = rectangle.Y;
				int width = rectangle.Width;
				int height = rectangle.Height;
				// A stroke is painted centred on the outline, so a rectangle at the left edge is
				// moved in by half the stroke and narrowed by a whole one: with Thickness 4 and
				// Width 100, x becomes 2, width becomes 96, and the stroke covers 0 to 100.
				if (x == 0 && rectangle.Thickness != null) {
					x = rectangle.Thickness / 2;
					width = rectangle.Width - rectangle.Thickness;
				}
				// The same inset applies at the top edge.
				if (y == 0 && rectangle.Thickness != null) {
					y = rectangle.Thickness / 2;
					height = rectangle.Height - rectangle.Thickness;
				}
				Paint myPaint = new Paint();
				// The colour may be given with or without a leading #; it is stripped and added
				// back so parseColor always sees exactly one.
				myPaint.setColor(Color.parseColor("#" + rectangle.Color.replace("#", "")));
				if (rectangle.Thickness != null)
					myPaint.setStrokeWidth(rectangle.Thickness);
				// A fill colour replaces the outline colour and switches the paint to a filled
				// rectangle, so no separate outline is drawn.
				if (rectangle.FillColour != null) {
					myPaint.setColor(Color.parseColor("#" + rectangle.FillColour.replace("#", "")));
					myPaint.setStyle(Paint.Style.FILL);
				} else
					myPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(new Rect(x,
						y, x + width, y + height), myPaint);
			}
			for (CardRenderTextItem textItem : cardRenderData.CardRenderTextItems) {
				float lineheightfactor = (float) 1.3;
				float slen = 0;
				float textHeight = 0;
				List<TextLine> textlines = new ArrayList<TextLine>();
				// A tilde marks a line break in the text.
				String[] lines = textItem.Text.split("~");
				Paint mPaint = new Paint();
				mPaint.setColor(Color.parseColor("#" + textItem.Color.replace("#", "")));
				mPaint.setTypeface(resolveTypeface(textItem));
				mPaint.setTextSize(pointsToPixels(context, textItem.FontSize));
				
				Rect textbounds = new Rect();
				// Line spacing comes from the height of the digit 8 times 1.3, not from each
				// line's own bounds, so all lines are spaced evenly.
				mPaint.getTextBounds("8", 0, 1, textbounds);
				float lineheight = (float) (textbounds.height() * lineheightfactor);
				for (String s : lines) {
					TextLine line = new TextLine();
					line.text = s;
					textbounds = new Rect();
					mPaint.getTextBounds(line.text, 0,
							line.text.length(), textbounds);
					line.width = mPaint.measureText(line.text);
					line.height = textbounds.height();
					if (line.width > slen) {
						slen = line.width;
					}
					textHeight = textHeight + lineheight;
					line.x = textItem.X;
					// y is a baseline, because drawText places text on its baseline: the first
					// line sits one line height below Y, the second two, and so on.
					line.y = textItem.Y + textHeight;

					textlines.add(line);
				}
				// Fitting and alignment happen only when the item has a positive box; otherwise
				// the lines keep the left and top placement set above.
				if (textItem.Width > 0 && textItem.Height > 0) {
					// Shrink the text until it fits the item's box
					while (slen > textItem.Width
							|| textHeight > textItem.Height) {
						slen = 0;
						textHeight = 0;
						// Each pass lowers the text size by one pixel and re-measures every line
						// and the line height, until the widest line fits Width and the stacked
						// lines fit Height.
						mPaint.setTextSize((float) (mPaint.getTextSize() - 1.0));
						textbounds = new Rect();
						mPaint.getTextBounds("8", 0, 1, textbounds);
						lineheight = (float) (textbounds.height() * lineheightfactor);
						for (TextLine line : textlines) {
							textbounds = new Rect();
							mPaint.getTextBounds(line.text, 0,
									line.text.length(), textbounds);
							line.width = mPaint.measureText(line.text);
							line.height = textbounds.height();
							if (line.width > slen) {
								slen = line.width;
							}
							textHeight = textHeight + lineheight;
							line.x = textItem.X;
							line.y = textItem.Y + textHeight;
						}
					}
					float offset = 0;
					for (TextLine line : textlines) {
						if (textItem.HAlign
								.equals(EnumRenderItemHorizontalAlignment.Middle)) {
							line.x = textItem.X + (textItem.Width - line.width)
									/ 2;
						} else {
							if (textItem.HAlign
									.equals(EnumRenderItemHorizontalAlignment.Right)) {
								line.x = textItem.X
										+ (textItem.Width - line.width);
							} else {
								line.x = textItem.X;
							}
						}
						// offset grows by one line height per line, so the nth line's baseline is
						// n line heights below the top of the text block.
						offset = offset + lineheight;
						if (textItem.VAlign
								.equals(EnumRenderItemVerticalAlignment.Middle)) {
							// The block is centred by adding half the spare height: Height 100 and
							// textHeight 40 put it 30 below Y.
							line.y = textItem.Y + (textItem.Height - textHeight) / 2
									+ offset;
						} else {
							if (textItem.VAlign
									.equals(EnumRenderItemVerticalAlignment.Bottom)) {
								line.y = textItem.Y
										+ (textItem.Height - textHeight) + offset;
							} else {
								line.y = textItem.Y + offset;
							}
						}
					}
				}
				// All lines of an item share one Paint, so they are drawn at the size the fitting
				// loop settled on.
				for (TextLine line : textlines) {
					canvas.drawText(line.text, 0, line.text.length(),
							line.x, line.y, mPaint);
				}
			}
			// The result switches to the drawn bitmap only after images, rectangles and text have
			// all been drawn.
			bitmap = rendered;
		} catch(Exception e){
			// The last bitmap built before the failure is returned
		}
		return bitmap;
	}
	
	/**
	 * Method to convert image in a byte array to a bitmap.
	 * 
	 * @param ImageData
	 *            - byte array containing image data
	 * @return A new bitmap containing the data from the image.
	 */
	private static Bitmap decodeImage(byte[] ImageData) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A mutable bitmap is needed because the transparency step writes pixels back with
		// setPixels.
		options.inMutable = true;
		return BitmapFactory.decodeByteArray(ImageData, 0, ImageData.length, options);
	}

	private static Typeface resolveTypeface(CardRenderTextItem item) {
		// Bold takes precedence over Italics, so an item with both flags is drawn bold only.
		if (item.Bold)
			return Typeface.create(item.Font, Typeface.BOLD);
		else if (item.Italics)
			return Typeface.create(item.Font, Typeface.ITALIC);
		else if (item.Underlined)
			return Typeface.create(item.Font, Typeface.NORMAL);
		else
			return Typeface.create(item.Font, Typeface.NORMAL);
	}

	private static float pointsToPixels(Context context, int points)
	{
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    final int portPixels = 96;
	    // Converts at 96 pixels per 72 points in integer arithmetic before the float conversion,
	    // so 10 points gives 960 / 72 = 13 pixels.
	    float pixVal = (portPixels * points)/72;
	    return pixVal;
	}

	/**
	 * Layout state for one line of text: x and y are the baseline origin passed to drawText, and
	 * width comes from measureText.
	 */
	private static class TextLine {
		public float x;
		public float y;
		public float width;
		public float height;
		public String text;
	}
}
