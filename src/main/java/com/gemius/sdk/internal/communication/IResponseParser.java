/*
 * Turns a response body stream into a value of type T.
 */
package com.gemius.sdk.internal.communication;

import java.io.InputStream;

public interface IResponseParser<T> {
    T parse(InputStream in);
}
