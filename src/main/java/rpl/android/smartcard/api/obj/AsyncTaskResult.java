/*
 * Wraps the outcome of a background task as either a value or a CardException.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.cardmodel.CardException;

public class AsyncTaskResult<T> {
    private T result;
    private CardException error;
    /**
     * Each constructor sets only one of the two fields and leaves the other null. Callers should
     * check getError before trusting getResult.
     */
    public AsyncTaskResult(T result) {this.result = result;}

    public AsyncTaskResult(CardException error) {
        this.error = error;
    }

    public CardException getError() {
        return error;
    }

    public T getResult() { return result; }
}
