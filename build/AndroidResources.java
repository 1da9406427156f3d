/*
 * Turns the AARs under target/aar into inputs that javac and Robolectric can use, in one pass
 * driven by main. Each AAR is unzipped once into a cache folder, and its jars are unzipped over
 * the class output folder. Outside the test scope, its res folder is patched in place by
 * rewriteForAapt and queued for linking together with its manifest package. One sorted set of id
 * names is filled both by that patching and by a scan of the app's layouts; it must be complete
 * before ids.xml is written, and ids.xml must exist before aapt runs. After aapt succeeds the
 * app's own generated R.java is removed, and the Robolectric properties are written last.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven before compiling (there is no Android Gradle plugin here):
 * unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>, puts their classes
 * on the class paths (target/classes, or target/test-classes for test-scoped ones), links the
 * app's res with theirs using Debian's aapt 1, keeps the libraries' generated R classes (the app's
 * own R.java is committed, its ids pinned by res/values/public.xml) and writes the
 * test_config.properties that Robolectric reads.
 *
 * Arguments: project dir, target dir, aapt command, framework-res.apk.
 */
public class AndroidResources {
    private static final String APP_PACKAGE = "com.cyletec.coreorientation";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        // Unpacked AARs persist between builds: an existing folder is reused without checking it
        // against its AAR, so only deleting target forces a fresh unpack.
        Path unpacked = target.resolve("aar-unpacked");
        List<Path> libraryRes = new ArrayList<>();
        List<String> libraryPackages = new ArrayList<>();
        // Being sorted and free of duplicates, an id referenced by several files is declared once,
        // and ids.xml comes out in the same order on each build.
        TreeSet<String> referencedIds = new TreeSet<>();

        try (Stream<Path> scopes = Files.list(target.resolve("aar"))) {
            // Sorting fixes the order in which scopes and AARs are handled, and so the order of
            // the library -S folders given to aapt; every scope folder not named exactly "test"
            // feeds target/classes.
            for (Path scope : scopes.sorted().collect(Collectors.toList())) {
                boolean test = scope.getFileName().toString().equals("test");
                Path classes = target.resolve(test ? "test-classes" : "classes");
                try (Stream<Path> aars = Files.list(scope)) {
                    for (Path aar : aars.sorted().collect(Collectors.toList())) {
                        // E.g. foo.aar unpacks to aar-unpacked/foo.
                        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                        Path dir = unpacked.resolve(name);
                        if (!Files.isDirectory(dir)) {
                            unzip(Files.newInputStream(aar), dir);
                        }
                        Path jar = dir.resolve("classes.jar");
                        if (Files.exists(jar)) {
                            // Jar entries are copied over whatever the class folder already holds,
                            // so a class present in two jars ends up as the copy from the jar
                            // unpacked last.
                            unzip(Files.newInputStream(jar), classes);
                        }
                        Path libs = dir.resolve("libs");
                        if (Files.isDirectory(libs)) {
                            try (Stream<Path> jars = Files.list(libs)) {
                                for (Path lib : jars.collect(Collectors.toList())) {
                                    unzip(Files.newInputStream(lib), classes);
                                }
                            }
                        }
                        Path res = dir.resolve("res");
                        // Test-scoped AARs only add classes; a res folder with no regular file
                        // anywhere below it, even if it has subfolders, is left out of linking.
                        if (!test && Files.isDirectory(res) && hasFiles(res)) {
                            // This edits the cached copy, so on a later build the same files are
                            // scanned again; both replacements leave already rewritten text
                            // unchanged, so no second write happens.
                            rewriteForAapt(res, referencedIds);
                            libraryRes.add(res);
                            libraryPackages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
                        }
                    }
                }
            }
        }

