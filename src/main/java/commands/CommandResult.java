/*
 * An immutable pair of a success flag and output text; success is a public field, while output is
 * read through a method.
 */
package commands;

/**
 * The outcome of a command: whether it succeeded, and the text it gave.
 */
public class CommandResult {
    public final boolean success;
    private final String output;

    public CommandResult(boolean success, String output) {
        this.success = success;
        this.output = output;
    }

    public String output() {
        return output;
    }
}
