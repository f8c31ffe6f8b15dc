/*
 * Tests AbrirTechnic end to end against a local download server. A @BeforeAll step compiles the
 * launcher class, packs it into a jar and serves it over HTTP on a free port. It then sets the
 * program's download URL and expected SHA-256 properties to match that jar. Tests call prepare
 * directly, run main with "--preparar" while capturing stdout, start a child JVM, or click the
 * Swing dialog main shows. The handler and the tests share the static served bytes and download
 * counter, and refusals swaps served only inside a try whose finally puts the jar back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbrirTechnicTest {
    /** The stand-in launcher jar built from stubs/TechnicLauncher.java. */
    static byte[] jar;
    /** What the download server answers with; the jar unless a test swaps it. */
    static volatile byte[] served;
    /**
     * Counts every request to the jar path across all tests, so a test compares the count before
     * and after rather than an absolute value.
     */
    static final AtomicInteger downloads = new AtomicInteger();
    /**
     * JUnit makes a new temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path temp;

    @BeforeAll
    static void serveStandIn() throws Exception {
        // The build goes under target because the non-static @TempDir field can't be reached from
        // this static method.
        Path build = Files.createDirectories(Paths.get("target", "test-stand-in"));
        Path file = build.resolve("TechnicLauncher.jar");
        // javac and jar run in-process and return 0 on success; the relative stubs path means the
        // tests must run from the project root.
        assertEquals(0, ToolProvider.findFirst("javac").get().run(System.out, System.err,
                "-d", build.toString(), "stubs/TechnicLauncher.java"));
        // The "e" in "cfe" writes TechnicLauncher as the jar manifest's entry point.
        assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err,
                "cfe", file.toString(), "TechnicLauncher", "-C", build.toString(),
                "TechnicLauncher.class"));
        jar = served = Files.readAllBytes(file);
        // Port 0 lets the system choose a free port, and backlog 0 asks for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/TechnicLauncher.jar", exchange -> {
            downloads.incrementAndGet();
            // Reading served once keeps the declared length and the written bytes from the same
            // array even if a test swaps it mid-request.
            byte[] body = served;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // AbrirTechnic reads both settings when it loads, so nothing touches it before this.
        System.setProperty("technic.official", "http://127.0.0.1:"
                + server.getAddress().getPort() + "/TechnicLauncher.jar");
        // HexFormat.of() gives lowercase hex of the jar's digest, so a served body with other
        // bytes can't match it.
        System.setProperty("technic.sha", HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(jar)));
    }

    @Test
    void preparePrintsJarPathAndDownloadsOnce() throws Exception {
        Path folder = temp.resolve("perfil");
        // The expected path is built from temp's real path because main's printed line is compared
        // as text.
        Path launcher = temp.toRealPath().resolve("perfil/TechnicLauncher-1183.jar");
        int before = downloads.get();
        assertEquals(launcher + System.lineSeparator(), prepareThroughMain(folder));
        assertEquals(AbrirTechnic.MARK, Files.readString(folder.resolve(".perfil-infinitycraft")));
        assertEquals("{\"directory\":\"portable\"}\n",
                Files.readString(folder.resolve("technic/settings.json")));
        assertArrayEquals(jar, Files.readAllBytes(launcher));
        // A second run on the same folder prints the same path, and the counter rising by one over
        // both runs shows it reused the downloaded jar.
        assertEquals(launcher + System.lineSeparator(), prepareThroughMain(folder));
        assertEquals(before + 1, downloads.get());
    }

    @Test
    void okStartsLauncherInProfileFolder() throws Exception {
        // The launcher writes its record by relative path, so finding it under this profile folder
        // shows it ran with that folder as working directory.
        Path record = answerDialog("OptionPane.okButtonText")
                .resolve("InfinityCraft/Technic-AEDF1-Dezembro-2026/stand-in-launcher.txt");
        // The stand-in writes its lines in one go, so a non-empty file is complete.
        waitFor(() -> record.toFile().length() > 0);
        assertEquals(List.of("-platformApiUrl", AbrirTechnic.ROOT + "platform/",
                "-solderApiUrl", AbrirTechnic.ROOT + "catalog/"), Files.readAllLines(record));
    }

    @Test
    void cancelWritesNothing() throws Exception {
        // After cancel, nothing named InfinityCraft may exist under the home the dialog ran with.
        assertFalse(Files.exists(answerDialog("OptionPane.cancelButtonText")
                .resolve("InfinityCraft")));
    }

    @Test
    void refusals() throws Exception {
        Path full = Files.createDirectories(temp.resolve("cheia"));
        Files.writeString(full.resolve("outro.txt"), "x");
        assertRefused(full, "vazia");
        Path claimed = Files.createDirectories(temp.resolve("outra"));
        Files.writeString(claimed.resolve(".perfil-infinitycraft"), "outro-perfil");
        assertRefused(claimed, "outra instalação");
        Path settings = Files.createDirectories(temp.resolve("movida/technic"));
        Files.writeString(settings.resolveSibling(".perfil-infinitycraft"), AbrirTechnic.MARK);
        Files.writeString(settings.resolve("settings.json"), "{\"directory\":\"/outra\"}");
        assertRefused(settings.getParent(), "direcionado");
        // A symbolic link is refused even though its target is an empty directory.
        assertRefused(Files.createSymbolicLink(temp.resolve("atalho"),
                Files.createDirectories(temp.resolve("alvo"))), "própria");
        Path download = temp.resolve("baixada");
        // Any body other than the jar fails the SHA-256 check set up in serveStandIn.
        served = "outro launcher".getBytes();
        try {
            assertRefused(download, "divergiu");
        } finally {
            served = jar;
        }
        // After the mismatch only the marker file and the technic folder remain, so no jar file is
        // left in the folder.
        try (Stream<Path> left = Files.list(download)) {
            assertEquals(List.of(".perfil-infinitycraft", "technic"),
                    left.map(path -> path.getFileName().toString()).sorted().toList());
        }
        // A successful prepare followed by appending one byte makes the existing jar differ from
        // the expected digest on the next prepare.
        Path changed = AbrirTechnic.prepare(temp.resolve("alterada"));
        Files.write(changed, new byte[] {0}, StandardOpenOption.APPEND);
        assertRefused(changed.getParent(), "mudou");
    }

    @Test
    void prepareFailureGoesToStderrWithExitOne() throws Exception {
        Files.writeString(temp.resolve("outro.txt"), "x");
        // A separate JVM lets the test read main's exit status without ending the test JVM.
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "AbrirTechnic", "--preparar", temp.toString()).start();
        assertEquals(1, process.waitFor());
        assertEquals("", new String(process.getInputStream().readAllBytes()));
        assertEquals("Escolha uma pasta vazia para o novo Technic." + System.lineSeparator(),
                new String(process.getErrorStream().readAllBytes()));
    }

    /**
     * System.out is swapped for an autoflushing buffer and restored in finally even when main
     * throws.
     */
    static String prepareThroughMain(Path folder) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AbrirTechnic.main(new String[] {"--preparar", folder.toString()});
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Runs main with user.home in a new folder, clicks the dialog's button and returns the home. */
    Path answerDialog(String buttonKey) throws Exception {
        Path home = Files.createDirectories(temp.resolve("home"));
        String previous = System.getProperty("user.home");
        // The property is process-wide and is put back only after the click and the join.
        System.setProperty("user.home", home.toString());
        Thread program = new Thread(() -> AbrirTechnic.main(new String[0]));
        program.start();
        try {
            // Reading the label from UIManager matches the text the option pane shows under the
            // current locale and look and feel.
            String text = UIManager.getString(buttonKey);
            // A one-element array lets the lambda store the found button, since it may only
            // capture effectively final locals.
            JButton[] button = new JButton[1];
            waitFor(() -> (button[0] = find(text, Window.getWindows())) != null);
            // The click runs on the event dispatch thread, and invokeAndWait returns once it has
            // finished.
            SwingUtilities.invokeAndWait(button[0]::doClick);
            // The join is capped at 30 s; if main hangs, the test goes on and its later assertions
            // fail.
            program.join(30000);
        } finally {
            System.setProperty("user.home", previous);
        }
        return home;
    }

    /**
     * Searches depth first through each component's children and returns the first showing JButton
     * with that text, or null; isShowing skips buttons in hidden windows.
     */
    static JButton find(String text, Component... components) {
        for (Component component : components) {
            if (component instanceof JButton button && button.isShowing()
                    && text.equals(button.getText())) return button;
            JButton inner = component instanceof Container container
                    ? find(text, container.getComponents()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Polls every 50 ms for up to 30 s and returns quietly on timeout, leaving the caller's
     * assertion to fail.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline)
            Thread.sleep(50);
    }

    /**
     * The call must throw IOException or a subclass, and its message must contain reason; the
     * message is also the failure text.
     */
    static void assertRefused(Path folder, String reason) {
        String message = assertThrows(IOException.class,
                () -> AbrirTechnic.prepare(folder)).getMessage();
        assertTrue(message.contains(reason), message);
    }
}
