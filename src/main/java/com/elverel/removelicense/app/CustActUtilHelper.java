package com.elverel.removelicense.app;

import com.sun.jna.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;

/**
 * Removes file-based ASR licenses through the custactutil tool. Every method is static and the
 * class holds no mutable state.
 */
public class CustActUtilHelper {

    /**
     * DOTALL lets ".*" run across line breaks, so matches() succeeds when "INCREMENT TableauServer
     * " appears anywhere in a multi-line license block. The trailing space also excludes
     * "INCREMENT TableauServerTrial".
     */
    private static final Pattern SERVER_LICENSE_PATTERN = Pattern
            .compile(".*INCREMENT TableauServer .*", Pattern.DOTALL);

    /**
     * Requires at least one digit after "TRIALVER=". An empty "TRIALVER= " does not count as a
     * trial, so such a license is still removed.
     */
    private static final Pattern CUSTOMER_TRIAL_PATTERN = Pattern.compile(".*TRIALVER=[0-9]+.*",
            Pattern.DOTALL);

    /**
     * Removes the local file-based Tableau Server ASR licenses (except trial ASR licenses) from the current machine
     * and returns the boolean indicating whether the operation has been completed successfully or not
     *
     * @param binPath path to the Tableau Server bin package directory
     * @return true if the ASR removal operation succeeded, false otherwise
     */
    public static boolean removeLocalServerASRs(Path binPath) {
        // Any platform other than Linux, including macOS, gets the ".exe" name.
        String executableName = Platform.isLinux() ? "custactutil" : "custactutil.exe";
        Path custactutilPath = binPath.resolve(executableName);

        // A missing tool is reported as a failure, which makes the process exit with 1.
        if (!Files.exists(custactutilPath)) {
            System.err.println(String.format("Unable to find custactutil at path %s, skipping " +
                            "Application Trusted Storage license removal.",
                    custactutilPath.toString()));
            return false;
        }

        /*
         * Output of `custactutil -view` looks like this:
         * ----------------------------------------------
         * Fulfillment ID: LOCALf53f6...............
         * Activation Key: 59dec....MTow
         * Activation Type: TEXT
         * Activation Data:
         * SERVER this_host_id="disk=a0994..11f&disk2=5c24f..fe1&dmi=Virtualbox"
         * INCREMENT TableauServer tableauserver2018 1.0 permanent 1 < start_date=01-may-2018 <
         * INCREMENT TableauServerTrial tableauserver2018 1.0 permanent 1 < start_date=01-may-2018 <
         * NUMLICENSES=1 TRIALVER= CUSTOMID="email@example.com" REVOKEID="10" LICENSEID="40" \
         *      PRODUCTCODES="6000" TALLY="1"
         * INCREMENT TableauServer windows 1.0 permanent 5 VENDOR_STRING="privacy=1&tt_email=email" < \
         *      NUMLICENSES=5 TRIALVER= CUSTOMID= \
         *      "email@example.com" REVOKEID="11" LICENSEID="40" PRODUCTCODES="6000" TALLY="5" \
         *      DURON="365" < IGNORETRIALVER
         *
         ** It is possible to have multiple ASRs on the machine
         */
        String custactutilViewOutput;
        try {
            // Any exception, including a failing exit status if ExecHelper throws for one, stops
            // the removal before anything is deleted.
            custactutilViewOutput = ExecHelper.runProcess(
                    CommandLine.parse(custactutilPath.toString() + " -view"));
        } catch (Exception e) {
            System.err.println("An error occurred while viewing licenses via custactutil. " +
                    "Skipping Application Trusted Storage license deactivation: " + e.getMessage());
            return false;
        }

        List<String> fulfillmentIdsToRemove = getFulfillmentIdsToRemove(custactutilViewOutput);
        return removeFulfillmentIds(custactutilPath, fulfillmentIdsToRemove);
    }

