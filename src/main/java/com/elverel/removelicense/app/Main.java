/*
 * Checks one or two directory arguments, then deactivates server product keys through
 * ServerActUtilHelper, also writing them to the optional second directory. On non-Linux platforms
 * it also removes local ASR licenses through CustActUtilHelper. The exit code is 0 only if every
 * step reports success; bad arguments print usage and exit with 1 before any license work starts.
 */
package com.elverel.removelicense.app;

import com.sun.jna.Platform;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class Main {

    // Have JNA use its bundled native library instead of one
    // installed on the system.
    static {
        // This static block runs before main, so the property is set before Platform is first
        // used.
        System.setProperty("jna.nosys", "true");
    }

    /**
     * @param args the command line arguments
     * The second argument is an optional argument
     */
    public static void main(String[] args) {
        validateArgs(args);

        Path binPath = getBinPath(args);
        Optional<Path> writePath = getWritePath(args);

        boolean success = false;
        // With a write directory, the two-argument overload also writes each entitlement ID to a
        // file named after it.
        if(writePath.isPresent()) {
            success = ServerActUtilHelper.deactivateProductKeys(binPath, writePath.get());
        } else {
            success = ServerActUtilHelper.deactivateProductKeys(binPath);
        }

        // The ASRs only pertain to Windows
        if (!Platform.isLinux()) {
            // The non-short-circuit &= still runs ASR removal after a failed deactivation, and the
            // result is true only if both steps succeed.
            success &= CustActUtilHelper.removeLocalServerASRs(binPath);
        }

        System.exit(success ? 0 : 1);
    }

    private static void validateArgs(String[] args) {
        // Zero arguments or more than two fail here, so later code can read args[0] without a
        // bounds check.
        if (args.length != 1 && args.length != 2) {
            printUsage();
            System.exit(1);
        }
    }

    private static Path getBinPath(String[] args) {
        Path binPath = null;
        try {
            // Paths.get may throw on a malformed path, and a path that is not a directory is
            // rejected too; both land in the catch and exit.
            binPath = Paths.get(args[0]);
            if(!Files.isDirectory(binPath)) {
                throw new TableauRuntimeException("Bad directory", new ServerStatusInfo(
                        new TableauErrorCode(-1569317852),
                        TableauErrorSource.NeedsClassification,
                        TableauStatusCode.UNKNOWN));
            }
        } catch (Exception e) {
            System.err.println("Invalid Tableau Server bin directory path provided: " + args[0]);
            printUsage();
            System.exit(1);
        }
        // This is never null here, because every failure path above calls System.exit first.
        return binPath;
    }

    private static Optional<Path> getWritePath(String[] args) {
        Path writePath = null;

        // With one argument writePath stays null, so the Optional is empty and main uses the
        // one-argument overload.
        if(args.length == 2) {
            try {
                writePath = Paths.get(args[1]);
                if (!Files.isDirectory(writePath)) {
                    throw new TableauRuntimeException("Bad directory", new ServerStatusInfo(
                            new TableauErrorCode(1905052159),
                            TableauErrorSource.NeedsClassification,
                            TableauStatusCode.UNKNOWN));
                }
            } catch (Exception e) {
                System.err.println("Invalid directory to write product keys: " + args[1]);
                printUsage();
                System.exit(1);
            }
        }
        return Optional.ofNullable(writePath);
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Deactivates all activation-based licenses, and removes all local file-based ASR licenses" +
                " from the current machine.");
        System.out.println();
        System.out.println("Usage:\t<executable> <path to Tableau Server bin package directory> " +
                "(optional)<path to write de-activated licenses keys for project Humpback>");
        System.out.println();
    }

}
