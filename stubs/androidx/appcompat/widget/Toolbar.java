/*
 * Stand-in for a library internal: a toolbar; c is its menu view, or null.
 */
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView c;
}
