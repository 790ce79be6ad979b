package com.elverel.removelicense.app;

import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;

/**
 * Returns server activations through serveractutil over SOAP, optionally saving their Entitlement
 * IDs first.
 */
public class ServerActUtilHelper {

    public static final String LICENSING_URL =
            "https://licensing.vendor.example/flexnet/services/ActivationService?wsdl";

    /**
     * Shared by the parallel stream workers, so volatile makes a false written by one thread
     * visible. It is never reset to true, so one failure sticks for the life of the JVM.
     */
    private static volatile boolean s_isDeactivationSuccess = true;

    /**
     * The line separator is appended when the pattern is compiled, so this line must end at the
     * ID.
     */
    private static final String FULFILLMENT_ID_PATTERN = "Fulfillment ID:(.+)";
    private static final String PRODUCT_KEY_PATTERN = "Entitlement ID:(.+)";

    /**
     * Deactivates all activation-based licenses and returns the boolean indicating whether
     * the deactivation operation has been completed successfully or not
     *
     * @param binPath path to the Tableau Server bin package directory
     * @return true if the deactivation succeeded, false otherwise
     */
    public static boolean deactivateProductKeys(Path binPath) {
        String executableName = Platform.isLinux() ? "serveractutil" : "serveractutil.exe";
        Path serveractutilPath = binPath.resolve(executableName);

        if (!Files.exists(serveractutilPath)) {
            System.err.println(String.format("Unable to find serveractutil at path %s, " +
                            "skipping Application Trusted Storage license removal.",
                    serveractutilPath.toString()));
            return false;
        }

        /*
         * Output of `serveractutil -view` looks like this
         * ------------------------------------------------------
         * Fulfillment ID: -1785684168167754660
         * Entitlement ID: 043d0...382
         * Start Date: 2018-05-01
         * Expiration Date: 2019-05-01
         * Use Count: 6 of 6
         * Seat Code: Server(TrustedStorage)
         * ------------------------------------------------------
         * Fulfillment ID: -1785684168167754640
         * Entitlement ID: 45439...c22
         * Start Date: 2018-05-01
         * Expiration Date: 2019-05-01
         * Use Count: 5 of 5
         * Seat Code: Server
         * ------------------------------------------------------
         */
        String serveractutilViewOutput;
        try {
            serveractutilViewOutput = ExecHelper.runProcess(
                    CommandLine.parse(serveractutilPath.toString() + " -view"));
        } catch (Exception e) {
            System.err.println("An error occurred while viewing licenses via serveractutil. " +
                    "Skipping Server Trusted Storage license deactivation: " + e.getMessage());
            return false;
        }

        List<String> fulfillmentIdsToDeactivate = getFulfillmentIdsToDeactivate(serveractutilViewOutput);
        return deactivateFulfillmentIds(serveractutilPath, fulfillmentIdsToDeactivate);
    }

    /**
     * Same as the single-argument form, but it also writes one file per Entitlement ID into
     * writePath.
     */
    public static boolean deactivateProductKeys(Path binPath, Path writePath) {
        String executableName = Platform.isLinux() ? "serveractutil" : "serveractutil.exe";
        Path serveractutilPath = binPath.resolve(executableName);

        if (!Files.exists(serveractutilPath)) {
            System.err.println(String.format("Unable to find serveractutil at path %s, " +
                            "skipping Application Trusted Storage license removal.",
                    serveractutilPath.toString()));
            return false;
        }

        /*
         * Output of `serveractutil -view` looks like this
         * ------------------------------------------------------
         * Fulfillment ID: -1785684168167754660
         * Entitlement ID: 043d0...382
         * Start Date: 2018-05-01
         * Expiration Date: 2019-05-01
         * Use Count: 6 of 6
         * Seat Code: Server(TrustedStorage)
         * ------------------------------------------------------
         * Fulfillment ID: -1785684168167754640
         * Entitlement ID: 45439...c22
         * Start Date: 2018-05-01
         * Expiration Date: 2019-05-01
         * Use Count: 5 of 5
         * Seat Code: Server
         * ------------------------------------------------------
         */
        String serveractutilViewOutput;
        try {
            serveractutilViewOutput = ExecHelper.runProcess(
                    CommandLine.parse(serveractutilPath.toString() + " -view"));
        } catch (Exception e) {
            System.err.println("An error occurred while viewing licenses via serveractutil. " +
                    "Skipping Server Trusted Storage license deactivation: " + e.getMessage());
            return false;
        }

        List<String> fulfillmentIdsToDeactivate = getFulfillmentIdsToDeactivate(serveractutilViewOutput);
        // The IDs come from a separate regex pass, so the product keys and the fulfillment IDs are
        // not paired with each other.
        List<String> productKeysToWrite = getProductKeysToWrite(serveractutilViewOutput);
        return deactivateFulfillmentIdsAndWriteProductKeys(serveractutilPath, writePath,
                fulfillmentIdsToDeactivate, productKeysToWrite);
    }

