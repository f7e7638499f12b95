// Stand-in for the host platform's onlinectl command: a named command run against a server connection.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;

public interface IOnlineCtlCommand {

    /** Name typed on the command line. */
    String getName();

    /** Short hint of the arguments, shown after the name in the usage. */
    String getArgumentHint();

    /** Message key of the usage text. */
    String getUsage();

    /** Message key of the category the command is listed under. */
    String getCategory();

    /** Runs the command; the returned value is the exit code. */
    int execute(ILogger logger, IRpcConnection connection, String[] args) throws IllegalCommandSyntaxException, Exception;
}
