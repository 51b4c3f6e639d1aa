package com.raldetra.unitynativeplugin.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An <code>IabException</code> has an associated <code>IabResult</code>
 * (an error).
 * To determine what went wrong, use
 * {@link #getResult} to get the error result.
 */
@SuppressWarnings("serial")
public class IabException extends Exception {
    /**
     * Set once by the constructor. The exception message is taken from this result.
     */
    IabResult mResult;

    /**
     * @param r the result (error) that indicates the problem
     */
    public IabException(IabResult r) {
        // No underlying cause.
        this(r, null);
    }

    /**
     * @param response The response code that indicates the problem
     * @param message  A custom exception message
     */
    public IabException(int response, String message) {
        // The code and message are wrapped into an IabResult, so getResult() always has a value.
        this(new IabResult(response, message));
    }

    /**
     * @param r     the result (error) that indicates the problem
     * @param cause the exception that caused this wrapping exception
     */
    public IabException(IabResult r, Exception cause) {
        // r must not be null, since its message is read before the field is set.
        super(r.getMessage(), cause);
        mResult = r;
    }

    /**
     * @param response The response code that indicates the problem
     * @param message  A custom exception message
     * @param cause    the exception that caused this wrapping exception
     */
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the <code>IabResult</code> (error) that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }
}
