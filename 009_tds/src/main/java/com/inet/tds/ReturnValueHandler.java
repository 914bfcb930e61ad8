package com.inet.tds;

/**
 * Receives the value of a RETURNVALUE or RETURNSTATUS token while TdsConnection reads a response.
 */
interface ReturnValueHandler {

    /**
     * @return the index of the parameter whose value is read next, used to decode it
     */
    int getIndex();

    /**
     * @param value the raw bytes of the returned value
     */
    void setValue( byte[] value );
}
