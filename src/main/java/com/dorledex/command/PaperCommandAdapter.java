/*
 * Connects Paper's BasicCommand interface to DorleDexCommand. Execution and tab suggestions both
 * take the sender out of the CommandSourceStack and forward the arguments under the fixed label
 * "dorledex".
 */
package com.dorledex.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PaperCommandAdapter implements BasicCommand {
    private final DorleDexCommand command;

    public PaperCommandAdapter(DorleDexCommand command) {
        this.command = command;
    }

    @Override
    public void execute(@NotNull CommandSourceStack source, String @NotNull [] args) {
        // A null array becomes an empty one, so the delegate can always read args.length. The
        // label is the constant "dorledex" whatever alias was typed.
        command.execute(source.getSender(), "dorledex", args == null ? new String[0] : args);
    }

    @Override
    public Collection<String> suggest(@NotNull CommandSourceStack source, String @NotNull [] args) {
        return command.complete(source.getSender(), "dorledex", args == null ? new String[0] : args);
    }
}
