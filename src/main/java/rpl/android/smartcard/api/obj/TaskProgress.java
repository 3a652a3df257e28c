/*
 * Implements ITaskProgress as a single mutable status string, read and replaced through GetStatus
 * and SetStatus.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.interfaces.ITaskProgress;

public class TaskProgress implements ITaskProgress {
    private String status;
    public  TaskProgress(String status) {
        this.status = status;
    }
    @Override
    public String GetStatus() {
        return status;
    }

    @Override
    public void SetStatus(String status) {
        this.status = status;
    }
}
