// Stand-in for Mojang's brigadier CommandSyntaxException: typed input that is no command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
