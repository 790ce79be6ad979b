/*
 * Tests Main end to end by starting it in a child JVM and checking its exit code, its combined
 * output and the files it leaves behind. Each test copies serveractutil and custactutil into a
 * fresh bin folder under the temp dir. It then writes activation files into serveractutil.d and
 * counts what remains after the run. copyStubs is also used by CustActUtilHelperTest to get the
 * same tools and empty storage folders.
 */
package com.elverel.removelicense.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main in its own JVM, as a user does, since it calls System.exit.
 */
class MainTest {

    @TempDir
    Path dir;

    /**
     * Exit code of the child JVM and everything it printed on standard output and standard error
     * together.
     */
    private record Run(int exit, String output) {
    }

    private static Run run(String... args) throws Exception {
        // Uses the java binary of the JVM running the tests and its class path, so the child loads
        // the same compiled Main and libraries.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, so usage text and tool errors both appear
        // in Run.output. The output is read to its end before waitFor, so the child never blocks
        // on a full pipe while the parent waits.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), output);
    }

    /**
     * Copies the stand-ins of stubs/bin, with empty storage, into a new bin folder under dir.
     */
    static Path copyStubs(Path dir) throws IOException {
        // createDirectory throws if bin already exists, so this is called once per temp dir. The
        // source paths are relative, so tests must run with the project root as the working
        // directory.
        Path bin = Files.createDirectory(dir.resolve("bin"));
        for (String tool : List.of("serveractutil", "custactutil")) {
            // COPY_ATTRIBUTES keeps the source files' attributes, such as permissions, on the
            // copies.
            Files.copy(Paths.get("stubs/bin", tool), bin.resolve(tool), StandardCopyOption.COPY_ATTRIBUTES);
            Files.createDirectory(bin.resolve(tool + ".d"));
        }
        return bin;
    }

    private static Path storeActivations(Path bin) throws IOException {
        Path storage = bin.resolve("serveractutil.d");
        // Only F1 has a Seat Code line, yet the tests expect both activations to be returned, so
        // the seat code does not decide what is returned.
        Files.writeString(storage.resolve("1"), "Fulfillment ID: F1\nEntitlement ID: E1\nSeat Code: Server\n");
        Files.writeString(storage.resolve("2"), "Fulfillment ID: F2\nEntitlement ID: E2\n");
        return storage;
    }

    private static long count(Path folder) throws IOException {
        try (var files = Files.list(folder)) {
            return files.count();
        }
    }

    @Test
    void badArgumentsPrintUsageAndExit1BeforeAnyReturn() throws Exception {
        Path bin = copyStubs(dir);
        Path storage = storeActivations(bin);
        Path file = Files.createFile(dir.resolve("file"));
        // Cases: no arguments, three arguments, a plain file where the bin folder belongs, and a
        // plain file where the key folder belongs.
        String[][] cases = {{}, {bin.toString(), bin.toString(), bin.toString()},
                {file.toString()}, {bin.toString(), file.toString()}};
        for (String[] args : cases) {
            Run run = run(args);
            assertEquals(1, run.exit(), run.output());
            assertTrue(run.output().contains("Usage:"), run.output());
        }
        // Both activations are still stored, which shows arguments are checked before anything is
        // returned.
        assertEquals(2, count(storage));
    }

    @Test
    void returnsAllActivations() throws Exception {
        Path bin = copyStubs(dir);
        Path storage = storeActivations(bin);
        Run run = run(bin.toString());
        assertEquals(0, run.exit(), run.output());
        assertTrue(run.output().contains("Deactivated Fulfillment ID: F1"), run.output());
        assertTrue(run.output().contains("Deactivated Fulfillment ID: F2"), run.output());
        assertEquals(0, count(storage));
    }

    @Test
    void returnsAllActivationsAndWritesTheirEntitlementIds() throws Exception {
        Path bin = copyStubs(dir);
        Path storage = storeActivations(bin);
        Path keys = Files.createDirectory(dir.resolve("keys"));
        Run run = run(bin.toString(), keys.toString());
        assertEquals(0, run.exit(), run.output());
        assertEquals(0, count(storage));
        assertEquals(2, count(keys));
        // Each entitlement ID gets its own file, named by the ID and holding only that ID.
        assertEquals("E1", Files.readString(keys.resolve("E1")));
        assertEquals("E2", Files.readString(keys.resolve("E2")));
    }

    @Test
    void failedStepsExit1() throws Exception {
        // This folder holds no serveractutil, so Main must stop at the lookup.
        Run missing = run(Files.createDirectory(dir.resolve("empty")).toString());
        assertEquals(1, missing.exit());
        assertTrue(missing.output().contains("Unable to find serveractutil"), missing.output());

        // The stand-in refuses to return F3, as it stores no line "Fulfillment ID: F3".
        Path bin = copyStubs(dir);
        Path storage = storeActivations(bin);
        Files.writeString(storage.resolve("3"), "Fulfillment ID:F3\nEntitlement ID: E3\n");
        Run refused = run(bin.toString());
        assertEquals(1, refused.exit(), refused.output());
        assertTrue(refused.output().contains("Deactivated Fulfillment ID: F1"), refused.output());
        // F1 is still returned and only file 3 remains, so one refused return gives exit code 1
        // without stopping the other returns.
        assertEquals(1, count(storage));
    }

}
