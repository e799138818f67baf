package telvafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.SmsGateway;

class TraitementTest {

    /**
     * A time as hh:mm:ss, used for the start and end times in the log line.
     */
    private static final String HEURE = "\\d\\d:\\d\\d:\\d\\d";

    @TempDir
    Path dir;
    SmsGateway gateway;

    @AfterEach
    void stopGateway() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    private Traitement traitement(int credit, boolean inactive, String password) throws IOException {
        // Port 0 lets the system pick a free port, so tests never collide. The gateway is stopped
        // after each test.
        gateway = new SmsGateway(0, "demo", "secret", credit, inactive);
        Traitement traitement = new Traitement();
        for (String folder : new String[] {"input", "archive", "echec", "log", "traitement"}) {
            traitement.config.setProperty("repertoire_" + folder, Files.createDirectory(dir.resolve(folder)).toString());
        }
        traitement.config.setProperty("password", password);
        traitement.config.setProperty("url_publique_authentique", "http://localhost:" + gateway.port() + "/token");
        traitement.config.setProperty("url_publique_send_sms", "http://localhost:" + gateway.port() + "/sms");
        return traitement;
    }

    /**
     * The input folder exists only after traitement(), so call this afterwards.
     */
    private void input(String... lines) throws IOException {
        Files.write(dir.resolve("input/sms.txt"), List.of(lines), StandardCharsets.UTF_8);
    }

