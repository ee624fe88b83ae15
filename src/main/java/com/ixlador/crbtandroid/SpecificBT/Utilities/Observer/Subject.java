/*
 * Keeps observers in a copy-on-write list, so notifyObservers loops over a snapshot. An observer
 * attached twice is called twice.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Subject {

    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public void attach(Observer observer) {
        observers.add(observer);
    }

    protected void notifyObservers(String message) {
        for (Observer observer : observers)
            observer.update(this, message);
    }
}