    /**
     * It parses the output from "custactutil -view" command to extract the local ASR license fulfillment IDs
     *
     * @param custactutilViewOutput the output from "custactutil -view" command
     * @return the local fulfillment IDs of ASR licenses that should be removed
     */
    static List<String> getFulfillmentIdsToRemove(String custactutilViewOutput) {
        // If there are no licenses, the output looks like this:
        // ----------------------------------------------
        // ----------------------------------------------
        List<String> licenses = new LinkedList<>(Arrays.asList(custactutilViewOutput.split("----*")));
        // An "empty" result looks like this:
        // ["\n", "\n", "\n"] after splitting
        if (licenses.size() < 3) {
            // Fewer than three pieces means no block sits between two dashed lines. This also
            // covers output with no separator at all, which splits into a single piece.
            return Collections.emptyList();
        }

        // Remove the empty result at the end
        licenses.remove(licenses.size() - 1);
        // Remove the empty result at the beginning
        licenses.remove(0);

        List<String> fulfillmentIdsToRemove = new LinkedList<>();
        // Iterate over licenses
        for (String license : licenses) {

            // The line separator must follow the ID on the same line. On Windows this is "\r\n",
            // so output that uses bare "\n" there finds no ID and the block is skipped. The
            // pattern does not depend on the loop and could be compiled once.
            Pattern fulfillmentIdPattern = Pattern.compile("Fulfillment ID:(.+)" + System.lineSeparator());
            Matcher matcher = fulfillmentIdPattern.matcher(license);
            if (!matcher.find()) {
                // Corrupt license?
                continue;
            }

            // Get the fulfillment ID, for example, LOCAL44810...e9d
            String fulfillmentId = matcher.group(1).trim();

            // Only IDs starting with "LOCAL" are file-based ASRs. Other fulfillments are skipped
            // here.
            if (!fulfillmentId.startsWith("LOCAL")) {
                // If the license is not a LOCAL one, skip
                System.out.println("Skipping removal of Fulfillment ID: " + fulfillmentId +
                        " because it is a non-local license.");
                continue;
            }

            if (!isServerLicense(license)) {
                // If the license is not a server license, skip
                System.out.println("Skipping removal of Fulfillment ID: " + fulfillmentId +
                        " because it does not correspond to a Tableau Server license.");
                continue;
            }

            // Trials are checked after the server test, so a server trial is kept, and the trial
            // message appears only for server licenses.
            if (isCustomerTrial(license)) {
                System.out.println("Skipping removal of Fulfillment ID: " + fulfillmentId +
                        " because it corresponds to a trial license.");
                continue;
            }

            // Duplicate IDs are not collapsed, so the same ID could be deleted twice.
            fulfillmentIdsToRemove.add(fulfillmentId);
        }

        return fulfillmentIdsToRemove;
    }

    /**
     * Deletes the local ASR fulfillment IDs
     *
     * @param custactutilPath the path to custactutil exec
     * @param fulfillmentIds the list of local ASR fulfillment IDs to be removed.
     * @return true if the ASR removal operation succeeds without any errors, false otherwise
     */
    private static boolean removeFulfillmentIds(Path custactutilPath,
                                                List<String> fulfillmentIds) {
        // One failed delete does not stop the rest. The result is false if any deletion threw.
        boolean success = true;
        // Iterate serially
        for (String fulfillmentId : fulfillmentIds) {
            // The tool is run once per ID, in list order. CommandLine.parse splits on spaces, so
            // an ID containing spaces would become several arguments.
            try {
                // We don't care about custactutil's output here
                ExecHelper.runProcess(
                        CommandLine.parse(custactutilPath.toString() + " -delete " + fulfillmentId));
                System.out.println("Removed Local Fulfillment ID: " + fulfillmentId);
            } catch (Exception e) {
                System.err.println("An error occurred while attempting to remove Local Fulfillment ID " +
                        fulfillmentId + ": " + e.getMessage());
                success = false;
            }
        }
        return success;
    }

    /**
     * Checks if the provided license from the output of "custactutil -view" command is a
     * valid TableauServer license i.e. it contains "INCREMENT TableauServer"
     *
     * @param license the license info from "custactutil -view" command
     * @return true if the license is a valid Tableau Server license, false otherwise
     */
    private static boolean isServerLicense(String license) {
        return SERVER_LICENSE_PATTERN.matcher(license).matches();
    }

    /**
     * A customer trial exists as an ASR license. In the output of custactutil, if a license
     * corresponds to a customer trial, it contains "TRIALVER=" followed by a numeric value.
     *
     * @param license the license info (from the output of "custactutil -view" command)
     * @return true if the license corresponds to a customer trial license, false otherwise
     */
    private static boolean isCustomerTrial(String license) {
        return CUSTOMER_TRIAL_PATTERN.matcher(license).matches();
    }

}
