package rpl.torlezo.util;

/**
 * Hears that a task has finished; the message is the task's name (its TASKNAME).
 */
public interface MessageListener {
   public void onMessage(String taskName);
}
