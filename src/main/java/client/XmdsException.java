/*
 * A checked exception whose reason field holds the same text as its message, so catchers can read
 * it directly.
 */
package client;

/**
 * An error answer from the XMDS service.
 */
public class XmdsException extends Exception {
    /**
     * The service's reason, as it gave it.
     */
    public final String reason;

    public XmdsException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
