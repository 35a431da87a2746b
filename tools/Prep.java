/*
 * Builds the Android pieces the Java build needs, in one fixed order: read the attribute names of
 * the linked framework-res, unpack every AAR under target/aar, write the merged service files, run
 * aapt once over the app's res and the AARs' res, compile the generated R sources into
 * target/classes, then write view-binding sources. The static fields carry state between these
 * steps. frameworkAttrs must be filled before any XML is rewritten. unjar fills services, and
 * those files are written only after every AAR has been read. rewrites is counted for the closing
 * summary line. A failing external tool or javac stops the run with an exception.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Android build steps Maven has no plugin for (run by exec-maven-plugin at generate-sources, from the basedir):
 * AAR classes into target/classes, AAR res linked with the app's by aapt (R classes, target/selecahsier.ap_),
 * view-binding classes into target/generated-sources/android.
 */
public class Prep {
    /**
     * FRAMEWORK is both dumped for its attribute list and passed to aapt with -I; APP is the
     * package of the generated binding classes and of the R class they import.
     */
    static final String APP = "com.zalsano.selecahsier", FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final Path T = Path.of("target"), CLASSES = T.resolve("classes"), RES = Path.of("src/main/res");
    /**
     * One buffer per service file name, gathering that file's text from every jar in turn; the
     * TreeMap writes the files in name order.
     */
    static final Map<String, ByteArrayOutputStream> services = new TreeMap<>();
    /**
     * Null until main fills it, so rewrite and known may only run after the dump below.
     */
    static Set<String> frameworkAttrs;
    static int rewrites;

