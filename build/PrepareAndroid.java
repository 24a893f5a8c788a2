/*
 * Everything runs once, top to bottom, in main. Each AAR in aars/all is opened in name order. Its
 * jars are unpacked into a class folder, its res/ tree is copied under aar-res, and its manifest
 * package is noted. The app's res/ and these copied trees, with the noted packages, then feed a
 * single aapt call that writes R sources and the resource apk. The Robolectric config written next
 * points at that apk. Any failed tool stops the program through run's exception, so later steps
 * never see partial output.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by the pom (a single-file program): Maven copies the AARs but puts none on a class
 * path, so this unpacks each one's classes.jar and libs/*.jar into the class folders (test-only AARs
 * into test-classes), runs Debian's aapt over the app's res/ and the AARs' res/ (R.java for the app
 * and each library package, and the resources apk that Robolectric reads), writes Robolectric's
 * test_config.properties, and makes the self-signed localhost certificate the backend stand-in uses.
 * Arguments: the project folder and the build folder.
 */
public class PrepareAndroid {
    /**
     * Given to aapt with -I, so references to android: resources and attributes in the app and
     * library XML resolve against this package.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Both paths are made absolute, so they work from any working folder once written into the
        // aapt command and the properties file.
        Path base = Paths.get(args[0]).toAbsolutePath(), build = Paths.get(args[1]).toAbsolutePath();
        // An AAR name missing from this set, including every AAR when the folder is absent, goes
        // to test-classes instead of classes.
        Set<String> mainAars = names(build.resolve("aars/main"));
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // The app's res/ comes before every library's in resDirs, and aapt gives the first
        // matching -S folder precedence, so app resources win over same-named library ones.
        if (Files.isDirectory(base.resolve("res"))) resDirs.add(base.resolve("res").toString());
        // names returns a sorted set, so AARs are handled alphabetically, and a class file found
        // in two AARs ends up as the later one's copy.
        for (String aar : names(build.resolve("aars/all"))) {
            Path classes = build.resolve(mainAars.contains(aar) ? "classes" : "test-classes");
            // For example, foo-1.0.aar becomes aar-res/foo-1.0; replace drops every ".aar" in the
            // name, not only the ending.
            Path out = build.resolve("aar-res").resolve(aar.replace(".aar", ""));
            try (ZipFile zip = new ZipFile(build.resolve("aars/all").resolve(aar).toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // && binds tighter than ||, so this matches classes.jar itself or any .jar
                    // under libs/.
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        // The entry name keeps its res/ prefix, so files land in out/res/...,
                        // which is the folder checked once the loop ends.
                        copy(zip.getInputStream(e), out.resolve(n));
                    } else if (n.equals("AndroidManifest.xml")) {
                        String xml = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        // The package is taken from the first package="..." in the manifest text,
                        // found by regex rather than by parsing the XML.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                        // Duplicates are skipped, so each package appears only once in
                        // --extra-packages.
                        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                    }
                }
            }
            // An AAR without resources adds no -S folder.
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
        }
        Path r = build.resolve("generated-sources/r"), apk = build.resolve("resources.ap_");
        // The -J folder has to exist before aapt writes R sources into it.
        Files.createDirectories(r);
        // -f overwrites an existing apk, -m makes package folders under -J, and --auto-add-overlay
        // lets resources found only in later -S folders be added rather than rejected.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        if (Files.isDirectory(base.resolve("assets"))) { cmd.add("-A"); cmd.add(base.resolve("assets").toString()); }
        // Colon-joined, for example "a.b:c.d"; aapt writes an R class for each listed package
        // besides the manifest's own.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-J", r.toString(), "-F", apk.toString()));
        run(cmd);
        // the app keeps its own Manifest class; aapt's, made for the permission it declares, would clash
        Files.deleteIfExists(r.resolve("com/selvitro/vpn/Manifest.java"));

        // Placed in test-classes so that it sits on the test class path as
        // com/android/tools/test_config.properties.
        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The file is rewritten on every run, pointing at the project manifest and the apk made
        // above.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n" + "android_custom_package=com.selvitro.vpn\n");

        Path ssl = build.resolve("ssl");
        // Only trust.p12 is checked, so the certificate is made once; deleting the ssl folder
        // makes a new one.
        if (!Files.exists(ssl.resolve("trust.p12"))) {
            Files.createDirectories(ssl);
            String keystore = ssl.resolve("server.p12").toString(), cert = ssl.resolve("localhost.cer").toString();
            run(List.of("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "localhost"));
            run(List.of("keytool", "-exportcert", "-alias", "localhost", "-keystore", keystore,
                    "-storepass", "localhost", "-file", cert));
            // -noprompt imports without asking; trust.p12 gets only the exported certificate, not
            // the private key.
            run(List.of("keytool", "-importcert", "-noprompt", "-alias", "localhost", "-file", cert,
                    "-storetype", "PKCS12", "-keystore", ssl.resolve("trust.p12").toString(), "-storepass", "localhost"));
        }
    }

    /**
     * Returns the bare *.aar file names, sorted, or an empty set when the folder is absent.
     */
    static Set<String> names(Path dir) throws IOException {
        Set<String> set = new TreeSet<>();
        if (Files.isDirectory(dir)) try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path p : s) set.add(p.getFileName().toString());
        }
        return set;
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // copy reads the current entry only, because a ZipInputStream ends each entry's data
            // at its boundary. META-INF entries are left out.
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(jar, dest.resolve(e.getName()));
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // The whole entry is read into memory, and any existing file is overwritten.
        Files.write(to, in.readAllBytes());
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends the tool's output to the build log; waitFor blocks until the tool exits.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
