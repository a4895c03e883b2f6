// The Android part of the Maven build, run by antrun before the Kotlin and Java compilers:
//  1. puts the classes of every library AAR (target/aars, target/test-aars) on the class paths;
//  2. compiles src/main/res with every library's res through Debian's aapt (v1) into
//     target/resources.ap_ with merged assets, as Robolectric's binary resources read them;
//  3. writes lean R classes (the app's and each library's own) from aapt's R.txt;
//  4. links src/main/java less the files named in build/not-in-build.txt into target/build-src;
//  5. generates the view binding classes (com.norvavex.bronline.databinding.*Binding) of the
//     layouts that the code uses as bindings, as the Android build would.
// Usage: java build/BuildTool.java BASEDIR FRAMEWORK_RES_APK ANDROID_ALL_JAR
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The static fields hold the run's paths; main sets them before any step runs, and every step
 * reads them.
 */
public class BuildTool {
    /**
     * base is BASEDIR made absolute, and target is base/target; every output of the run goes under
     * target.
     */
    static Path base, target;
    /**
     * frameworkRes is the framework resources APK, passed to aapt with -I; androidAll is the jar
     * whose android.R classes supply the ids of framework symbols that frameworkRes lacks.
     */
    static String frameworkRes, androidAll;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        frameworkRes = args[1];
        androidAll = args[2];
        target = base.resolve("target");
        // The order is needed: unpack fills the library res and the macros map, frameworkExtras
        // expands macros in place and builds the extra APK that aapt links against, runAapt writes
        // the R.txt that writeRClasses reads, and linkSources removes only symbolic links, so the
        // R.java files written before it survive.
        List<Lib> libs = unpackAars();
        Path extra = frameworkExtras(libs);
        runAapt(libs, extra);
        writeRClasses(libs);
        linkSources();
        writeViewBindings();
        // Classes of files that left the build must not linger from an earlier compile.
        for (String pkg : List.of("com/norvavex", "dormeza")) deleteTree(target.resolve("classes").resolve(pkg));
    }

    /**
     * name is the AAR file name without .aar, and dir is target/aar-res/<name>, which holds that
     * AAR's res, assets, R.txt and manifest; pkg is the manifest package, or null when the AAR has
     * no manifest or no package attribute.
     */
    static class Lib {
        String name, pkg;
        Path dir;
    }

    // ---- 1. AARs ----
    static List<Lib> unpackAars() throws IOException {
        // Only runtime AARs are returned, so only their res and assets reach aapt; test AARs add
        // classes alone.
        List<Lib> libs = new ArrayList<>();
        // An AAR present in both aars and test-aars goes only into classes, because test-aars
        // skips the names recorded here.
        Set<String> runtime = new HashSet<>();
        for (Path aar : list(target.resolve("aars"))) {
            runtime.add(aar.getFileName().toString());
            libs.add(unpack(aar, target.resolve("classes")));
        }
        for (Path aar : list(target.resolve("test-aars")))
            if (!runtime.contains(aar.getFileName().toString())) unpack(aar, target.resolve("test-classes"));
        return libs;
    }

    /**
     * A missing directory gives an empty list; sorting fixes the library order, and that order
     * decides which library's asset wins in copyTree and the order of the -S flags.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static Lib unpack(Path aar, Path classes) throws IOException {
        Lib lib = new Lib();
        lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        lib.dir = target.resolve("aar-res").resolve(lib.name);
        Path stamp = classes.resolve(".aar-stamps").resolve(lib.name);
        // An AAR is extracted again only when its stamp is missing or older than the AAR;
        // otherwise its earlier output is reused and only pkg is read again.
        if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
            // Clearing the directory first means files that the current AAR lacks do not remain
            // among its res.
            deleteTree(lib.dir);
            Files.createDirectories(lib.dir);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and any jar under libs/ are unpacked straight into the class
                    // directory; all other entries are kept only when they are res, assets, R.txt
                    // or the manifest.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unzipJar(in, classes); }
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path out = lib.dir.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            // Only XML under res goes through rewriteRes; assets, images and the
                            // rest are copied byte for byte.
                            if (n.startsWith("res/") && n.endsWith(".xml")) {
                                String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                                Files.writeString(out, rewriteRes(xml));
                            } else Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            // The stamp is written only after the whole AAR is extracted, so if extraction throws,
            // the next run extracts that AAR again.
            Files.createDirectories(stamp.getParent());
            Files.writeString(stamp, "");
        }
        Path manifest = lib.dir.resolve("AndroidManifest.xml");
        // A manifest without package="…" leaves pkg null, and writeRClasses then writes no R class
        // for that library.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.exists(manifest) ? Files.readString(manifest) : "");
        lib.pkg = m.find() ? m.group(1) : null;
        return lib;
    }

    static void unzipJar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Directories are skipped because each file's parent is created when it is written,
            // and module-info.class is left out of the class tree.
            if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
            // An entry whose normalized path leaves dest, such as ../x.class, is skipped rather
            // than written.
            Path out = dest.resolve(e.getName()).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // When two jars carry the same class file, the one unpacked later overwrites the
            // earlier one.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt v1 does not know some aapt2-era resource syntax; these rewrites keep the meaning.
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * This map is shared by every rewriteRes call and read by expandMacros; a later definition of
     * the same name replaces an earlier one, and the map stays empty when no AAR was extracted in
     * this run.
     */
    static final Map<String, String> macros = new HashMap<>();

    static String rewriteRes(String xml) {
        // The macros are collected before their definitions are removed, so expandMacros can still
        // put their values in place later.
        Matcher m = MACRO.matcher(xml);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
        xml = MACRO.matcher(xml).replaceAll("");
        // <id name="x"/> becomes <item type="id" name="x"/>, which declares the same id.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Declarations of android:translationX, Y or Z lose their format attribute, whether it
        // comes before or after the name.
        xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:translation[XYZ])\"", "<attr name=\"$1\"")
                .replaceAll("(<attr name=\"android:translation[XYZ]\")\\s+format=\"[^\"]*\"", "$1");
        // A reference such as layout_below="@id/title" becomes "@+id/title", so the id is created
        // wherever it is referenced.
        xml = xml.replace("=\"@id/", "=\"@+id/");
        // A percent dimen, e.g. <dimen name="w">50%</dimen>, becomes <item type="dimen" name="w"
        // format="fraction">50%</item>.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
        return xml;
    }

    static String expandMacros(String xml) {
        for (int i = 0; i < 3 && xml.contains("@macro/"); i++)
            for (Map.Entry<String, String> e : macros.entrySet())
                xml = xml.replace("@macro/" + e.getKey(), e.getValue());
        return xml;
    }

    // ---- 2. framework symbols newer than framework-res.apk (API 29) ----
    static Path frameworkExtras(List<Lib> libs) throws Exception {
        // known maps each type to the names that the framework APK already defines, as listed in
        // aapt's dump, e.g. a spec line with android:attr/foo: adds foo under attr.
        Map<String, Set<String>> known = new HashMap<>();
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\S+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) known.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
            }
        }
        // The exit status of the dump is not checked; whatever lines were read form known.
        p.waitFor();
        Map<String, Set<String>> used = new TreeMap<>();
        // This matches @android:type/name and ?android:name; with no type, attr is assumed, e.g.
        // ?android:colorAccent gives attr colorAccent and @android:style/Theme.Material gives
        // style Theme.Material.
        Pattern ref = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)");
        // This matches attribute names written as android:foo on a tag and as name="android:foo"
        // on a style item; xmlns:android is not matched, because no whitespace comes before it.
        Pattern attr = Pattern.compile("(?:\\sandroid:|name=\"android:)(\\w+)");
        List<Path> resDirs = new ArrayList<>();
        for (Lib l : libs) resDirs.add(l.dir.resolve("res"));
        resDirs.add(base.resolve("src/main/res"));
        for (Path res : resDirs) {
            if (!Files.isDirectory(res)) continue;
            try (Stream<Path> s = Files.walk(res)) {
                for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String xml = Files.readString(f);
                    String expanded = expandMacros(xml);
                    // The expanded text is written back, so in later runs, when no AAR is
                    // extracted again and macros is empty, the files already hold the values, and
                    // aapt reads them without macros.
                    if (!expanded.equals(xml)) Files.writeString(f, expanded);
                    Matcher m = ref.matcher(expanded);
                    while (m.find()) used.computeIfAbsent(m.group(1) == null ? "attr" : m.group(1), k -> new TreeSet<>()).add(m.group(2));
                    m = attr.matcher(expanded);
                    while (m.find()) used.computeIfAbsent("attr", k -> new TreeSet<>()).add(m.group(1));
                }
            }
        }
        // With a null parent, android.R classes come only from the given jar and not from this
        // tool's class path.
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(androidAll).toURI().toURL()}, null);
        StringBuilder pub = new StringBuilder(), defs = new StringBuilder();
        for (Map.Entry<String, Set<String>> e : used.entrySet()) {
            String type = e.getKey();
            Class<?> rc;
            // A type with no android.R$<type> class is skipped.
            try { rc = Class.forName("android.R$" + type, false, loader); } catch (ClassNotFoundException ex) { continue; }
            for (String name : e.getValue()) {
                // Names the framework APK already has are skipped, so only the newer symbols are
                // declared.
                if (known.getOrDefault(type, Set.of()).contains(name)) continue;
                int id;
                // Field names use underscores for dots, e.g. Theme.Material is read from field
                // Theme_Material; a name with no field is skipped.
                try { id = rc.getField(name.replace('.', '_')).getInt(null); } catch (NoSuchFieldException ex) { continue; }
                // The public entry pins each symbol to the id from android.R, so references
                // compiled against the extra APK carry the id that the runtime uses.
                pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                // Each symbol also needs a definition of its own type; an attr takes a wide format
                // so that any value given to it compiles.
                switch (type) {
                    case "attr": defs.append("<attr name=\"" + name + "\" format=\"reference|color|dimension|integer|float|boolean|string|enum|flags\"/>\n"); break;
                    case "color": defs.append("<color name=\"" + name + "\">#ff808080</color>\n"); break;
                    case "dimen": defs.append("<dimen name=\"" + name + "\">0dp</dimen>\n"); break;
                    case "string": defs.append("<string name=\"" + name + "\"></string>\n"); break;
                    case "style": defs.append("<style name=\"" + name + "\"/>\n"); break;
                    case "id": defs.append("<item type=\"id\" name=\"" + name + "\"/>\n"); break;
                    default: defs.append("<item type=\"" + type + "\" name=\"" + name + "\">@null</item>\n");
                }
            }
        }
        Path dir = target.resolve("android-extra");
        // The directory is built again on each run, so symbols no longer used drop out.
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        // The package is named android, so @android: references resolve into this APK when it is
        // given to aapt with -I.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n" + pub + defs + "</resources>\n");
        Path apk = dir.resolve("android-extra.apk");
        exec(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-I", frameworkRes, "-F", apk.toString()));
        return apk;
    }

    // ---- 3. aapt over the app's and the libraries' res ----
    static void runAapt(List<Lib> libs, Path extra) throws Exception {
        Path assets = target.resolve("merged-assets");
        // Merged assets are rebuilt on each run, so assets that were removed do not remain.
        deleteTree(assets);
        Files.createDirectories(assets);
        // The app's assets are copied first, and copyTree never overwrites, so the app's file wins
        // over a library's of the same path; among libraries, the first in sorted order wins.
        if (Files.isDirectory(base.resolve("src/main/assets"))) copyTree(base.resolve("src/main/assets"), assets);
        for (Lib l : libs) if (Files.isDirectory(l.dir.resolve("assets"))) copyTree(l.dir.resolve("assets"), assets);
        // --auto-add-overlay lets the library -S directories add resources that the app's res
        // lacks; --output-text-symbols writes target/R.txt, which writeRClasses reads.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-I", extra.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-A", assets.toString(),
                "-J", target.resolve("aapt-r").toString(),
                "--output-text-symbols", target.toString()));
        // The app's res is given first, and each library's res follows in sorted library order.
        if (Files.isDirectory(base.resolve("src/main/res"))) { cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString()); }
        for (Lib l : libs) if (Files.isDirectory(l.dir.resolve("res"))) { cmd.add("-S"); cmd.add(l.dir.resolve("res").toString()); }
        // aapt-r is emptied first, so R sources of packages that no longer exist do not remain.
        deleteTree(target.resolve("aapt-r"));
        Files.createDirectories(target.resolve("aapt-r"));
        exec(cmd);
    }

    // ---- 4. lean R classes from R.txt ----
    static void writeRClasses(List<Lib> libs) throws IOException {
        Path out = target.resolve("build-src");
        // Each line reads "int type name value" or "int[] styleable name { … }"; splitting with a
        // limit of 4 keeps the whole value, spaces included, in the fourth field.
        List<String> all = Files.readAllLines(target.resolve("R.txt"));
        // byKey maps "type name" to the app's full line, so a library's symbols take the final ids
        // that resources.ap_ uses.
        Map<String, String> byKey = new LinkedHashMap<>();
        for (String line : all) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) byKey.put(f[1] + " " + f[2], line);
        }
        String appPkg = manifestPackage();
        // The app's R holds every symbol of the merged R.txt.
        writeR(out, appPkg, all);
        // done keeps a library that shares the app's package from writing over the app's R.
        Set<String> done = new HashSet<>(Set.of(appPkg));
        Map<String, List<String>> perPkg = new TreeMap<>();
        for (Lib l : libs) {
            Path rtxt = l.dir.resolve("R.txt");
            if (l.pkg == null || !Files.exists(rtxt)) continue;
            // Libraries with the same package share one list and produce one R class.
            List<String> lines = perPkg.computeIfAbsent(l.pkg, k -> new ArrayList<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                // A library's own R.txt gives only the names; a name missing from the app's R.txt
                // is dropped.
                if (f.length == 4 && byKey.containsKey(f[1] + " " + f[2])) lines.add(byKey.get(f[1] + " " + f[2]));
            }
        }
        for (Map.Entry<String, List<String>> e : perPkg.entrySet())
            if (done.add(e.getKey())) writeR(out, e.getKey(), new ArrayList<>(new LinkedHashSet<>(e.getValue())));
    }

    static String manifestPackage() throws IOException {
        // The manifest must have a package attribute; when find fails, group(1) throws
        // IllegalStateException.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(base.resolve("src/main/AndroidManifest.xml")));
        m.find();
        return m.group(1);
    }

    static void writeR(Path out, String pkg, List<String> lines) throws IOException {
        // Symbols are grouped by type into nested classes, which the TreeMap sorts by name, e.g.
        // "int id title V" becomes public static final int title = V; in class id.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            // An int[] value such as { a, b } is a valid array initializer, so it is copied into
            // the declaration as it stands.
            String decl = f[0].equals("int[]") ? "public static final int[] " + f[2] + " = " + f[3] + ";\n"
                    : "public static final int " + f[2] + " = " + f[3] + ";\n";
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    ").append(decl);
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        src.append("}\n");
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        // Deleting first means a symbolic link left at this path is removed rather than written
        // through.
        Files.deleteIfExists(file);
        Files.writeString(file, src);
    }

    // ---- 5. the sources in the build ----
    static void linkSources() throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("build-src");
        // Entries are paths relative to BASEDIR, such as src/main/java/a/B.kt, and must match
        // exactly; blank lines and lines starting with # are ignored.
        Set<String> excluded = new HashSet<>();
        Path list = base.resolve("build/not-in-build.txt");
        if (Files.exists(list))
            for (String line : Files.readAllLines(list)) {
                line = line.strip();
                if (!line.isEmpty() && !line.startsWith("#")) excluded.add(line);
            }
        Files.createDirectories(out);
        // Only symbolic links are removed, so the generated R and binding sources, which are
        // regular files, stay, and a file that was dropped or excluded loses its link.
        try (Stream<Path> s = Files.walk(out)) {
            for (Path p : s.filter(Files::isSymbolicLink).collect(Collectors.toList())) Files.delete(p);
        }
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = base.relativize(f).toString();
                if (excluded.contains(rel)) continue;
                Path link = out.resolve(src.relativize(f));
                Files.createDirectories(link.getParent());
                // The link targets the absolute source path, so the compilers always read the
                // current source without a copy.
                Files.createSymbolicLink(link, f);
            }
        }
    }

    // ---- 6. view binding classes, from res/layout ----
    static void writeViewBindings() throws Exception {
        String pkg = manifestPackage();
        Path out = target.resolve("build-src").resolve(pkg.replace('.', '/')).resolve("databinding");
        // The whole databinding directory is rebuilt, so the bindings of layouts no longer used
        // disappear.
        deleteTree(out);
        Path layouts = base.resolve("src/main/res/layout");
        if (!Files.isDirectory(layouts)) return;
        Set<String> used = new HashSet<>();
        // Every source file is scanned, excluded ones too; e.g. databinding.ActivityMainBinding
        // adds ActivityMainBinding.
        try (Stream<Path> s = Files.walk(base.resolve("src/main/java"))) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Matcher m = Pattern.compile("databinding\\.(\\w+Binding)\\b").matcher(Files.readString(f));
                while (m.find()) used.add(m.group(1));
            }
        }
        javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS to find android:id.
        dbf.setNamespaceAware(true);
        List<Path> xmls;
        try (Stream<Path> s = Files.list(layouts)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
        for (Path xml : xmls) {
            String layout = xml.getFileName().toString().replaceAll("\\.xml$", "");
            // e.g. activity_main.xml gives ActivityMainBinding; a layout whose binding no source
            // names is skipped.
            String cls = camel(layout, true) + "Binding";
            if (!used.contains(cls)) continue;
            org.w3c.dom.Element root = dbf.newDocumentBuilder().parse(xml.toFile()).getDocumentElement();
            // A layout with a merge root gets no binding.
            if (root.getTagName().equals("merge")) continue;
            String rootType = viewClass(root.getTagName());
            StringBuilder fields = new StringBuilder(), finds = new StringBuilder();
            org.w3c.dom.NodeList all = root.getElementsByTagName("*");
            // The root comes first and then all its descendants in document order, so the root's
            // own id can become a field.
            List<org.w3c.dom.Element> views = new ArrayList<>(List.of(root));
            for (int i = 0; i < all.getLength(); i++) views.add((org.w3c.dom.Element) all.item(i));
            Set<String> ids = new HashSet<>();
            for (org.w3c.dom.Element v : views) {
                // Both @+id/x and @id/x give x; a view without an id gives an empty string and is
                // skipped.
                String id = v.getAttributeNS("http://schemas.android.com/apk/res/android", "id").replaceFirst("^@\\+?id/", "");
                // The first view with an id wins; an include or fragment gets no field, but its id
                // is still recorded, so a later view with that id gets none either.
                if (id.isEmpty() || !ids.add(id) || v.getTagName().equals("include") || v.getTagName().equals("fragment")) continue;
                // e.g. <Button android:id="@+id/btn_ok"/> gives the field android.widget.Button
                // btnOk.
                String type = viewClass(v.getTagName()), name = camel(id, false);
                fields.append("    public ").append(type).append(' ').append(name).append(";\n");
                // findViewById infers the field's type, and a view it cannot find leaves the field
                // null.
                finds.append("        b.").append(name).append(" = rootView.findViewById(R.id.").append(id).append(");\n");
            }
            String src = "// Generated by build/BuildTool.java from res/layout/" + layout + ".xml.\n"
                    + "package " + pkg + ".databinding;\n\n"
                    + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
                    + "import " + pkg + ".R;\n\n"
                    + "public final class " + cls + " implements androidx.viewbinding.ViewBinding {\n"
                    + "    private final " + rootType + " rootView;\n" + fields
                    + "\n    private " + cls + "(" + rootType + " rootView) {\n        this.rootView = rootView;\n    }\n\n"
                    + "    @Override\n    public " + rootType + " getRoot() {\n        return rootView;\n    }\n\n"
                    + "    public static " + cls + " inflate(LayoutInflater inflater) {\n        return inflate(inflater, null, false);\n    }\n\n"
                    + "    public static " + cls + " inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n"
                    + "        View root = inflater.inflate(R.layout." + layout + ", parent, false);\n"
                    + "        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n"
                    + "    public static " + cls + " bind(View rootView) {\n"
                    + "        " + cls + " b = new " + cls + "((" + rootType + ") rootView);\n" + finds + "        return b;\n    }\n}\n";
            Files.createDirectories(out);
            Files.writeString(out.resolve(cls + ".java"), src);
        }
    }

    /**
     * Splits at underscores and drops empty parts; only the first letter of each part is raised,
     * and the first part stays as it is when upper is false, e.g. btn__ok gives btnOk, and with
     * upper, item_row gives ItemRow.
     */
    static String camel(String name, boolean upper) {
        StringBuilder b = new StringBuilder();
        for (String part : name.split("_")) {
            if (part.isEmpty()) continue;
            b.append(b.length() == 0 && !upper ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return b.toString();
    }

    /**
     * A tag with a dot is already a full class name; a few tags belong to android.view or
     * android.webkit, and any other tag is taken to be in android.widget, e.g. TextView gives
     * android.widget.TextView.
     */
    static String viewClass(String tag) {
        if (tag.contains(".")) return tag;
        if (Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(tag)) return "android.view." + tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        return "android.widget." + tag;
    }

    // ---- helpers ----
    static void exec(List<String> cmd) throws Exception {
        // Output goes to the build's console; a non-zero exit throws, naming the first four words
        // of the command, e.g. failed: aapt package -f -x.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, Math.min(4, cmd.size()))));
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The relative path is resolved as a string, so the copy mirrors the source tree
                // under the destination.
                Path out = to.resolve(from.relativize(f).toString());
                Files.createDirectories(out.getParent());
                // An existing file is never overwritten, so the first tree copied to a path wins.
                if (!Files.exists(out)) Files.copy(f, out);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted; a missing directory is a no-op, and a link found by the walk is deleted
            // itself, not what it points to.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
