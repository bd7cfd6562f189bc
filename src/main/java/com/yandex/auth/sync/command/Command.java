/*
 * Base unit of work: a name fixed at construction, an abstract execute, and an onComplete hook
 * that does nothing unless overridden.
 */
package com.yandex.auth.sync.command;

public abstract class Command {

    private final String name;

    public void onComplete() {

    }

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void execute();
}
