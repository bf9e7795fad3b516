/*
 * Stand-in for the channel SDK's result callback (the SDK is a sign-in and billing service that
 * no registry here serves).
 */
package com.nd.union;

public interface UnionCallback<T> {
    void callback(int code, T data);
}