    public static void main(String[] args) throws Exception {
        long t0 = System.currentTimeMillis();
        // Keeps just the attribute names on dump lines carrying the flags value matched by the
        // pattern; the dump is not echoed because only the names are needed.
        frameworkAttrs = Pattern.compile("android:attr/(\\w+): flags=0x40000000").matcher(run(false, "aapt", "dump", "resources", FRAMEWORK))
                .results().map(m -> m.group(1)).collect(Collectors.toSet());
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-I", FRAMEWORK, "-J", "target/generated-sources/r", "-F", "target/selecahsier.ap_"));
        // The app's own res is the first -S directory, ahead of every AAR's, and aapt gives the
        // leftmost -S directory precedence when resources match.
        if (Files.isDirectory(RES)) aapt.addAll(List.of("-S", RES.toString()));
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        // Sorting by path fixes the order of -S directories, extra packages and overwritten class
        // files from run to run; a missing target/aar directory makes Files.list throw.
        try (Stream<Path> s = Files.list(T.resolve("aar"))) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
        for (Path aar : aars) {
            // For example, core-1.2.aar gives core-1.2, used as its extraction directory and as
            // the prefix of its renamed kotlin_module files.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = T.resolve("aar").resolve(name).resolve("res");
            // Clears the res extracted by an earlier run, so files this AAR no longer has are not
            // handed to aapt.
            deleteTree(res);
            boolean hasRes = false, hasR = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Both classes.jar and any jar under libs/ are unpacked straight into
                    // target/classes.
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), name);
                    } else if (n.startsWith("res/")) {
                        // Cuts the four characters of "res/": res/layout/row.xml goes to
                        // target/aar/<name>/res/layout/row.xml.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] b = zip.getInputStream(e).readAllBytes();
                        // Only XML is read as UTF-8 text and rewritten; every other resource is
                        // written byte for byte.
                        Files.write(out, n.endsWith(".xml") ? rewrite(new String(b, "UTF-8")).getBytes("UTF-8") : b);
                        hasRes = true;
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt counts as no R, so that AAR's package gets no R class of
                        // its own.
                        hasR = zip.getInputStream(e).readAllBytes().length > 0;
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The package is taken from the first package="..." in the manifest text;
                        // without one, pkg stays null and no R class is made for this AAR.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // A -S directory is added only when at least one res file was extracted.
            if (hasRes) aapt.addAll(List.of("-S", res.toString()));
            // A package is listed once, even when several AARs declare it.
            if (hasR && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
        // Written after the loop, so that each service file holds the text of all jars; an
        // existing file is replaced.
        for (var s : services.entrySet()) {
            Path p = CLASSES.resolve("META-INF/services").resolve(s.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, s.getValue().toByteArray());
        }
        // Joined with colons, for example a.b:c.d, so aapt writes an R class in each of those
        // packages as well as in the app's.
        if (!packages.isEmpty()) aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Path rDir = T.resolve("generated-sources/r");
        // Cleared first, so R sources of packages no longer listed are not compiled.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        run(true, aapt.toArray(String[]::new));
        List<String> javac = new ArrayList<>(List.of("-d", CLASSES.toString(), "-nowarn", "-encoding", "UTF-8"));
        try (Stream<Path> s = Files.walk(rDir)) { s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString())); }
        // Null streams make javac use System.in, System.out and System.err; a non-zero result
        // means compilation failed. The R sources need no classpath and go into target/classes
        // next to the unpacked classes.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(String[]::new)) != 0) throw new IllegalStateException("javac R failed");
        int bindings = viewBindings();
        // The package count adds one for the app's own R class.
        System.out.printf("Prep: %d AARs, %d res rewrites, R for %d packages, %d view bindings, %d ms%n",
                aars.size(), rewrites, packages.size() + 1, bindings, System.currentTimeMillis() - t0);
    }

    /** Copies a jar's entries into target/classes; kotlin_module files renamed per AAR, services concatenated. */
    static void unjar(InputStream in, String aar) throws IOException {
        // Reads the nested jar entry by entry from the AAR's stream, without writing the jar
        // itself to disk.
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            if (n.startsWith("META-INF/services/")) {
                // Strips the 18 characters of "META-INF/services/", so META-INF/services/a.B is
                // gathered under a.B; the newline added keeps one jar's last line apart from the
                // next jar's first.
                services.computeIfAbsent(n.substring(18), k -> new ByteArrayOutputStream()).writeBytes((new String(zin.readAllBytes(), "UTF-8") + "\n").getBytes("UTF-8"));
                continue;
            }
            // Strips the 9 characters of "META-INF/": foo.kotlin_module from AAR core-1 becomes
            // META-INF/core-1_foo.kotlin_module, so same-named modules from different AARs do not
            // overwrite each other.
            if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) n = "META-INF/" + aar + "_" + n.substring(9);
            Path out = CLASSES.resolve(n);
            Files.createDirectories(out.getParent());
            // Copies only the current entry; a class at the same path from a later jar replaces
            // the earlier one.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** What aapt 1 can't read: aapt2's {@code <id name>} and framework attributes newer than the linked framework-res. */
    static String rewrite(String s) {
        // For example, <id name="row"/> becomes <item type="id" name="row"/>; only the
        // self-closing form matches.
        s = replace(s, "<id name=(\"[^\"]*\")\\s*/>", m -> "<item type=\"id\" name=" + m.group(1) + "/>");
        // An unknown android attribute declaration is renamed to a local name, such as android:foo
        // to android_foo, instead of being removed.
        s = replace(s, "<attr name=\"android:(\\w+)\"", m -> known(m) ? m.group() : "<attr name=\"android_" + m.group(1) + "\"");
        // A style item setting an unknown android attribute is dropped together with the
        // whitespace before it; an item whose value holds a tag does not match.
        s = replace(s, "\\s*<item name=\"android:(\\w+)\">[^<]*</item>", m -> known(m) ? m.group() : "");
        // An attribute such as android:foo="1" is deleted with its leading whitespace when foo is
        // unknown; name="android:x" does not match, because the pattern needs whitespace right
        // before android:.
        return replace(s, "\\s+android:(\\w+)=\"[^\"]*\"", m -> known(m) ? m.group() : "");
    }

    static boolean known(MatchResult m) {
        // android:id is always kept; each unknown match adds one to rewrites, so the count is per
        // occurrence, not per file.
        boolean k = frameworkAttrs.contains(m.group(1)) || m.group(1).equals("id");
        if (!k) rewrites++;
        return k;
    }

    static String replace(String s, String regex, Function<MatchResult, String> f) {
        // quoteReplacement makes $ and \ in the produced text literal instead of group references.
        return Pattern.compile(regex).matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
    }

    // ---- view binding: one <Layout>Binding per res/layout*/<layout>.xml, as the Android Gradle plugin writes it ----

    record Field(String name, String id, String type, String include) {}

    /**
     * Produces one binding per layout name and returns how many binding files were written.
     */
    static int viewBindings() throws Exception {
        Path out = T.resolve("generated-sources/android");
        deleteTree(out);
        Path dir = out.resolve(APP.replace('.', '/') + "/databinding");
        Files.createDirectories(dir);
        Map<String, List<Element>> layouts = new TreeMap<>();
        // "layout" sorts before "layout-land", so when a base layout exists its root is the first
        // entry in each list.
        if (Files.isDirectory(RES)) try (Stream<Path> s = Files.list(RES)) {
            for (Path d : s.filter(p -> p.getFileName().toString().matches("layout(-.*)?")).sorted().toList())
                try (Stream<Path> f = Files.list(d)) {
                    for (Path x : f.filter(p -> p.toString().endsWith(".xml")).toList()) {
                        // The default factory is not namespace-aware, so attributes are looked up
                        // by their literal prefixed names, such as android:id.
                        layouts.computeIfAbsent(x.getFileName().toString().replace(".xml", ""), k -> new ArrayList<>())
                                .add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(x.toFile()).getDocumentElement());
                    }
                }
        }
        int n = 0;
        for (var e : layouts.entrySet()) {
            Element root = e.getValue().get(0);
            // Only the first configuration's root is checked for the ignore flag.
            if ("true".equals(root.getAttribute("tools:viewBindingIgnore"))) continue;
            Files.writeString(dir.resolve(cls(e.getKey()) + ".java"), binding(e.getKey(), e.getValue()));
            n++;
        }
        return n;
    }

    static String binding(String layout, List<Element> roots) {
        String cls = cls(layout);
        Element root = roots.get(0);
        boolean merge = root.getTagName().equals("merge");
        String rootType = merge ? "android.view.View" : type(root), rootId = merge ? null : id(root);
        List<Map<String, Field>> perConfig = new ArrayList<>();
        for (Element r : roots) {
            Map<String, Field> m = new LinkedHashMap<>();
            collect(r, m);
            perConfig.add(m);
        }
        Map<String, Field> fields = new LinkedHashMap<>();
        // The union of all configurations' fields, kept in first-seen order; when several
        // configurations have the same name, the first one's type wins.
        perConfig.forEach(m -> m.forEach(fields::putIfAbsent));
        // A field missing from any one configuration, for example a view found only in
        // layout-land, becomes @Nullable and is not null-checked in bind.
        Set<String> optional = fields.keySet().stream().filter(k -> perConfig.stream().anyMatch(m -> !m.containsKey(k))).collect(Collectors.toSet());
        StringBuilder s = new StringBuilder();
        s.append("// Generated by tools/Prep.java from res/layout*/").append(layout).append(".xml\npackage ").append(APP).append(".databinding;\n\n")
                .append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n")
                .append("import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\nimport androidx.viewbinding.ViewBinding;\n")
                .append("import androidx.viewbinding.ViewBindings;\nimport ").append(APP).append(".R;\n\n")
                .append("public final class ").append(cls).append(" implements ViewBinding {\n")
                .append("    @NonNull\n    private final ").append(rootType).append(" rootView;\n");
        for (Field f : fields.values())
            s.append("\n    @").append(optional.contains(f.name) ? "Nullable" : "NonNull").append("\n    public final ").append(f.type).append(' ').append(f.name).append(";\n");
        List<String> params = new ArrayList<>(List.of("@NonNull " + rootType + " rootView"));
        fields.values().forEach(f -> params.add((optional.contains(f.name) ? "@Nullable " : "@NonNull ") + f.type + " " + f.name));
        s.append("\n    private ").append(cls).append("(").append(String.join(", ", params)).append(") {\n        this.rootView = rootView;\n");
        fields.values().forEach(f -> s.append("        this.").append(f.name).append(" = ").append(f.name).append(";\n"));
        s.append("    }\n\n    @Override\n    @NonNull\n    public ").append(rootType).append(" getRoot() {\n        return rootView;\n    }\n\n");
        // A merge layout is inflated straight into the parent it needs, and the parent is then
        // bound.
        if (merge) {
            s.append("    @NonNull\n    public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {\n")
                    .append("        if (parent == null) {\n            throw new NullPointerException(\"parent\");\n        }\n")
                    .append("        inflater.inflate(R.layout.").append(layout).append(", parent);\n        return bind(parent);\n    }\n\n");
        } else {
            // Other layouts are inflated without attaching, then added to the parent only when
            // attachToParent is set.
            s.append("    @NonNull\n    public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater) {\n")
                    .append("        return inflate(inflater, null, false);\n    }\n\n")
                    .append("    @NonNull\n    public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n")
                    .append("        View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
                    .append("        if (attachToParent) {\n            parent.addView(root);\n        }\n        return bind(root);\n    }\n\n");
        }
        s.append("    @NonNull\n    public static ").append(cls).append(" bind(@NonNull View rootView) {\n");
        List<String> args = new ArrayList<>(List.of(merge ? "rootView" : "(" + rootType + ") rootView"));
        StringBuilder body = new StringBuilder();
        for (Field f : fields.values()) {
            // A field whose id equals the first root's id is the root view itself, cast to its
            // type, and is not looked up.
            if (f.id.equals(rootId)) {
                args.add("(" + f.type + ") rootView");
                continue;
            }
            // An include is first found as a plain View named <name>View, then wrapped by the
            // included layout's own bind; a missing optional include stays null.
            String view = f.include != null ? f.name + "View" : f.name;
            body.append("            id = R.id.").append(f.id).append(";\n            ").append(f.include != null ? "View" : f.type).append(' ').append(view)
                    .append(" = ViewBindings.findChildViewById(rootView, id);\n");
            // A missing required view leaves the labeled block, and id still holds the id that was
            // looked up.
            if (!optional.contains(f.name)) body.append("            if (").append(view).append(" == null) {\n                break missingId;\n            }\n");
            if (f.include != null)
                body.append("            ").append(f.type).append(' ').append(f.name).append(" = ").append(view).append(" == null ? null : ")
                        .append(f.type).append(".bind(").append(view).append(");\n");
            args.add(f.name);
        }
        // With no lookups there is no labeled block, only the null check of rootView.
        if (body.length() == 0) {
            s.append("        if (rootView == null) {\n            throw new NullPointerException(\"rootView\");\n        }\n")
                    .append("        return new ").append(cls).append("(").append(String.join(", ", args)).append(");\n    }\n}\n");
        } else {
            // id is declared before the block, so the code after it can name the missing view
            // through getResourceName.
            s.append("        int id;\n        missingId: {\n").append(body).append("            return new ").append(cls).append("(")
                    .append(String.join(", ", args)).append(");\n        }\n")
                    .append("        String missingId = rootView.getResources().getResourceName(id);\n")
                    .append("        throw new NullPointerException(\"Missing required view with ID: \".concat(missingId));\n    }\n}\n");
        }
        return s.toString();
    }

    /** Views with an android:id in document order (included layouts become their binding). */
    static void collect(Element e, Map<String, Field> out) {
        String tag = e.getTagName(), id = id(e);
        // fragment, requestFocus and merge tags get no field even when they have an id, but their
        // children are still walked.
        if (id != null && !tag.equals("fragment") && !tag.equals("requestFocus") && !tag.equals("merge")) {
            // layout="@layout/item_row" gives the field type ItemRowBinding.
            String include = tag.equals("include") ? e.getAttribute("layout").replace("@layout/", "") : null;
            Field f = new Field(camel(id), id, include != null ? cls(include) : type(e), include);
            // When an id appears twice in one layout, its first occurrence is kept.
            out.putIfAbsent(f.name, f);
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element ce) collect(ce, out);
    }

    static String id(Element e) {
        String id = e.getAttribute("android:id");
        // "@+id/title" and "@id/title" both give title; a missing attribute, which yields an empty
        // string, or a form like "@android:id/list" gives null.
        return id.startsWith("@+id/") || id.startsWith("@id/") ? id.substring(id.indexOf('/') + 1) : null;
    }

    static String type(Element e) {
        String t = e.getAttribute("tools:viewBindingType");
        // tools:viewBindingType wins; a <view> tag uses its class attribute; a name with a dot is
        // used as written.
        if (t.isEmpty()) t = e.getTagName().equals("view") ? e.getAttribute("class") : e.getTagName();
        if (t.contains(".")) return t;
        return switch (t) {
            // For example, SurfaceView maps to android.view.SurfaceView and TextView to
            // android.widget.TextView.
            case "View", "ViewStub", "SurfaceView", "TextureView" -> "android.view." + t;
            case "WebView" -> "android.webkit." + t;
            default -> "android.widget." + t;
        };
    }

    static String camel(String s) {
        StringBuilder b = new StringBuilder();
        // "user_name_text" gives "userNameText"; empty parts from "__" are skipped, and apart from
        // its first letter the first part is kept as written.
        for (String p : s.split("_")) if (!p.isEmpty()) b.append(b.length() == 0 ? p.substring(0, 1).toLowerCase() + p.substring(1) : p.substring(0, 1).toUpperCase() + p.substring(1));
        return b.toString();
    }

    static String cls(String layout) {
        String c = camel(layout);
        // "activity_main" gives "ActivityMainBinding".
        return Character.toUpperCase(c.charAt(0)) + c.substring(1) + "Binding";
    }

    static String run(boolean echo, String... cmd) throws Exception {
        // Merging stderr into stdout lets a single read drain all output, and reading it fully
        // before waitFor keeps the process from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
        if (echo && !out.isBlank()) System.out.print(out);
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order puts children before their parents, so each directory is empty when it is
        // deleted.
        try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x); }
    }
}
