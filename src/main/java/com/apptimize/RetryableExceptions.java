/*
 * Names the RemoteException subtype treated as retryable.
 */
package com.apptimize;

import android.os.RemoteException;
import android.os.TransactionTooLargeException;

/**
 * Holds the kind of RemoteException worth sending again (API 15 and later only, so that older
 * systems never load it).
 */
final class RetryableExceptions {
    /**
     * Resolved when this class is first initialized, which loads TransactionTooLargeException at
     * that point.
     */
    static final Class<? extends RemoteException> retryableType = TransactionTooLargeException.class;
}