    /** The lines of the one file in folder whose name matches the pattern. */
    private List<String> read(String folder, String pattern) throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve(folder))) {
            // Throws NoSuchElementException when nothing matches.
            Path file = files.filter(f -> f.getFileName().toString().matches(pattern)).findFirst().orElseThrow();
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        }
    }

    /** Fails if this process still holds a file open in the test's folder. */
    private void assertNoFileLeftOpen() throws IOException {
        // Real path because /proc links point at resolved paths. Works only where /proc/self/fd
        // exists, as on Linux.
        String root = dir.toRealPath().toString();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(root);
                } catch (IOException closed) {
                    return false;
                }
            }));
        }
    }

    @Test
    void sendsEveryLineThenLogsAndArchivesTheFile() throws IOException {
        Traitement traitement = traitement(10, false, "secret");
        // Spaces in the number are removed, the blank line is skipped, and a ';' inside the
        // message is kept.
        input("600 000 001;Bonjour", "", "600000002;Votre commande est prête; merci");
        traitement.run();

        assertEquals(List.of("600000001;Bonjour", "600000002;Votre commande est prête; merci"), gateway.sent);
        String log = read("log", "log_traitement.txt").get(0);
        assertTrue(log.matches("sms\\.txt;\\d{14};conforme;2;2;" + HEURE + ";" + HEURE), log);
        assertEquals(List.of("600000001;TRANSMI;;", "600000002;TRANSMI;;"), read("traitement", "\\d{14}\\.sms\\.txt"));
        assertTrue(Files.exists(dir.resolve("archive/sms.txt")));
        assertFalse(Files.exists(dir.resolve("input/sms.txt")));
        assertNoFileLeftOpen();
    }

    @Test
    void rejectsAndArchivesFileOverTheLineLimit() throws IOException {
        Traitement traitement = traitement(10, false, "secret");
        // Two lines against a limit of 1 forces rejection. This log uses '|' where the success log
        // uses ';'.
        traitement.config.setProperty("nbre_max_lignes", "1");
        input("600000001;Un", "600000002;Deux");
        traitement.run();

        assertEquals(List.of(), gateway.sent);
        String log = read("log", "log_traitement.txt").get(0);
        assertTrue(log.matches("sms\\.txt\\|\\d{14}\\|rejet\\|"), log);
        assertTrue(Files.exists(dir.resolve("archive/sms.txt")));
    }

    @Test
    void logsFailedAuthenticationAndLeavesTheFile() throws IOException {
        Traitement traitement = traitement(10, false, "wrong");
        input("600000001;Un");
        traitement.run();

        assertEquals(List.of(), gateway.sent);
        String log = read("log", "log_traitement.txt").get(0);
        assertTrue(log.matches("\\d{14}\\|echec_authentification\\|"), log);
        // After a failed login the file stays in input for a later run.
        assertTrue(Files.exists(dir.resolve("input/sms.txt")));
    }

    @Test
    void testAuthenticateSendsOnlyWithTheRightPassword() throws IOException {
        Traitement traitement = traitement(10, false, "secret");
        assertEquals(1, traitement.testAuthenticate());
        traitement.config.setProperty("password", "wrong");
        assertEquals(0, traitement.testAuthenticate());
    }

    @Nested
    class FailedLines {

        @Test
        void creditSpentStopsSendingAndKeepsTheFailedLine() throws IOException {
            // A credit of 1 makes the second send fail. Only that line goes to echec. The third is
            // logged as not sent but isn't written there.
            Traitement traitement = traitement(1, false, "secret");
            input("600000001;Un", "600000002;Deux", "600000003;Trois");
            traitement.run();

            assertEquals(List.of("600000001;Un"), gateway.sent);
            assertEquals(List.of("600000002;Deux"), read("echec", "credit_ko_\\d{14}\\.sms\\.txt"));
            assertEquals(List.of("600000001;TRANSMI;;", "600000002;NON TRANSMI;;CREDIT INSUFFISANT",
                    "600000003;NON TRANSMI;;CREDIT INSUFFISANT"), read("traitement", "\\d{14}\\.sms\\.txt"));
            assertNoFileLeftOpen();
        }

        @Test
        void inactiveBundleStopsSendingAndKeepsTheFailedLine() throws IOException {
            // Inactive makes the gateway answer 403, which files under bundle_ko.
            Traitement traitement = traitement(10, true, "secret");
            input("600000001;Un", "600000002;Deux");
            traitement.run();

            assertEquals(List.of(), gateway.sent);
            assertEquals(List.of("600000001;Un"), read("echec", "bundle_ko_\\d{14}\\.sms\\.txt"));
        }

        @Test
        void networkErrorKeepsEveryLine() throws IOException {
            Traitement traitement = traitement(10, false, "secret");
            // The socket is closed before use, so nothing listens on that port and every send
            // fails to connect.
            try (ServerSocket closed = new ServerSocket(0)) {
                traitement.config.setProperty("url_publique_send_sms", "http://localhost:" + closed.getLocalPort() + "/sms");
            }
            input("600000001;Un", "600000002;Deux");
            traitement.run();

            // Unlike credit or bundle failures, a network error keeps every line, not just the
            // first.
            assertEquals(List.of("600000001;Un", "600000002;Deux"), read("echec", "reseau_ko_\\d{14}\\.sms\\.txt"));
        }
    }

    @Test
    void mailBodyReportsCountsAndReasons() throws IOException {
        Traitement traitement = new Traitement();
        String body = traitement.constructMailBody(2, "sms.txt", 3, "20261210120000", "12:00:00", "12:00:05", 1, 0, 0, 1000);
        assertTrue(body.contains("Nombre de sms envoyés\t: 3") && body.contains("Nombre de succès\t\t: 2"), body);
        // With 1 in the seventh argument the mail names the reseau_ko file. With 0 in the eighth,
        // no credit_ko file is named.
        assertTrue(body.contains("<reseau_ko_20261210120000.sms.txt>") && !body.contains("credit_ko_"), body);

        // A negative first argument selects an error text. -1 is for a wrong extension, and -2 is
        // for going over the limit given last.
        assertTrue(traitement.constructMailBody(-1, "sms.doc", 0, "d", "", "", 0, 0, 0, 1000).contains("<.txt> et <.csv>"));
        assertTrue(traitement.constructMailBody(-2, "sms.txt", 0, "d", "", "", 0, 0, 0, 1000).contains("autorisé qui est de : 1000 lignes"));
    }
}
