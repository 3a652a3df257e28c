package rpl.torlezo.coreui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

/**
 * Full-screen preview of an evidence photo whose file path comes in the "evidencePath" extra.
 */
public class EvidencePreviewActivity extends NfcActivity {
	
	private ImageView evidenceImage;
	private Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		// The layout is set before super.onCreate and before any view lookup.
		setContentView(R.layout.activity_evidencepreview);
        
        super.onCreate(savedInstanceState);
        
        evidenceImage = (ImageView)findViewById(R.id.imageViewEvidence);
        backButton = (Button)findViewById(R.id.btnBack);
        backButton.setOnClickListener(new  View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				closeScreen();
			}
		});
        
        //Get the image
        String filePath = getIntent().getStringExtra("evidencePath");
        // A null "evidencePath" extra makes the File constructor throw. A path to a missing or
        // undecodable file leaves the image view in its layout state.
        File image = new File(filePath);
        if (image.exists())
		{
			Bitmap myBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
			if (myBitmap == null)
			{
				return;
			}
			
			int newWidth = 2000;
			
			int currentWidth = myBitmap.getWidth();
			
			// keep the aspect ratio when scaling to the new width
			int newHeight = myBitmap.getHeight() * newWidth / currentWidth;
			
			Bitmap rescaledBitmap = Bitmap.createScaledBitmap(myBitmap, newWidth, newHeight, true);

			Matrix m = new Matrix();
			// The scaled image is always turned 90 degrees, whatever its stored orientation.
			m.postRotate(90);
			
			Bitmap rotatedBitmap = Bitmap.createBitmap(rescaledBitmap, 0, 0, rescaledBitmap.getWidth(), rescaledBitmap.getHeight(), m, true);
			
			evidenceImage.setImageBitmap(rotatedBitmap);
			
			evidenceImage.setVisibility(View.VISIBLE);
		}
	}
	
	private void closeScreen()
	{
		finish();
	}
}
