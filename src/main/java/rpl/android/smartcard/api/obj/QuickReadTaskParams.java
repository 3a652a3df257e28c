/*
 * Carries the input for a quick card read: an Intent, optional metadata and an optional session.
 */
package rpl.android.smartcard.api.obj;

import android.content.Intent;

import java.util.List;

import rpl.android.smartcard.apdu.SmartCardSession;
import rpl.android.smartcard.interfaces.IMetadata;

/**
 * The constructors add fields step by step: intent, then metadata, then session. Whatever a
 * constructor omits stays null. No constructor sets metadataCollection, so callers must assign it
 * directly.
 */
public class QuickReadTaskParams {
    public Intent intent;
    public IMetadata metadata;
    public List<IMetadata> metadataCollection;
    public SmartCardSession session;
    public QuickReadTaskParams(Intent intent) { this.intent = intent; }
    public QuickReadTaskParams(Intent intent, IMetadata metadata) { this.intent = intent; this.metadata = metadata; }
    public QuickReadTaskParams(Intent intent, IMetadata metadata, SmartCardSession session) { this.intent = intent; this.metadata = metadata; this.session = session; }
}
