/*
 * Adds no state to CommandResult: success and output go straight to the parent.
 */
package app.sony;

import commands.CommandResult;

/**
 * The outcome of a {@code sony|...} command: the TV's answer, or for macaddress the MAC address.
 */
public final class SonyCommandResult extends CommandResult {
    public SonyCommandResult(boolean success, String output) {
        super(success, output);
    }
}
