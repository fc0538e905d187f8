/*
 * Exercises SmbTransport.write end to end against live local shares, checking both the JSON answer
 * it returns and the files that appear under target/samba/praxis. The config helper builds the
 * JSON settings string, and each test varies its port, password, share or folder to steer the call
 * into one outcome. The write and assertFailure helpers wrap that call for cases that need only
 * fixed content. All tests share one directory on disk, so each removes its leftovers before it
 * writes.
 */
package de.dratevio.anna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;

// Runs against the local shares of samba/start.sh, started before the tests.
public class SmbTransportTest {
    /**
     * Local directory the tests read to see what a write to the share named praxis produced.
     */
    private static final File PRAXIS = new File("target/samba/praxis");

    private static String config(int port, String password, String share, String folder) {
        return new JSONObject()
            .put("server", "localhost")
            .put("port", port)
            .put("username", "anna")
            .put("password", password)
            .put("share", share)
            .put("folder", folder)
            .toString();
    }

    private static JSONObject write(String config, String fileName, boolean testOnly) {
        return new JSONObject(SmbTransport.write(config, fileName, "Befund".getBytes(), testOnly));
    }

    @Test
    public void sendsFileIntoNewFolder() throws Exception {
        // Backslash separates folders in the path sent over SMB; the local view of the same folder
        // uses a forward slash.
        String folder = "Eingang\\2026";
        File target = new File(PRAXIS, "Eingang/2026");
        if (target.exists()) {
            // Reverse order visits the deepest paths first, so each directory is empty before it
            // is deleted and the transport must create the folder again.
            try (Stream<Path> old = Files.walk(target.toPath())) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // 300 bytes of 'x', so the answer's bytes field must report 300.
        byte[] content = new byte[300];
        Arrays.fill(content, (byte) 'x');
        JSONObject answer = new JSONObject(SmbTransport.write(
            config(4455, "anna-test", "praxis", folder), "befund.pdf", content, false));

        assertTrue(answer.toString(), answer.getBoolean("ok"));
        assertTrue(answer.getBoolean("encrypted"));
        assertTrue(answer.getString("dialect").startsWith("SMB_3"));
        assertEquals(folder + "\\befund.pdf", answer.getString("file"));
        assertEquals(content.length, answer.getInt("bytes"));
        assertArrayEquals(content, Files.readAllBytes(new File(target, "befund.pdf").toPath()));
        // The new folder must hold only the sent file and nothing left over from the write.
        assertEquals(Arrays.asList("befund.pdf"), Arrays.asList(target.list()));
    }

    @Test
    public void testOnlyLeavesNoFile() {
        JSONObject answer = write(config(4455, "anna-test", "praxis", ""), "verbindungstest.txt", true);

        assertTrue(answer.toString(), answer.getBoolean("ok"));
        assertTrue(answer.getString("message").startsWith("Verbindung und Schreibzugriff erfolgreich getestet."));
        // Test mode must report write access yet leave no file behind.
        assertFalse(new File(PRAXIS, "verbindungstest.txt").exists());
    }

    @Test
    public void failuresAnswerWithMessageForTheUser() {
        // Clears any earlier copy so the later existence check sees only what these failing writes
        // created.
        new File(PRAXIS, "unverschluesselt.txt").delete();
        assertFailure(config(4455, "falsch", "praxis", ""), true, "Anmeldung fehlgeschlagen.");
        assertFailure(config(4455, "anna-test", "fehlt", ""), false, "Freigabe oder Unterordner wurde nicht gefunden.");
        assertFailure(config(4455, "anna-test", "lesen", ""), false, "Zugriff verweigert.");
        // This port is expected to be rejected for not offering an authenticated, encrypted SMB 3
        // connection, and no file may be written there.
        assertFailure(config(4456, "anna-test", "praxis", ""), false,
            "Die Freigabe muss eine angemeldete, verschlüsselte SMB-3-Verbindung erlauben.");
        assertFalse(new File(PRAXIS, "unverschluesselt.txt").exists());
        assertFailure(config(4459, "anna-test", "praxis", ""), false, "Windows-Freigabe nicht erreichbar.");
    }

    /**
     * Only the wrong-password case is expected to set needsCredentials to true.
     */
    private static void assertFailure(String config, boolean needsCredentials, String message) {
        JSONObject answer = write(config, "unverschluesselt.txt", false);
        assertFalse(answer.toString(), answer.getBoolean("ok"));
        assertEquals(needsCredentials, answer.getBoolean("needsCredentials"));
        assertTrue(answer.getString("message"), answer.getString("message").startsWith(message));
    }
}
