package de.dratevio.anna;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// Sends a file the way the app's front end does: Example <config.json> <file> [--test]
public final class Example {
    private Example() {
    }

    /**
     * Arguments are the config file, the file to send and an optional --test, which only tests the
     * connection and write access.
     */
    public static void main(String[] args) throws Exception {
        // Only the file name is sent, without its directories.
        Path file = Paths.get(args[1]);
        String config = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        boolean testOnly = args.length > 2 && args[2].equals("--test");
        System.out.println(SmbTransport.write(config, file.getFileName().toString(), Files.readAllBytes(file), testOnly));
    }
}
