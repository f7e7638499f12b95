// Stand-in for the host platform's onlinectl tool: the registry of commands (and aliases) that plug-ins add.
package com.garnolor.dqc.server.bin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OnlineCtl {
    private static final Map<String, IOnlineCtlCommand> COMMANDS = new LinkedHashMap<String, IOnlineCtlCommand>();
    private static final Map<String, String> ALIASES = new LinkedHashMap<String, String>();

    private OnlineCtl() {
    }

    /** Registers a command under its name; a later command of the same name replaces the earlier one. */
    public static synchronized void registerCommand(IOnlineCtlCommand command) {
        COMMANDS.put(command.getName(), command);
    }

    /** Makes {@code alias} a second name of the command registered as {@code commandName}. */
    public static synchronized void registerCommandAlias(String alias, String commandName) {
        ALIASES.put(alias, commandName);
    }

    /** @return the command registered under the name or alias, or null */
    public static synchronized IOnlineCtlCommand findCommand(String nameOrAlias) {
        IOnlineCtlCommand cmd = COMMANDS.get(nameOrAlias);
        if (cmd == null && ALIASES.containsKey(nameOrAlias)) {
            cmd = COMMANDS.get(ALIASES.get(nameOrAlias));
        }
        return cmd;
    }

    /** @return the registered commands in registration order */
    public static synchronized Collection<IOnlineCtlCommand> getCommands() {
        return new ArrayList<IOnlineCtlCommand>(COMMANDS.values());
    }

    /** @return alias to command name, in registration order */
    public static synchronized Map<String, String> getAliases() {
        return new LinkedHashMap<String, String>(ALIASES);
    }
}
