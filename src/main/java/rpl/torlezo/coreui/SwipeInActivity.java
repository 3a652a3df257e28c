package rpl.torlezo.coreui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Starts a swipe-in or swipe-out batch: hands on to the screen named by the "lib" (package) and
 * "class" extras with a new batch id and the "swipeout" flag, then closes.
 */
public class SwipeInActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        intent.setClassName(getIntent().getStringExtra("lib"), getIntent().getStringExtra("class"));
        // Every start makes a new random batch id, so each pass through this screen opens its own
        // batch.
        intent.putExtra("batchid", UUID.randomUUID().toString());
        // A missing flag counts as false, so the batch is a swipe-in.
        intent.putExtra("swipeout", getIntent().getBooleanExtra("swipeout", false));

        startActivity(intent);
        finish();
    }
}
