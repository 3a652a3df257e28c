/*
 * Holds a mutable progress text for CSCSProcessCommandListTask: GetStatus reports it with the task
 * name as a prefix, and SetStatus replaces it.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.ITaskProgress;

class TaskProgressStatus implements ITaskProgress {

	private String status;
	final CSCSProcessCommandListTask task;
	
	public TaskProgressStatus(CSCSProcessCommandListTask task, String status) {
		this.task = task;
		this.status = status;
	}

	@Override
	public String GetStatus() {
		// String concatenation turns a null status into the text "null" after the prefix.
		return "CSCSProcessCommandListTask: " + this.status;
	}

	@Override
	public void SetStatus(String pStatus) {
		this.status = pStatus;
	}
}
