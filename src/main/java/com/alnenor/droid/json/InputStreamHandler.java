/*
 * Callback contract that turns an InputStream into a result object of any type.
 */
package com.alnenor.droid.json;

import java.io.InputStream;

public interface InputStreamHandler {
    public Object handleInputStream(InputStream stream);
}
