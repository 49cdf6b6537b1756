package com.torrotro.xltype.serialization;

/**
 * Reads the values of a configuration item from its serialized form.
 */
public interface CiReader {

    String getStringValue();
}
