/*
 * Holds dismissible items in last-in-first-out order; popAndDismiss closes the newest one and
 * returns false when the stack is empty, so the caller can fall back to default back handling.
 */
package ru.yandex.account.ui.host;

import java.util.Stack;

import ru.yandex.account.ui.Dismissible;

public class BackStack {
    private final Stack<Dismissible> stack = new Stack<>();

    public boolean popAndDismiss() {
        Dismissible dismissible = pop();
        if (dismissible == null) {
            return false;
        }
        dismissible.dismiss();
        return true;
    }

    public Dismissible pop() {
        return this.stack.isEmpty() ? null : this.stack.pop();
    }
}
