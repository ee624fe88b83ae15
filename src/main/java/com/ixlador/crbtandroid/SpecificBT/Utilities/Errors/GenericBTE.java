/*
 * The concrete error, whose type is always GENERIC.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Errors;

public class GenericBTE extends CRAndroidBTError {

    public GenericBTE() {
        super(Type.GENERIC);
    }
}
