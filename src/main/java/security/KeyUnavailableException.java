/*
 * A checked exception that carries only a message, with no cause.
 */
package security;

public final class KeyUnavailableException extends Exception {
    public KeyUnavailableException(String message) {
        super(message);
    }
}
