/*
 * Result of an asynchronous task: a value of type T and an Exception.
 */
package rpl.android.smartcard.interfaces;

public interface IAsyncTaskResult<T> {
public T getResult();
public Exception getError();

}
