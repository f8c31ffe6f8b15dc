/*
 * Stand-in for the launcher program that AbrirTechnic starts, which can't be had here. It writes the
 * arguments it was given, one per line, to stand-in-launcher.txt in its working directory, and exits.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class TechnicLauncher {
    public static void main(String[] args) throws Exception {
        Files.write(Paths.get("stand-in-launcher.txt"), Arrays.asList(args));
    }
}
