/*
 * Splits once, at construction; the -1 limit keeps trailing empty fields. So "a|b|c|" gives type
 * a, action b and arguments [c, ""], and "a" gives action "" and no arguments.
 */
package uk.org.galrivio.command;

import java.util.Arrays;

/**
 * A command string of the form {@code type|action|argument...}, split on '|'.
 */
public final class Command {
    public final String type;
    public final String action;
    public final String[] arguments;

    public Command(String commandString) {
        String[] parts = commandString.split("\\|", -1);
        type = parts[0];
        action = parts.length > 1 ? parts[1] : "";
        arguments = Arrays.copyOfRange(parts, Math.min(2, parts.length), parts.length);
    }
}
