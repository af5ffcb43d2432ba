/*
 * Runs the built importer end to end. setUp copies example/ into a temporary package folder and
 * starts a ServerStandIn on a free port. run() launches the importer's main class in a new JVM
 * with that folder, an optional password in the environment and typed answers read from a file,
 * and captures the output, exit code and log. Tests edit the copied files between runs, so later
 * runs within one test see what earlier runs left on the server.
 */
package com.dallerix.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job as a user runs it: the built importer in its own process, on a copy of example/, with
 * the answers typed on its input, against the server stand-in from stubs/.
 */
public class ImporterRunTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so edits to the package
     * copy never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerStandIn server;
    private File pkg;
    private String url;

    /** What one run printed, its exit code and its log file (null when it wrote none). */
    private static final class Run {
        String out, log;
        int code;

        /**
         * True only when every given text appears in the output; with no texts it is true.
         */
        boolean has(String... texts) {
            for (String t : texts) if (!out.contains(t)) return false;
            return true;
        }
    }

    @Before
    public void setUp() throws IOException {
        pkg = tmp.newFolder("package");
        Path from = Paths.get("example");
        // Files.walk lists each folder before its contents, so folders are made before the files
        // inside them are copied. The root itself is skipped because newFolder already made it.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            if (!p.equals(from)) Files.copy(p, pkg.toPath().resolve(from.relativize(p).toString()));
        }
        // Every test starts with a server that has the foodmart connection;
        // brokenModelsAndAMissingConnection restarts it without one.
        start("--connection", "foodmart");
    }

    @After
    public void stop() { server.server.stop(0); }

    /**
     * Replaces any running server. Port 0 picks a free port, viewer:secret is an account that is
     * not an administrator, and t2 is a second tenant. The connection options are passed through,
     * so calling this with none gives a server with no connections.
     */
    private void start(String... connections) throws IOException {
        if (server != null) server.server.stop(0);
        List<String> args = new ArrayList<String>(Arrays.asList("--port", "0", "--user", "viewer:secret", "--tenant", "t2"));
        args.addAll(Arrays.asList(connections));
        server = new ServerStandIn(args.toArray(new String[0]));
        // url follows the bound port, so it changes with every start.
        url = "http://localhost:" + server.server.getAddress().getPort() + "/datafor";
    }

    private Run run(String password, String input, String... args) throws Exception {
        // Uses the running JVM's java binary and target/classes, so the main classes must be
        // compiled first. user.language=en keeps the messages in English unless --lang is given.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", new File("target/classes").getAbsolutePath(), "-Duser.language=en",
                "-Dsamples.package=" + pkg, "com.dallerix.samples.Importer"));
        cmd.addAll(Arrays.asList(args));
        File in = tmp.newFile(), out = tmp.newFile();
        Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
        // Standard error is merged into the output file, so has() also sees messages written
        // there.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(in).redirectOutput(out);
        // Removes any DATAFOR_PASSWORD inherited from the environment, so a null password really
        // leaves it unset and the importer asks for it on input.
        pb.environment().remove("DATAFOR_PASSWORD");
        if (password != null) pb.environment().put("DATAFOR_PASSWORD", password);
        Run r = new Run();
        r.code = pb.start().waitFor();
        r.out = read(out);
        // Log files are found by name in the package folder. Deleting all of them after reading
        // keeps the next run from picking up this run's log.
        File[] logs = pkg.listFiles((d, n) -> n.startsWith("import-") && n.endsWith(".log"));
        r.log = logs.length == 0 ? null : read(logs[0]);
        for (File l : logs) l.delete();
        return r;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private void edit(String file, String from, String to) throws IOException {
        File f = new File(pkg, file);
        String text = read(f);
        // Fails with the searched text as its message, so a change in example/ shows which edit no
        // longer applies. Every occurrence is replaced.
        assertTrue(from, text.contains(from));
        Files.write(f.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void helpOptionErrorsAndStartFailures() throws Exception {
        Run help = run(null, "", "--help");
        assertEquals(0, help.code);
        assertTrue(help.has("Usage: import [--url URL]"));
        Run bogus = run(null, "", "--bogus");
        // An unknown option exits with 2 and prints the usage, and no log is written.
        assertEquals(2, bogus.code);
        assertTrue(bogus.has("Unknown option: --bogus", "Usage: import"));
        assertNull(bogus.log);

        int closed;
        // Binds a free port and releases it at once, so nothing should be listening there and
        // connecting fails.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        Run unreachable = run("password", "", "--url", "http://localhost:" + closed + "/datafor", "--yes");
        assertEquals(1, unreachable.code);
        assertTrue(unreachable.out, unreachable.has("(Sales samples 1.0, built 2026-12-16)",
                "[1/5] Signing in and checking the server", "[FAIL] Cannot reach http://localhost:" + closed,
                "Done: 0 succeeded, 0 skipped, 1 failed.", "Log saved to "));
        assertTrue(unreachable.log.contains("[FAIL] Cannot reach"));

        // Without the manifest the importer exits with 2 and names the missing file.
        new File(pkg, "content/manifest.json").delete();
        Run noManifest = run("password", "");
        assertEquals(2, noManifest.code);
        assertTrue(noManifest.has("ERROR: content/manifest.json not found in "));
    }

    @Test
    public void promptsWithDefaultsOrTakesTheSettingsFile() throws Exception {
        // With no password in the environment, the input answers every prompt in turn: the
        // address, Enter for the default account, Enter for the default tenant, the password, then
        // n to cancel.
        Run asked = run(null, url + "\n\n\npassword\nn\n");
        assertEquals(0, asked.code);
        assertTrue(asked.out, asked.has("Server address [http://localhost:28080/datafor]: ",
                "Administrator account [admin]: ", "Tenant ID (press Enter for the default tenant): ",
                "Password (will be visible): ", "Signed in to " + url + " as admin", "Continue? [Y/n]: ",
                "Cancelled. Nothing was changed."));
        // The cancel left the server as it was.
        assertTrue(server.datasetOwner.isEmpty());
        assertFalse(server.tenants.get("").files.containsKey("/public/Samples"));

        // The settings file carries a byte order mark, spaces around =, CRLF line ends, a
        // commented-out line and an empty tenant. The test expects all of them to be read, with
        // the empty tenant as the default one, so only the password is left to type.
        Files.write(new File(pkg, Importer.SETTINGS).toPath(),
                ("\ufeffURL = " + url + "\r\n#user=nobody\nuser=viewer\ntenant=\n").getBytes(StandardCharsets.UTF_8));
        Run set = run(null, "secret\n");
        assertTrue(set.out, set.has("Using the settings in import-settings.txt.", "Server address: " + url,
                "Administrator account: viewer", "Tenant: default tenant", "Password (will be visible): "));
        // With the settings read, no prompt for the address is shown.
        assertFalse(set.has("Server address ["));
    }

    @Test
    public void signInFailures() throws Exception {
        // A wrong password makes ServerStandIn redirect to the login error page without setting a
        // cookie, and the run exits with 1.
        Run wrong = run("wrong", "", "--url", url);
        assertEquals(1, wrong.code);
        assertTrue(wrong.has("[FAIL] Sign-in failed. Check the account, password and tenant ID."));
        // viewer signs in with its own password, but canAdminister answers false for it.
        Run viewer = run("secret", "", "--url", url, "--user", "viewer");
        assertTrue(viewer.has("Signed in to " + url + " as viewer", "[FAIL] This account is not an administrator."));
        // Paths outside /datafor get ServerStandIn's HTML 404 page.
        Run elsewhere = run("password", "", "--url", url.replace("/datafor", "/other"));
        assertTrue(elsewhere.has("[FAIL] This address is not a Datafor server: "));
    }

    @Test
    public void importsVerifiesSkipsReplacesAndAsksAboutForeignFiles() throws Exception {
        // A lone Enter accepts the default Y of the Continue prompt.
        Run first = run("password", "\n", "--url", url);
        assertEquals(first.out, 0, first.code);
        assertTrue(first.out, first.has("Reports       3  -> /public/Samples", "Continue? [Y/n]: ",
                "[OK] samples_sales (2 tables, 7 rows)", "[OK] samples_budget (1 tables, 3 rows)",
                "[OK] Sales\n", "[OK] Budget\n", "[OK] /public/Samples (3 reports)",
                "[OK] Model answers queries: Sales", "[OK] Model answers queries: Budget",
                "[OK] Opens: /public/Samples/Sales list.report", "[OK] In place: /public/Samples/Sales overview.dashboard",
                "[OK] Opens: /public/Samples/Store list.report", "Done: 11 succeeded, 0 skipped, 0 failed."));
        assertTrue(first.log.contains("Done: 11 succeeded"));
        // The new reports folder is read-only for signed-in users; connections and models are readable.
        ServerStandIn.Tenant t = server.tenants.get("");
        assertEquals("{\"recipient\":\"Authenticated\",\"recipientType\":1,\"permissions\":[0],\"modifiable\":true}",
                t.files.get("/public/Samples").acl.get("aces").getAsJsonArray().get(0).toString());
        assertFalse(t.files.get("/public/Samples").acl.get("entriesInheriting").getAsBoolean());
        assertTrue(t.files.get("/etc/pdi/databases/samples_budget.kdb").acl.toString().contains("Authenticated"));
        assertTrue(t.catalogAcls.get("Sales").toString().contains("Authenticated"));
        // The catalog ACL still holds the owner entry that ServerStandIn gave the new model, next
        // to the added entry.
        assertTrue(t.catalogAcls.get("Sales").toString().contains("\"recipient\":\"admin\""));

        // A second run without --overwrite skips what already exists: 6 items succeed and 5 are
        // skipped, with messages in Chinese because of --lang zh.
        Run again = run("password", "", "--url", url, "--lang", "zh");
        assertEquals(0, again.code);
        assertTrue(again.out, again.has("[跳过] samples_sales", "[跳过] /public/Samples",
                "[OK] 能打开：/public/Samples/Sales list.report", "完成：6 项成功，5 项跳过，0 项失败。"));

        edit("content/data/budget.csv", "2026-01,3,100\n", "");
        // The manifest's expected row count follows the edited CSV, from 3 rows to 2, so the
        // replaced dataset passes its check.
        edit("content/manifest.json", "\"table\": \"budget\", \"rows\": 3", "\"table\": \"budget\", \"rows\": 2");
        // With --overwrite only the full word yes goes ahead; y cancels.
        Run refused = run("password", "y\n", "--url", url, "--overwrite");
        assertTrue(refused.has("The 7 items above will be replaced. Type yes to continue: ", "Cancelled. Nothing was changed."));
        Run replaced = run("password", "yes\n", "--url", url, "--overwrite");
        assertTrue(replaced.out, replaced.has("[OK] samples_budget (1 tables, 2 rows)", "Done: 11 succeeded, 0 skipped, 0 failed."));

        // A report the package no longer lists is a file of the folder's own.
        edit("content/manifest.json", "\"/public/Samples/Store list.report\"", "\"/public/Samples/Gone.report\"");
        // Store list.report now exists on the server but is not listed in the manifest, and the
        // default N answer to the question cancels the run.
        Run foreign = run("password", "\n", "--url", url);
        assertTrue(foreign.out, foreign.has("/public/Samples already exists and holds 1 files",
                "  - /public/Samples/Store list.report\n", "[y/N]: ", "Cancelled. Nothing was changed."));
        // --yes answers the question. The test expects Gone.report to be reported as missing on
        // the server.
        Run forced = run("password", "", "--url", url, "--yes");
        assertTrue(forced.has("Note: /public/Samples already had 1 files of its own; continuing because of --yes.",
                "[FAIL] Report missing on the server: /public/Samples/Gone.report"));
    }

    @Test
    public void failedDatasetsStopTheirModels() throws Exception {
        // A row with two fields instead of three makes ServerStandIn refuse the stores batch with
        // status 2.
        edit("content/data/stores.csv", "3,East,Graz\n", "3,East,Graz\n4,West\n");
        // The manifest now expects 4 budget rows while the CSV holds 3, so the count check fails.
        edit("content/manifest.json", "\"table\": \"budget\", \"rows\": 3", "\"table\": \"budget\", \"rows\": 4");
        Run r = run("password", "", "--url", url, "--yes");
        assertEquals(1, r.code);
        assertTrue(r.out, r.has("[FAIL] samples_sales / stores: data load did not finish (status 2)",
                "[FAIL] samples_budget / budget: row count is 3, expected 4",
                "[FAIL] Sales: not imported because dataset samples_sales failed.",
                "[FAIL] Budget: not imported because dataset samples_budget failed."));
        // Models whose dataset failed are not imported, so no model query runs.
        assertFalse(r.has("Model query failed"));
        // The default tenant now holds both dataset names, so another tenant cannot take them.
        Run other = run("password", "", "--url", url, "--tenant", "t2", "--yes");
        assertTrue(other.out, other.has("as admin, tenant t2", "[FAIL] samples_sales: this dataset name is already used by another tenant"));
    }

    @Test
    public void brokenModelsAndAMissingConnection() throws Exception {
        // Restarts the server with no connections, so foodmart is missing.
        start();
        // The Sales query now names a measure that its catalog does not define.
        edit("content/manifest.json", "\"measure\": \"Amount\"", "\"measure\": \"Revenue\"");
        // Replaces the model archive with bytes that are not a zip. ServerStandIn finds no entry
        // in it and answers Not a zip file.
        Files.write(new File(pkg, "content/models/Budget.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        Run r = run("password", "", "--url", url, "--yes");
        assertEquals(1, r.code);
        assertTrue(r.out, r.has("[NOTE] There is no database connection \"foodmart\" on this server",
                "[FAIL] Budget: Not a zip file", "[FAIL] Model query failed: Sales - No measure Revenue in Sales",
                "[SKIP] /public/Samples/Store list.report (no foodmart connection, not checked)",
                "[OK] Opens: /public/Samples/Sales list.report"));
        // The Budget model was never registered, so no query is made for it.
        assertFalse(r.has("Model query failed: Budget"));
    }
}