        // Library XML refers to some ids with @id/ before any file declares them, and
        // public.xml pins the app's layout ids: aapt 1 wants all of them declared as values.
        try (Stream<Path> files = Files.walk(base.resolve("src/main/res/layout"))) {
            // Files.walk also descends into subfolders; each quoted "@+id/name" adds name, e.g.
            // "@+id/align_button" adds align_button.
            for (Path layout : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Matcher declared = APP_ID.matcher(Files.readString(layout));
                while (declared.find()) {
                    referencedIds.add(declared.group(1));
                }
            }
        }
        // Passed to aapt as a second -S after the app's res, so these ids are merged into the app
        // package.
        Path idsRes = target.resolve("generated-res");
        Files.createDirectories(idsRes.resolve("values"));
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : referencedIds) {
            ids.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        Files.writeString(idsRes.resolve("values/ids.xml"), ids.append("</resources>\n").toString());

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m makes aapt write each R.java under its package's folders inside -J, which the delete
        // below relies on; --auto-add-overlay lets resources that exist only in later -S folders
        // be added rather than rejected.
        List<String> command = new ArrayList<>(List.of(args[2], "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString(),
                "-S", idsRes.toString()));
        for (Path res : libraryRes) {
            command.add("-S");
            command.add(res.toString());
        }
        // Each package listed here gets its own R class with the same ids; e.g. two libraries give
        // "a.b:c.d".
        command.addAll(List.of("-I", args[3], "--extra-packages", String.join(":", libraryPackages),
                "-J", gen.toString(), "-F", apk.toString()));
        // aapt's output goes straight to the build console; a non-zero exit stops the build before
        // any R.java is removed or the config is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // The committed R.java holds the app's ids; the generated one would clash with it.
        Files.deleteIfExists(gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));

        // Kept under test-classes/com/android/tools so it sits on the test class path where
        // Robolectric looks for it; the paths written into it are absolute.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * True as soon as any regular file exists anywhere below dir; folders alone do not count.
     */
    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * Matches a self-closing <id name="x"/>, which is rewritten to the <item type="id" name="x"/>
     * form.
     */
    private static final Pattern ID_ELEMENT = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches an <attr> naming an android: attribute, with a format either before or after the
     * name; only the name group is kept, so <attr format="color" name="android:textColor"/>
     * becomes <attr name="android:textColor"/>.
     */
    private static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?(name=\"android:[^\"]+\")(?:\\s+format=\"[^\"]*\")?");
    private static final Pattern APP_ID = Pattern.compile("\"@\\+id/(\\w+)\"");
    /**
     * Unlike APP_ID, this allows dots and has no plus, so it collects references rather than
     * declarations.
     */
    private static final Pattern ID_REFERENCE = Pattern.compile("\"@id/([A-Za-z0-9_.]+)\"");

    /** Rewrites the library values that aapt 1 cannot read, and collects the @id/ references. */
    private static void rewriteForAapt(Path res, TreeSet<String> referencedIds) throws IOException {
        List<Path> xmlFiles;
        try (Stream<Path> files = Files.walk(res)) {
            // The walk is collected first, so its stream is closed before any file is rewritten.
            xmlFiles = files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path xml : xmlFiles) {
            String text = Files.readString(xml, StandardCharsets.UTF_8);
            Matcher references = ID_REFERENCE.matcher(text);
            while (references.find()) {
                referencedIds.add(references.group(1));
            }
            // References are gathered from every XML file, but only files in values folders, such
            // as values or values-v21, are rewritten.
            if (xml.getParent().getFileName().toString().startsWith("values")) {
                String rewritten = ID_ELEMENT.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                rewritten = ANDROID_ATTR_FORMAT.matcher(rewritten).replaceAll("<attr $1");
                // Unchanged files are not written, so their timestamps stay as unpacked.
                if (!rewritten.equals(text)) {
                    Files.writeString(xml, rewritten, StandardCharsets.UTF_8);
                }
            }
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." anywhere in the manifest text; a manifest without one
        // stops the build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        // Closing the ZipInputStream also closes the stream passed in, so each caller hands over a
        // freshly opened stream.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path out = dir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Files.copy reads only to the end of the current entry; parent folders are
                    // made here because an archive may list a file without a folder entry for it.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
