/*
 * Wraps an Intent as the input to a card initialisation task.
 */
package rpl.android.smartcard.api.obj;

import android.content.Intent;

public class InitCardTaskParams {
    public Intent intent;
    public InitCardTaskParams(Intent intent) { this.intent = intent; }
}
