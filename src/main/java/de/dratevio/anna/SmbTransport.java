/*
 * Copies a byte array into a Windows share over SMB and reports the outcome as a JSON string. The
 * connection must use an authenticated, encrypted SMB 3.x session. The server, port, credentials,
 * share and optional folder come from a JSON config. The content goes to a uniquely named
 * temporary file, is checked for size and is then renamed onto the target name. Any exception is
 * turned into a failure JSON whose German message is chosen from the exception's cause chain.
 */
package de.dratevio.anna;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SmbTransport {
    private SmbTransport() {
    }

    /**
     * Exceptions are caught and reported as JSON rather than thrown. temporary holds the temporary
     * file's name until the rename succeeds, so the finally block knows whether there is anything
     * to remove.
     */
    public static String write(String jsonConfig, String fileName, byte[] content, boolean testOnly) {
        String temporary = null;
        try {
            JSONObject config = new JSONObject(jsonConfig);
            // Only SMB 3 dialects are offered, and encryption and signing are required, so the
            // server cannot negotiate down to SMB2. The request timeout is 7 seconds and the
            // socket timeout is 5000 ms.
            SmbConfig smbConfig = SmbConfig.builder()
                .withDialects(SMB2Dialect.SMB_3_1_1, SMB2Dialect.SMB_3_0_2, SMB2Dialect.SMB_3_0)
                .withEncryptData(true)
                .withSigningRequired(true)
                .withDfsEnabled(false)
                .withTimeout(7, TimeUnit.SECONDS)
                .withSoTimeout(5000)
                .build();

            try (SMBClient client = new SMBClient(smbConfig);
                 Connection connection = client.connect(config.getString("server"), config.getInt("port"))) {
                // The password is copied into a char array so it can be zeroed whether or not
                // authentication throws.
                char[] password = config.getString("password").toCharArray();
                Session authenticated;
                try {
                    authenticated = connection.authenticate(new AuthenticationContext(
                        config.getString("username"), password, config.optString("domain", "")));
                } finally {
                    // Clear the password from memory once authentication is done.
                    Arrays.fill(password, '\0');
                }
                try (Session session = authenticated) {
                    // After authentication, guest, anonymous and unencrypted sessions and any
                    // non-SMB3 dialect are refused. The SecurityException is mapped below to the
                    // encryption message.
                    if (session.isGuest()
                        || session.getSessionContext().isAnonymous()
                        || !session.shouldEncryptData()
                        || !connection.getNegotiatedProtocol().getDialect().isSmb3x()) {
                        throw new SecurityException("SMB3 encryption required");
                    }
                    try (DiskShare share = (DiskShare) session.connectShare(config.getString("share"))) {
                        try {
                            String folder = config.optString("folder", "");
                            if (!folder.isEmpty()) {
                                String current = "";
                                // Nested folders are created one level at a time. For
                                // "Scans\\Neu", "Scans" is checked and created first, then
                                // "Scans\\Neu".
                                for (String segment : folder.split("\\\\")) {
                                    current += (current.isEmpty() ? "" : "\\") + segment;
                                    if (!share.folderExists(current)) {
                                        share.mkdir(current);
                                    }
                                }
                                // The trailing backslash puts both the target and the temporary
                                // file inside the folder. An empty folder means the share root.
                                folder += "\\";
                            }
                            String path = folder + fileName;
                            // A random UUID name combined with FILE_CREATE, which fails if the
                            // name exists, means the temporary file never clobbers an existing
                            // file.
                            temporary = folder + ".anna-" + UUID.randomUUID().toString() + ".tmp";
                            try (File remote = share.openFile(
                                temporary,
                                EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.DELETE),
                                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                                SMB2ShareAccess.ALL,
                                SMB2CreateDisposition.FILE_CREATE,
                                EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE,
                                    SMB2CreateOptions.FILE_WRITE_THROUGH))) {
                                // Both the returned byte count and the end-of-file size reported
                                // by the server after the flush must equal content.length. On a
                                // mismatch the exception leaves temporary set, so the partial file
                                // is deleted.
                                long written = remote.write(content, 0);
                                remote.flush();
                                if (written != content.length || remote.getFileInformation(
                                        FileStandardInformation.class).getEndOfFile() != content.length) {
                                    throw new IOException("Incomplete write");
                                }
                                // The rename replaces any existing file with the target name.
                                // temporary is cleared only after the rename succeeds, so the
                                // finally block never deletes the renamed file.
                                remote.rename(path, true);
                                temporary = null;
                            }
                            // In test mode the file that was just written is removed again, so the
                            // call only proves that connecting and writing work.
                            if (testOnly) share.rm(path);
                            return new JSONObject()
                                .put("ok", true)
                                .put("encrypted", true)
                                .put("dialect", connection.getNegotiatedProtocol().getDialect().toString())
                                .put("file", path)
                                .put("bytes", content.length)
                                .put("message", testOnly
                                ? "Verbindung und Schreibzugriff erfolgreich getestet. SMB-Übertragung ist verschlüsselt."
                                : "Datei erfolgreich ins Praxisnetz übertragen.")
                                .toString();
                        } finally {
                            // The temporary name is still set only when something failed before or
                            // during the rename.
                            if (temporary != null) {
                                try {
                                    share.rm(temporary);
                                } catch (Exception ignored) {
                                    // Removing the temporary file after a failed transfer is best effort.
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            String message = "Windows-Freigabe nicht erreichbar. Server, WLAN und Firewall prüfen.";
            boolean needsCredentials = false;
            Throwable current = exception;
            // Up to 8 levels of causes are inspected. Each matching level overwrites message, so
            // the deepest recognised cause decides the text. needsCredentials stays true once any
            // level sets it.
            for (int depth = 0; depth < 8 && current != null; depth++, current = current.getCause()) {
                if (current instanceof SecurityException) {
                    message = "Die Freigabe muss eine angemeldete, verschlüsselte SMB-3-Verbindung erlauben.";
                }
                if (current instanceof SMBApiException) {
                    long status = ((SMBApiException) current).getStatusCode();
                    // Status codes are compared as unsigned 32-bit values held in a long.
                    // STATUS_LOGON_FAILURE and the three listed raw codes are all treated as
                    // credential problems.
                    if (status == NtStatus.STATUS_LOGON_FAILURE.getValue() || status == 0xC000006AL
                            || status == 0xC0000064L || status == 0xC0000234L) {
                        message = "Anmeldung fehlgeschlagen. Benutzername, Domäne und Passwort prüfen; "
                            + "gegebenenfalls ist das Windows-Konto gesperrt.";
                        needsCredentials = true;
                    } else if (status == NtStatus.STATUS_BAD_NETWORK_NAME.getValue()
                            || status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.getValue()
                            || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getValue()) {
                        message = "Freigabe oder Unterordner wurde nicht gefunden. Den Freigabenamen und Pfad prüfen.";
                    } else if (status == NtStatus.STATUS_ACCESS_DENIED.getValue()) {
                        message = "Zugriff verweigert. Der Benutzer benötigt Ändern-Rechte auf Freigabe und Ordner; "
                            + "SMB-3-Verschlüsselung muss erlaubt sein.";
                    } else if (status == NtStatus.STATUS_DISK_FULL.getValue()
                            || status == NtStatus.STATUS_INSUFFICIENT_RESOURCES.getValue()) {
                        message = "Auf dem Windows-Rechner ist nicht genügend Speicher verfügbar.";
                    }
                }
            }
            // Building the failure JSON is guarded as well. If it fails, a fixed literal is
            // returned, so the caller always gets a JSON string with ok false.
            try {
                return new JSONObject()
                    .put("ok", false)
                    .put("needsCredentials", needsCredentials)
                    .put("message", message)
                    .toString();
            } catch (Exception ignored) {
                return "{\"ok\":false,\"message\":\"Netzwerkübertragung fehlgeschlagen.\"}";
            }
        }
    }
}
