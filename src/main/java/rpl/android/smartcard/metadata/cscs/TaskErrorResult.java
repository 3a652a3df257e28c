/*
 * Wraps an exception raised by a CSCSProcessCommandListTask as an IAsyncTaskResult. getError
 * returns the stored exception, while getResult goes through getSyncResponse, which yields null.
 * Callers therefore see no sync response on the error path.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ISyncResponse;

class TaskErrorResult implements IAsyncTaskResult {

	// ==========================================================================
	// Attributes
	// ==========================================================================

	final CSCSProcessCommandListTask task;
	final Exception error;
	
	// ==========================================================================
	// Constructor
	// ==========================================================================

	TaskErrorResult(CSCSProcessCommandListTask task, Exception error) {
		this.task = task;
		this.error = error;
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	public ISyncResponse getSyncResponse() {
		// Always null, because an error result carries no sync response; getResult relies on this.
		return null;
	}

	@Override
	public Exception getError() {
		return error;
	}

	@Override
	public Object getResult() {
		return getSyncResponse();
	}
}
