/*
 * Read-only pairing of a name string with a value string.
 */
package com.quatetix.mscope.common.util;

public interface NameValuePair {

    String getName();

    String getValue();
}
