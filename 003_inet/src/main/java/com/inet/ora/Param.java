package com.inet.ora;

/**
 * One parameter binding: the value with its bind type code (the TYPE_ codes of
 * OraPreparedStatement2), length, SQL type and scale, and whether it is an input, an output or
 * both. Result sets use the same class for the column values they hold until an update; such a
 * value is an input.
 */
final class Param {

    Object value;

    int type;

    int length;

    int sqlType;

    int scale;

    boolean input;

    boolean output;

    /**
     * Returns a copy with the same value object, so a later setter on the copy leaves this one
     * unchanged.
     */
    Param copy() {
        Param param = new Param();
        param.value = value;
        param.type = type;
        param.length = length;
        param.sqlType = sqlType;
        param.scale = scale;
        param.input = input;
        param.output = output;
        return param;
    }
}
