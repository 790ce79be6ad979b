/*
 * Checks how CustActUtilHelper picks stored licences and deletes them. It runs the removal against
 * the custactutil tool that MainTest.copyStubs copies into a temp folder, after each test has
 * written licence text files into that tool's storage folder, custactutil.d. The licence helper
 * builds one licence in the shape these tests store and parse: a fulfillment ID, a text activation
 * type, and the given INCREMENT line as its activation data.
 */
package com.elverel.removelicense.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustActUtilHelperTest {

    /**
     * Start of a server INCREMENT line. Tests append TRIALVER, REVOKEID or CUSTOMID fields to it
     * to build trial and non-trial variants.
     */
    private static final String SERVER = "INCREMENT TableauServer windows 1.0 permanent 5 < NUMLICENSES=5 ";

    @TempDir
    Path dir;

    private static String licence(String fulfillmentId, String increment) {
        return "Fulfillment ID: " + fulfillmentId + "\nActivation Type: TEXT\nActivation Data:\n" + increment + "\n";
    }

    @Test
    void removesOnlyLocalServerLicencesThatAreNotTrials() throws Exception {
        // Of the four licences, only file 1 has a LOCAL fulfillment ID, the TableauServer feature
        // and an empty TRIALVER. File 2 is a trial (TRIALVER=2), file 3's ID lacks the LOCAL
        // prefix, and file 4 names the TableauServerTrial feature.
        Path storage = MainTest.copyStubs(dir).resolve("custactutil.d");
        Files.writeString(storage.resolve("1"), licence("LOCALserver", SERVER + "TRIALVER= REVOKEID=\"11\""));
        Files.writeString(storage.resolve("2"), licence("LOCALtrial", SERVER + "TRIALVER=2 REVOKEID=\"12\""));
        Files.writeString(storage.resolve("3"), licence("REMOTEserver", SERVER + "TRIALVER= REVOKEID=\"13\""));
        Files.writeString(storage.resolve("4"), licence("LOCALother", "INCREMENT TableauServerTrial windows 1.0"));

        assertTrue(CustActUtilHelper.removeLocalServerASRs(dir.resolve("bin")));
        try (var left = Files.list(storage)) {
            assertEquals(List.of("2", "3", "4"), left.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void failuresGiveFalse() throws Exception {
        // dir has no bin folder holding the tools yet, so running them fails and the call must
        // report false.
        assertFalse(CustActUtilHelper.removeLocalServerASRs(dir));

        // The stand-in refuses to delete LOCALbad, as it stores no line "Fulfillment ID: LOCALbad".
        Path storage = MainTest.copyStubs(dir).resolve("custactutil.d");
        Files.writeString(storage.resolve("1"), "Fulfillment ID:LOCALbad\n" + SERVER + "\n");
        Files.writeString(storage.resolve("2"), licence("LOCALgood", SERVER));
        assertFalse(CustActUtilHelper.removeLocalServerASRs(dir.resolve("bin")));
        // One licence failing does not stop the rest: the result is false, yet the good licence in
        // file 2 is still deleted.
        assertFalse(Files.exists(storage.resolve("2")));
    }

    @Test
    void findsLocalServerLicencesBetweenDashedLines() {
        String line = "----------------------------------------------\n";
        // Expected results: text outside dashed lines never counts, a block with no Fulfillment ID
        // line is skipped, and a missing TRIALVER marks a non-trial licence just as an empty one
        // does.
        assertEquals(List.of(), CustActUtilHelper.getFulfillmentIdsToRemove(line + line));
        assertEquals(List.of(), CustActUtilHelper.getFulfillmentIdsToRemove(licence("LOCALa", SERVER)));
        assertEquals(List.of("LOCALb", "LOCALc"), CustActUtilHelper.getFulfillmentIdsToRemove(line
                + licence("LOCALb", SERVER + "TRIALVER= CUSTOMID=\"a@b.c\"") + line
                + "Activation Data:\n" + SERVER + "\n" + line
                + licence("LOCALc", SERVER) + line));
    }

}
