/*
 * Receives each message a Subject sends, together with the sending subject.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Observer;

public abstract class Observer {
    public abstract void update(Subject subject, String message);
}
