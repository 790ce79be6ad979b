package com.elverel.removelicense.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * Runs the licensing tools for the helpers. The tool's error output goes on to this process's.
 */
public class ExecHelper {

    /**
     * Runs the command and waits for it to end
     *
     * @param command the command to run
     * @return what the command printed on its standard output
     * @throws IOException if the command cannot be started or exits with a non-zero status
     */
    static String runProcess(CommandLine command) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DefaultExecutor executor = DefaultExecutor.builder().get();
        // Standard output is kept in memory and returned; the tool's error output goes straight on
        // to this process's, so it is never part of the returned text.
        executor.setStreamHandler(new PumpStreamHandler(output, System.err));
        // The default executor throws an ExecuteException, which is an IOException, when the exit
        // status is not zero.
        executor.execute(command);
        return output.toString();
    }

}