    /**
     * It parses the output from "serveractutil -view" command to extract the activation-based fulfillment IDs
     * of licenses that need to be deactivated
     *
     * @param serveractutilViewOutput the output from "serveractutil -view" command
     * @return the fulfillment IDs of licenses that should be deactivated from the output of
     * "serveractutil -view" command
     */
    static List<String> getFulfillmentIdsToDeactivate(String serveractutilViewOutput) {
        return parseServeractutilViewOutput(serveractutilViewOutput, FULFILLMENT_ID_PATTERN);
    }

    static List<String> getProductKeysToWrite(String serveractutilViewOutput) {
        return parseServeractutilViewOutput(serveractutilViewOutput, PRODUCT_KEY_PATTERN);
    }

    private static List<String> parseServeractutilViewOutput(String serveractutilViewOutput, String patternString) {
        List<String> res = new LinkedList<>();

        // Use regex to extract fulfillment ID from the line, e.g.:
        // `Fulfillment ID: -1785684168167754660`
        Pattern pattern = Pattern.compile(patternString + System.lineSeparator());
        Matcher matcher = pattern.matcher(serveractutilViewOutput);

        while (matcher.find()) {
            // matcher.group(0) corresponds to the whole line found by the regex
            //   - Fulfillment ID: -1785684168167754660<EOL>
            // matcher.group(1) is (.+)
            //   - -1785684168167754660<EOL>
            // We trim to remove space and EOL
            //   - -1785684168167754660
            res.add(matcher.group(1).trim());
        }

        return res;
    }

    /**
     * Deactivates the fulfillment IDs of activation-based licenses
     *
     * @param serveractutilPath path to the serveractutil executable
     * @param fulfillmentIds the list of activation-based fulfillment IDs to be deactivated.
     * @return true if the deactivation succeeds without any errors, false otherwise
     */
    private static boolean deactivateFulfillmentIds(Path serveractutilPath,
                                                    List<String> fulfillmentIds) {
        // Deactivate everything in parallel
        fulfillmentIds.stream().parallel().forEach(fulfillmentId -> {
            try {
                // Each ID is returned to LICENSING_URL with reason code 1. The URL is quoted, so
                // parse keeps it as one argument.
                CommandLine command = CommandLine.parse(serveractutilPath.toString() + " -return " + fulfillmentId +
                        " -comm soap -reason 1 -commServer \"" + LICENSING_URL + "\"");
                // We don't care about serveractutil's output here
                ExecHelper.runProcess(command);
                System.out.println("Deactivated Fulfillment ID: " + fulfillmentId);
            } catch (Exception e) {
                System.err.println("An error occurred while attempting to deactivating Fulfillment ID " +
                        fulfillmentId + ": " + e.getMessage());
                s_isDeactivationSuccess = false;
            }
        });

        return s_isDeactivationSuccess;
    }

    private static boolean deactivateFulfillmentIdsAndWriteProductKeys(Path serveractutilPath,
                                                    Path writePath,
                                                    List<String> fulfillmentIds,
                                                    List<String> productKeysToWrite) {
        // The returned flag is ignored here. The flag is read from the shared field after the keys
        // are written, and a failed write does not change it.
        deactivateFulfillmentIds(serveractutilPath, fulfillmentIds);

        productKeysToWrite.forEach(productKey -> {
            try {
                // The file name is the key itself, and the file content is the key in the platform
                // default charset. An existing file with that name is overwritten.
                Path path = Paths.get(writePath.toString() + "/" + productKey);
                Files.write(path, productKey.getBytes());
            } catch (IOException e) {
                System.err.println("An error occurred while attempting to write your deactivated product keys. " +
                        "This will impact activating your licenses when restarting your container, which means " +
                        "your server will come up unlicensed. If you see this exception, it's likely your provided " +
                        "writepath doesn't allow java to create files. " +
                        e.getMessage());
            }
        });

        return s_isDeactivationSuccess;
    }

}
