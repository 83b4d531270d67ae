package com.dortaro.moca;

/**
 * Result of an asynchronous SDK operation.
 */
public interface MOCACallback<T> {

    /**
     * success may receive null, as Cloud.sync passes when nothing changed.
     */
    void success(T result);

    void failure(MOCAException error);
}
