/*
 * Holds a name and a value fixed at construction and returns them unchanged through the
 * NameValuePair getters; either may be null.
 */
package com.quatetix.mscope.common.util;

public final class ImmutableNameValuePair implements NameValuePair {

    private final String name;
    private final String value;

    public ImmutableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
