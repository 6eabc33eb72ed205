// Build step: puts the Android libraries (AARs) that Maven copied into target/aars on the class path
// (their classes.jar and libs/*.jar expanded into target/classes or target/test-classes), compiles the
// app's and the libraries' resources with Debian's aapt into one apk with R classes for every package,
// and writes the test_config.properties through which Robolectric finds the manifest and that apk.
// Usage: java build-tools/Aars.java <project dir> <target dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        String frameworkRes = args[2];
        // Filled only by the main-AAR expand call, in sorted AAR-name order, then read into the
        // aapt command.
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        expand(target.resolve("aars/main"), target.resolve("classes"), target.resolve("aar-res"), packages, resDirs);
        // Test AARs add only class files. The null arguments are never dereferenced, since expand
        // reaches packages and resDirs only when resRoot is non-null.
        expand(target.resolve("aars/test"), target.resolve("test-classes"), null, null, null);

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.apk");
        // -m places each R.java under its package's directory path. --non-constant-id leaves the
        // fields non-final, which the lStar pattern below relies on.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--non-constant-id",
                "--auto-add-overlay", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        // aapt writes one R class per package in the colon-separated --extra-packages list, so
        // each library gets its own R.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-I", frameworkRes,
                "-J", rDir.toString(), "-F", apk.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the run before the R patch and the config file are written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // androidx.core reads the styleable index of android:lStar, an attribute this framework-res lacks
        Path coreR = rDir.resolve("androidx/core/R.java");
        // Throws NoSuchFileException when androidx.core is not among the packages aapt generated
        // an R class for.
        String core = Files.readString(coreR);
        Matcher m = Pattern.compile("public static int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(core);
        // The second check keeps a rerun from adding the field twice. Example: for
        // ColorStateListItem_lStar=3; the line ColorStateListItem_android_lStar=3; is appended, so
        // both names give index 3.
        if (m.find() && !core.contains("ColorStateListItem_android_lStar")) {
            Files.writeString(coreR, core.replace(m.group(), m.group()
                    + "\n        public static int ColorStateListItem_android_lStar=" + m.group(1) + ";"));
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\nandroid_custom_package=com.example.kayaliott\n");
    }

    /**
     * Matching jar entries go to classes, while resources and manifest packages are collected only
     * when resRoot is given. A missing aars directory is not an error.
     */
    static void expand(Path aars, Path classes, Path resRoot, List<String> packages, List<Path> resDirs) throws IOException {
        if (!Files.isDirectory(aars)) return;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(aars, "*.aar")) { dir.forEach(files::add); }
        // DirectoryStream order is unspecified, so sorting fixes the -S and package order across
        // builds.
        Collections.sort(files);
        for (Path aar : files) {
            // Example: core-1.9.0.aar yields core-1.9.0, so its res/values/values.xml lands at
            // aar-res/core-1.9.0/res/values/values.xml.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (resRoot != null && n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes()));
                        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                    } else if (resRoot != null && n.startsWith("res/") && !e.isDirectory()) {
                        hasRes = true;
                        Path out = resRoot.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is decoded and rewritten, as UTF-8; images and other files are
                        // copied byte for byte.
                        if (n.endsWith(".xml")) data = rewrite(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    }
                }
            }
            // An AAR with no resource files adds no -S directory, though its manifest package is
            // still recorded.
            if (hasRes) resDirs.add(resRoot.resolve(name).resolve("res"));
        }
    }

    // Debian's aapt (Android 10) reads neither <id name=".."/> nor the android:lStar attribute
    static String rewrite(String xml) {
        // Example: <id name="x"/> becomes <item type="id" name="x"/>, and android:lStar="0.5" is
        // dropped together with its leading whitespace. Only the bare self-closing lStar
        // declaration is removed.
        return xml.replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    }

    /**
     * Reads the nested jar straight from the AAR entry stream. Files.copy takes only the current
     * entry, and REPLACE_EXISTING lets a later jar overwrite a class of the same name.
     */
    static void unjar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF") || e.getName().endsWith("module-info.class")) continue;
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
