/*
 * Stand-in for a library internal whose task b() is run later; each user supplies b().
 */
package o1;

public interface n_2 {
    void b();
}
