/*
 * Type has the single constant GENERIC, so 0 is the only ordinal that AbsBluetooth.logSpecific
 * accepts.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

public abstract class CRAndroidBTError {

    public enum Type {
        GENERIC
    }

    private final Type type;

    protected CRAndroidBTError(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
