/*
 * Something that BackStack can close when back is pressed.
 */
package ru.yandex.account.ui;

public interface Dismissible {
    void dismiss();
}
