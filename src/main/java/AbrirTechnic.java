/*
 * Prepares a dedicated profile folder and starts a pinned Technic launcher jar from it, pointing
 * the launcher at the platform and catalog APIs under ROOT. main either asks for confirmation in a
 * Swing dialog and then launches, or, with the preparar flag, only prepares the folder and prints
 * the jar path. prepare claims an empty folder with a marker file, forces portable settings, and
 * downloads the jar once. sha checks the jar against SHA on every run, so any mismatch ends in an
 * IOException instead of starting an unverified jar.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Locale;

import javax.swing.JOptionPane;

public final class AbrirTechnic {
    /**
     * ROOT must end with a slash, because "platform/" and "catalog/" are appended to it directly.
     */
    static final String ROOT = "https://downloads.example/aedf1/technic-dezembro/api/";
    // Settings technic.official and technic.sha point the download at another server and jar.
    static final String OFFICIAL = System.getProperty("technic.official",
            "https://launcher.technicpack.net/launcher4/1183/TechnicLauncher.jar");
    /**
     * Lowercase hex, matching what sha produces, because the comparisons use case-sensitive
     * equals.
     */
    static final String SHA = System.getProperty("technic.sha",
            "1ed347b61959ffa8adb0764fa84bc1405a82a34f43277edef4f5fe3ce10d0d73");
    static final String MARK = "infinitycraft-technic-aedf1-dezembro-2026";

    public static void main(String[] args) {
        // "--preparar <pasta>" only prepares the folder and prints the launcher path
        boolean prepare = args.length == 2 && args[0].equals("--preparar");
        try {
            Path selected = prepare ? Paths.get(args[1]) : Paths.get(
                    System.getProperty("user.home"), "InfinityCraft",
                    "Technic-AEDF1-Dezembro-2026");
            if (!prepare) {
                // Cancel or closing the dialog returns before anything is written to disk.
                int answer = JOptionPane.showConfirmDialog(null,
                        "Abrir o Technic oficial em um perfil separado?\nA pasta "
                                + "será " + selected + ".\nO download vem do site do "
                                + "Technic.",
                        "AEDF1 no Technic", JOptionPane.OK_CANCEL_OPTION);
                if (answer != JOptionPane.OK_OPTION) return;
            }
            Path launcher = prepare(selected);
            if (prepare) {
                System.out.println(launcher);
                return;
            }
            // Uses the runtime that is running this class; on Windows javaw.exe avoids opening a
            // console window.
            String executable = System.getProperty("os.name", "")
                    .toLowerCase(Locale.ROOT).contains("win") ? "javaw.exe" : "java";
            Path java = Paths.get(System.getProperty("java.home"), "bin", executable);
            // The process is started but never waited on, and its working directory is the profile
            // folder that holds the jar.
            new ProcessBuilder(java.toString(), "-jar", launcher.toString(),
                    "-platformApiUrl", ROOT + "platform/",
                    "-solderApiUrl", ROOT + "catalog/")
                    .directory(launcher.getParent().toFile()).start();
        } catch (Exception erro) {
            // In prepare mode errors go to stderr, so stdout carries only the launcher path.
            if (prepare)
                System.err.println(erro.getMessage());
            else
                JOptionPane.showMessageDialog(null, erro.getMessage(),
                        "AEDF1 no Technic", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    static Path prepare(Path raw) throws Exception {
        Path folder = raw.toAbsolutePath().normalize();
        // Checked before createDirectories and toRealPath so that a symlinked folder is rejected
        // instead of being resolved to another location.
        if (Files.isSymbolicLink(folder))
            throw new IOException("Escolha uma pasta própria da instalação.");
        Files.createDirectories(folder);
        Path real = folder.toRealPath();
        // Marker file that claims the folder for this profile
        Path identity = real.resolve(".perfil-infinitycraft");
        // NOFOLLOW_LINKS makes a symlink with the marker's name count as present, so the
        // isSymbolicLink check below rejects it.
        if (!Files.exists(identity, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(real)) {
                // A folder is claimed only when it is empty, and any entry blocks it. CREATE_NEW
                // then fails if a marker appeared in the meantime.
                if (stream.iterator().hasNext())
                    throw new IOException("Escolha uma pasta vazia para o novo "
                            + "Technic.");
            }
            Files.write(identity, MARK.getBytes("US-ASCII"),
                    StandardOpenOption.CREATE_NEW);
        } else if (Files.isSymbolicLink(identity) || !MARK.equals(new String(
                Files.readAllBytes(identity), "US-ASCII"))) {
            throw new IOException("A pasta já pertence a outra instalação.");
        }
        Path settings = real.resolve("technic");
        if (Files.isSymbolicLink(settings))
            throw new IOException("Pasta portátil inválida.");
        Files.createDirectories(settings);
        // Keeps the Technic launcher in portable mode inside this folder
        Path file = settings.resolve("settings.json");
        if (Files.isSymbolicLink(file))
            throw new IOException("Preferências portáteis inválidas.");
        if (!Files.exists(file))
            Files.write(file, "{\"directory\":\"portable\"}\n".getBytes("UTF-8"),
                    StandardOpenOption.CREATE_NEW);
        else if (!new String(Files.readAllBytes(file), "UTF-8").matches(
                "(?s).*\"directory\"\\s*:\\s*\"portable\".*"))
            throw new IOException("O perfil foi direcionado para outra pasta. "
                    + "Abra-o pela configuração escolhida.");
        Path launcher = real.resolve("TechnicLauncher-1183.jar");
        if (Files.isSymbolicLink(launcher))
            throw new IOException("Arquivo de launcher inválido.");
        if (!Files.exists(launcher)) {
            // Download to a temporary file and move it in only after the hash matches
            Path temp = Files.createTempFile(real, ".technic-", ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(OFFICIAL).openConnection();
                // Values are in milliseconds: 20 s to connect and 45 s per read, not a limit on
                // the whole download.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(45000);
                connection.setRequestProperty("User-Agent",
                        "InfinityCraft-AEDF1/1.0");
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    connection.disconnect();
                }
                if (!sha(temp).equals(SHA))
                    throw new IOException("O download do site do Technic divergiu. "
                            + "Interrompido.");
                // Without REPLACE_EXISTING the move fails if a launcher file appeared during the
                // download.
                Files.move(temp, launcher);
            } finally {
                Files.deleteIfExists(temp);
            }
        }
        // The jar is hashed again on every run, even right after a download, so a jar changed
        // later is refused.
        if (!sha(launcher).equals(SHA))
            throw new IOException("O launcher na pasta mudou. Use a instalação "
                    + "existente ou escolha outra pasta vazia.");
        return launcher;
    }

    static String sha(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) {
            // Reads in 64 KiB chunks so the whole jar is never held in memory.
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1)
                digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest())
            hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        return hex.toString();
    }
}
