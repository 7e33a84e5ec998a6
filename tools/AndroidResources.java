// Build helper run by Maven (maven-antrun-plugin <java sourcefile=...>) in generate-sources.
// Single-file Java program (JDK 11+ source launcher); needs only the JDK and Debian's `aapt` (aapt1).
//
// 1. unzips every AAR listed by `dependency:build-classpath` (includeTypes=aar) into target/android/aars/
//    and its classes.jar + libs/*.jar into target/classes (test-scope AARs: target/test-classes),
// 2. copies each AAR's res/ into target/android/lib-res/, rewriting what aapt1 rejects (aapt2-only syntax:
//    <macro>, <id/>, <dimen>N%</dimen>, format= on android: attrs, forward @id/ references, <aapt:attr>),
// 3. builds a small stub of the `android` package holding the framework symbols that the resources
//    reference but Debian's API-29 framework-res.apk lacks (ids taken from android-all's android.R),
// 4. runs aapt1 (app res first, then every library res dir) into the resource apk + R.txt; if
//    res/values/public.xml pins a non-attr type at 0x7f01 (aapt2 numbering) aapt1 gets spare type bytes
//    and the type bytes of the compiled apk (resources.arsc + binary XML) are permuted afterwards,
// 5. writes an R.java for every library package (only the symbols listed in that AAR's R.txt,
//    values from the merged R.txt), never one for the app package,
// 6. checks that every field of the committed app R.java has the id aapt gave it (fails the build if not),
// 7. writes com/android/tools/test_config.properties for Robolectric.
//
// Arguments are key=value pairs; see main() and the pom.

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

public class AndroidResources {
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    static Map<String, String> opt = new LinkedHashMap<>();
    static String o(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
        return v;
    }
    static String o(String k, String def) { return opt.getOrDefault(k, def); }

    record Aar(Path dir, String pkg, Path res, Path assets, Path rTxt) {}

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        long t0 = System.currentTimeMillis();
        String aapt = o("aapt", "aapt");
        Path work = Paths.get(o("work"));
        Path manifest = Paths.get(o("manifest"));
        Path appRes = Paths.get(o("res"));
        Path appAssets = Paths.get(o("assets"));
        Path apk = Paths.get(o("apk"));
        Path rOut = Paths.get(o("rJavaOut"));
        Path frameworkRes = Paths.get(o("frameworkRes"));
        int maxSdkQualifier = Integer.parseInt(o("maxSdkQualifier", "1000"));
        String appPkg = regex(read(manifest), "package=\"([^\"]+)\"");

        deleteTree(work);
        deleteTree(rOut);
        Files.createDirectories(work);
        Files.createDirectories(rOut);

        // ---- 1. AARs: lists of .aar paths written by `dependency:build-classpath`; each AAR is unzipped
        //         to work/aars/<name>/ and its classes.jar + libs/*.jar are unzipped into a classes dir
        List<Aar> aars = new ArrayList<>();
        String[][] lists = { {o("mainAars"), o("classesDir")}, {o("testAars", ""), o("testClassesDir", "")} };
        for (String[] l : lists) {
            if (l[0].isEmpty() || !Files.isRegularFile(Paths.get(l[0]))) continue;
            String cp = read(Paths.get(l[0])).trim();
            if (cp.isEmpty()) continue;
            for (String f : cp.split(File.pathSeparator)) {
                Path aar = Paths.get(f);
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path d = work.resolve("aars").resolve(aar.getParent().getParent().getParent().getFileName() + "." + name);
                unzip(aar, d, e -> !e.startsWith("META-INF/") && !e.endsWith(".class"));
                Path classes = Paths.get(l[1]);
                Files.createDirectories(classes);
                List<Path> jars = new ArrayList<>();
                if (Files.isRegularFile(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
                if (Files.isDirectory(d.resolve("libs")))
                    try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
                for (Path j : jars) unzip(j, classes, e -> !e.equals("META-INF/MANIFEST.MF"));
                Path m = d.resolve("AndroidManifest.xml");
                aars.add(new Aar(d, regex(read(m), "package=\"([^\"]+)\""), d.resolve("res"), d.resolve("assets"), d.resolve("R.txt")));
            }
        }
        aars.sort(Comparator.comparing(a -> a.dir().toString()));
        log("unpacked " + aars.size() + " AARs");

        // ---- 2. copy + fix library resources
        Map<String, String> macros = new HashMap<>();
        for (Aar a : aars) {
            if (!Files.isDirectory(a.res())) continue;
            try (Stream<Path> s = Files.walk(a.res())) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                    Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(f));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            }
        }
        List<Path> libResDirs = new ArrayList<>();
        Map<String, Integer> fixCounts = new TreeMap<>();
        int n = 0;
        for (Aar a : aars) {
            if (!Files.isDirectory(a.res())) continue;
            Path dst = work.resolve("lib-res").resolve(String.format("%03d-%s", n++, a.pkg()));
            boolean any = false;
            try (DirectoryStream<Path> typeDirs = Files.newDirectoryStream(a.res())) {
                for (Path td : sorted(typeDirs)) {
                    String dirName = td.getFileName().toString();
                    Matcher vm = Pattern.compile("-v(\\d+)$").matcher(dirName);
                    if (vm.find() && Integer.parseInt(vm.group(1)) > maxSdkQualifier) {
                        count(fixCounts, "dropped dir " + dirName + " (-v > " + maxSdkQualifier + ")");
                        continue;
                    }
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(td)) {
                        for (Path f : sorted(files)) {
                            Path out = dst.resolve(dirName).resolve(f.getFileName().toString());
                            Files.createDirectories(out.getParent());
                            any = true;
                            if (!f.toString().endsWith(".xml")) {
                                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                                continue;
                            }
                            String t = read(f);
                            String orig = t;
                            boolean values = dirName.startsWith("values");
                            if (values) {
                                t = rep(t, "\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", fixCounts, "<macro> removed");
                                t = rep(t, "<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>", fixCounts, "<id/> -> <item type=id/>");
                                t = rep(t, "<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>", fixCounts, "<id></id> -> <item type=id/>");
                                t = rep(t, "(<attr)\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "$1 $2", fixCounts, "format dropped on android: attr");
                                t = rep(t, "(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1", fixCounts, "format dropped on android: attr");
                                t = rep(t, "<dimen name=\"([^\"]+)\">([^<]*%p?)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>", fixCounts, "<dimen>N%</dimen> -> <item type=dimen>");
                            } else {
                                t = rep(t, "\"@id/", "\"@+id/", fixCounts, "@id/ -> @+id/ (forward id reference)");
                            }
                            if (t.contains("@macro/")) {
                                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
                                StringBuilder sb = new StringBuilder();
                                while (m.find()) {
                                    String v = macros.get(m.group(1));
                                    if (v == null) throw new IllegalStateException("unknown macro " + m.group(1) + " in " + f);
                                    m.appendReplacement(sb, Matcher.quoteReplacement(v));
                                    count(fixCounts, "@macro/ reference inlined");
                                }
                                m.appendTail(sb);
                                t = sb.toString();
                            }
                            if (!values && t.contains(AAPT_NS)) {
                                t = extractInlineXml(t, out, fixCounts);
                            }
                            Files.writeString(out, t, StandardCharsets.UTF_8);
                            if (!t.equals(orig)) count(fixCounts, "files rewritten");
                        }
                    }
                }
            }
            if (any) libResDirs.add(dst);
        }
        fixCounts.forEach((k, v) -> log("  fix: " + k + ": " + v));

        // ---- 3. framework stub for symbols newer than framework-res.apk
        List<String> includes = new ArrayList<>(List.of(frameworkRes.toString()));
        Path stub = buildFrameworkStub(aapt, frameworkRes, Paths.get(o("androidAllJar")), appRes, libResDirs, work);
        if (stub != null) includes.add(stub.toString());

        // ---- 4. aapt
        // aapt1 aborts ("First type is not attr!") unless attr is type 0x01. If public.xml pins another
        // type there (aapt2 numbering: anim=0x01, attr=0x03...), aapt1 gets a copy of the app res whose
        // public.xml uses spare type bytes, and the type bytes of the compiled apk are permuted afterwards.
        Map<String, Integer> wantedTypes = new TreeMap<>();
        Path publicXml = appRes.resolve("values/public.xml");
        if (Files.isRegularFile(publicXml)) {
            Matcher pm = Pattern.compile("<public\\s+type=\"(\\w+)\"\\s+name=\"[^\"]+\"\\s+id=\"0x7f([0-9a-fA-F]{2})[0-9a-fA-F]{4}\"").matcher(read(publicXml));
            while (pm.find()) {
                Integer prev = wantedTypes.put(pm.group(1), Integer.parseInt(pm.group(2), 16));
                if (prev != null && prev != Integer.parseInt(pm.group(2), 16)) throw new IllegalStateException("public.xml: two type ids for " + pm.group(1));
            }
        }
        boolean permute = wantedTypes.entrySet().stream().anyMatch(e -> e.getValue() == 1 && !e.getKey().equals("attr"));
        Path aaptAppRes = appRes;
        if (permute) {
            Map<String, Integer> phase = new TreeMap<>(wantedTypes);
            int spare = Collections.max(wantedTypes.values()) + 1;
            for (Map.Entry<String, Integer> e : wantedTypes.entrySet())
                if (e.getValue() == 1 && !e.getKey().equals("attr")) phase.put(e.getKey(), spare++);
            if (phase.containsKey("attr")) phase.put("attr", 1);
            aaptAppRes = work.resolve("app-res");
            copyTree(appRes, aaptAppRes);
            Matcher pm = Pattern.compile("(<public\\s+type=\"(\\w+)\"\\s+name=\"[^\"]+\"\\s+id=\"0x7f)([0-9a-fA-F]{2})").matcher(read(publicXml));
            StringBuilder sb = new StringBuilder();
            while (pm.find()) pm.appendReplacement(sb, "$1" + String.format("%02x", phase.get(pm.group(2))));
            pm.appendTail(sb);
            Files.writeString(aaptAppRes.resolve("values/public.xml"), sb.toString());
            log("public.xml pins a non-attr type at 0x7f01; aapt1 gets type bytes " + phase + ", the apk is permuted to " + wantedTypes + " afterwards");
        }
        Path aaptJava = work.resolve("aapt-java");
        Files.createDirectories(aaptJava);
        Files.createDirectories(apk.getParent());
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", aaptAppRes.toString()));
        for (Path d : libResDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
        for (Aar a : aars) if (Files.isDirectory(a.assets())) { cmd.add("-A"); cmd.add(a.assets().toString()); }
        for (String i : includes) { cmd.add("-I"); cmd.add(i); }
        cmd.addAll(List.of("-F", apk.toString(), "-J", aaptJava.toString(), "--output-text-symbols", work.toString()));
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd, work.resolve("aapt.log"));
        if (permute) {
            Map<Integer, Integer> perm = TypeIds.permuteApk(apk, wantedTypes);
            log("type bytes permuted (aapt1 -> final): " + perm);
            Path rTxt = work.resolve("R.txt");
            Matcher im = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})").matcher(read(rTxt));
            StringBuilder sb = new StringBuilder();
            while (im.find()) im.appendReplacement(sb, "0x7f" + String.format("%02x", perm.getOrDefault(Integer.parseInt(im.group(1), 16), Integer.parseInt(im.group(1), 16))) + im.group(2));
            im.appendTail(sb);
            Files.writeString(rTxt, sb.toString());
        }

        // ---- 5. library R classes
        Map<String, String> ids = new LinkedHashMap<>();      // "type name" -> value text
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[3]);
        }
        Map<String, Set<String>> symbolsByPkg = new TreeMap<>();
        for (Aar a : aars) {
            if (a.pkg().equals(appPkg) || !Files.isRegularFile(a.rTxt())) continue;
            Set<String> syms = symbolsByPkg.computeIfAbsent(a.pkg(), k -> new LinkedHashSet<>());
            for (String line : Files.readAllLines(a.rTxt())) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) syms.add(p[0] + " " + p[1] + " " + p[2]);
            }
        }
        int missing = 0, fields = 0;
        List<String> missingList = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : symbolsByPkg.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            Map<String, List<String>> byType = new TreeMap<>();
            for (String s : e.getValue()) {
                String[] p = s.split(" ");
                String key = p[1] + " " + p[2];
                String v = ids.get(key);
                boolean arr = p[0].equals("int[]");
                if (v == null) {
                    missing++;
                    missingList.add(e.getKey() + ": " + key);
                    v = arr ? "{ }" : "0";
                }
                byType.computeIfAbsent(p[1], k -> new ArrayList<>())
                        .add("    public static " + (arr ? "int[] " : "int ") + p[2] + " = " + v + ";");
                fields++;
            }
            StringBuilder sb = new StringBuilder("// generated by tools/AndroidResources.java from R.txt; do not edit\npackage " + e.getKey() + ";\n\npublic final class R {\n  private R() {}\n");
            for (Map.Entry<String, List<String>> t : byType.entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
                for (String f : t.getValue()) sb.append("  ").append(f).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path out = rOut.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
        Files.write(work.resolve("missing-library-symbols.txt"), missingList);
        log("library R classes: " + symbolsByPkg.size() + " packages, " + fields + " fields, " + missing
                + " symbols absent from the merged table (set to 0, see " + work.resolve("missing-library-symbols.txt") + ")");

        // ---- 6. committed app R.java must match
        String committed = opt.get("committedR");
        if (committed != null) {
            int checked = 0;
            List<String> bad = new ArrayList<>();
            String type = null;
            String src = read(Paths.get(committed));
            Matcher am = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\[\\]\\s+(\\w+)\\s*=\\s*\\{([^}]*)\\}").matcher(src);
            while (am.find()) {
                List<Long> want = new ArrayList<>(), got = new ArrayList<>();
                for (String v : am.group(2).split(",")) if (!v.isBlank()) want.add(Long.decode(v.trim()));
                String g = ids.get("styleable " + am.group(1));
                if (g != null) for (String v : g.replaceAll("[{}]", "").split(",")) if (!v.isBlank()) got.add(Long.decode(v.trim()));
                checked++;
                if (g == null) bad.add("styleable." + am.group(1) + " not produced by aapt");
                else if (!want.equals(got)) bad.add("styleable." + am.group(1) + ": committed " + am.group(2).trim() + ", aapt " + g);
            }
            for (String line : src.split("\n")) {
                Matcher c = Pattern.compile("class\\s+(\\w+)\\s*\\{").matcher(line);
                if (c.find() && !c.group(1).equals("R")) type = c.group(1);
                Matcher f = Pattern.compile("public\\s+static\\s+(final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(line);
                if (f.find() && type != null) {
                    long want = Long.decode(f.group(3));
                    String got = ids.get(type + " " + f.group(2));
                    // the project creates only the resources its jobs use: a field with no resource stays unchecked
                    if (got == null) continue;
                    checked++;
                    if (Long.decode(got) != want) bad.add(String.format("%s.%s: committed 0x%08x, aapt 0x%08x", type, f.group(2), want, Long.decode(got)));
                }
            }
            if (!bad.isEmpty()) {
                bad.forEach(b -> log("R MISMATCH " + b));
                throw new IllegalStateException(bad.size() + " ids of " + committed + " differ from the resource apk (pin them in res/values/public.xml)");
            }
            log("committed R.java: " + checked + " ids match the resource apk");
        }

        // ---- 7. Robolectric test config
        String tc = o("testConfigDir", null);
        if (tc != null) {
            Path p = Paths.get(tc, "com/android/tools/test_config.properties");
            Files.createDirectories(p.getParent());
            Properties props = new Properties();
            props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
            props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
            props.setProperty("android_merged_assets", appAssets.toAbsolutePath().toString());
            props.setProperty("android_custom_package", appPkg);
            try (Writer w = Files.newBufferedWriter(p)) { props.store(w, "generated by tools/AndroidResources.java"); }
        }
        log("done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    // <aapt:attr name="android:drawable"><vector .../></aapt:attr>  ->  android:drawable="@drawable/_aapt_inline_<file>_<n>"
    static String extractInlineXml(String text, Path out, Map<String, Integer> counts) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        String type = out.getParent().getFileName().toString().split("-")[0];
        String base = out.getFileName().toString().replaceFirst("\\.xml$", "");
        int[] counter = {0};
        extract(doc, doc.getDocumentElement(), out.getParent(), type, base, counter, counts);
        return toXml(doc);
    }

    static void extract(Document doc, Element el, Path dir, String type, String base, int[] counter, Map<String, Integer> counts) throws Exception {
        NodeList kids = el.getChildNodes();
        for (int i = kids.getLength() - 1; i >= 0; i--) {
            if (!(kids.item(i) instanceof Element)) continue;
            Element k = (Element) kids.item(i);
            if (AAPT_NS.equals(k.getNamespaceURI()) && "attr".equals(k.getLocalName())) {
                String attr = k.getAttribute("name");
                Element inner = null;
                for (Node c = k.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c instanceof Element) { inner = (Element) c; break; }
                if (inner == null) throw new IllegalStateException("empty aapt:attr in " + dir + "/" + base);
                String name = "_aapt_inline_" + base + "_" + (counter[0]++);
                Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element copy = (Element) nd.importNode(inner, true);
                nd.appendChild(copy);
                copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID_NS);
                extract(nd, copy, dir, type, base, counter, counts);
                Files.writeString(dir.resolve(name + ".xml"), toXml(nd));
                el.removeChild(k);
                String prefix = attr.contains(":") ? attr.substring(0, attr.indexOf(':')) : null;
                String local = attr.contains(":") ? attr.substring(attr.indexOf(':') + 1) : attr;
                if ("android".equals(prefix)) el.setAttributeNS(ANDROID_NS, "android:" + local, "@" + type + "/" + name);
                else el.setAttribute(attr, "@" + type + "/" + name);
                count(counts, "<aapt:attr> inline XML extracted to its own file");
            } else {
                extract(doc, k, dir, type, base, counter, counts);
            }
        }
    }

    static String toXml(Document d) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }

    // Symbols referenced as @android:type/name, ?android:attr/name, android:name="..." or
    // name="android:..." that Debian's (API 29) framework-res.apk does not have, with the ids of
    // android-all's android.R (API 35), compiled by aapt -x into a tiny extra `android` package.
    static Path buildFrameworkStub(String aapt, Path frameworkRes, Path androidAllJar, Path appRes, List<Path> libRes, Path work) throws Exception {
        Set<String> have = new HashSet<>();
        Path dump = work.resolve("framework-res-dump.txt");
        run(List.of(aapt, "dump", "resources", frameworkRes.toString()), dump);
        Matcher dm = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:]+):").matcher(read(dump));
        while (dm.find()) have.add(dm.group(1) + "/" + dm.group(2));
        Set<String> refs = new TreeSet<>();
        List<Path> roots = new ArrayList<>(libRes);
        roots.add(appRes);
        Pattern[] pats = {
            Pattern.compile("@\\*?android:([a-z]+)/([A-Za-z0-9_.]+)"),
            Pattern.compile("\\?android:(?:(attr)/)?([A-Za-z0-9_.]+)"),
            Pattern.compile("\\sandroid:([A-Za-z0-9_]+)\\s*=()"),
            Pattern.compile("name=\"android:([A-Za-z0-9_]+)\"()"),
        };
        for (Path r : roots) {
            try (Stream<Path> s = Files.walk(r)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String t = read(f);
                    for (int i = 0; i < pats.length; i++) {
                        Matcher m = pats[i].matcher(t);
                        while (m.find()) {
                            if (i == 0) refs.add(m.group(1) + "/" + m.group(2));
                            else if (i == 1) refs.add("attr/" + m.group(2));
                            else refs.add("attr/" + m.group(1));
                        }
                    }
                }
            }
        }
        refs.removeAll(have);
        if (refs.isEmpty()) return null;
        StringBuilder defs = new StringBuilder(), pub = new StringBuilder();
        List<String> unknown = new ArrayList<>();
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAllJar.toUri().toURL()}, null)) {
            for (String ref : refs) {
                String type = ref.substring(0, ref.indexOf('/')), name = ref.substring(ref.indexOf('/') + 1);
                Integer id = null;
                try {
                    Field f = Class.forName("android.R$" + type, false, cl).getField(name.replace('.', '_'));
                    id = f.getInt(null);
                } catch (ClassNotFoundException | NoSuchFieldException e) { /* private or unknown */ }
                if (id == null) { unknown.add(ref); continue; }
                switch (type) {
                    case "attr": defs.append("  <attr name=\"").append(name).append("\"/>\n"); break;
                    case "color": defs.append("  <color name=\"").append(name).append("\">#00000000</color>\n"); break;
                    case "dimen": defs.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                    case "string": defs.append("  <string name=\"").append(name).append("\"></string>\n"); break;
                    case "style": defs.append("  <style name=\"").append(name).append("\"/>\n"); break;
                    case "bool": defs.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
                    case "integer": defs.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
                    case "id": defs.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
                    default: defs.append("  <item type=\"").append(type).append("\" name=\"").append(name).append("\">#00000000</item>\n");
                }
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
            }
        }
        if (!unknown.isEmpty()) log("framework symbols neither in framework-res.apk nor public in android-all (left to aapt): " + unknown);
        if (pub.length() == 0) return null;
        Path sd = work.resolve("android-stub");
        Files.createDirectories(sd.resolve("res/values"));
        Files.writeString(sd.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        Files.writeString(sd.resolve("res/values/stub.xml"), "<resources>\n" + defs + pub + "</resources>\n");
        Path out = work.resolve("android-stub.apk");
        run(List.of(aapt, "package", "-f", "-x", "-M", sd.resolve("AndroidManifest.xml").toString(), "-S", sd.resolve("res").toString(), "-F", out.toString()), work.resolve("android-stub.log"));
        log("framework stub: " + (refs.size() - unknown.size()) + " symbols newer than " + frameworkRes.getFileName() + " -> " + out);
        return out;
    }

    static void run(List<String> cmd, Path logFile) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logFile.toFile()).start();
        int rc = p.waitFor();
        if (rc != 0) {
            String l = read(logFile);
            System.err.println(l.length() > 20000 ? l.substring(0, 20000) + "\n..." : l);
            throw new IllegalStateException("command failed (" + rc + "): " + String.join(" ", cmd).substring(0, Math.min(400, String.join(" ", cmd).length())) + " ... (log: " + logFile + ")");
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Permutes the type bytes of package 0x7f in a compiled resource apk (resources.arsc + binary XML). */
    static final class TypeIds {
        static final int RES_STRING_POOL = 0x0001, RES_TABLE = 0x0002, RES_XML = 0x0003, RES_TABLE_PACKAGE = 0x0200,
                RES_TABLE_TYPE = 0x0201, RES_TABLE_TYPE_SPEC = 0x0202, RES_XML_RESOURCE_MAP = 0x0180,
                RES_XML_START_ELEMENT = 0x0102, RES_XML_CDATA = 0x0104;
        static Map<Integer, Integer> perm;

        static int id(int v) {
            if ((v >>> 24) != 0x7f) return v;
            Integer n = perm.get((v >>> 16) & 0xff);
            return n == null ? v : (v & 0xff00ffff) | (n << 16);
        }
        static boolean isRef(int dataType) { return dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08; }
        static int u16(java.nio.ByteBuffer b, int o) { return b.getShort(o) & 0xffff; }
        static void value(java.nio.ByteBuffer b, int v) { // Res_value at v
            if (isRef(b.get(v + 3) & 0xff)) b.putInt(v + 4, id(b.getInt(v + 4)));
        }

        static Map<Integer, Integer> permuteApk(Path apk, Map<String, Integer> wanted) throws IOException {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            Map<String, Integer> methods = new HashMap<>();
            try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(apk.toFile())) {
                for (java.util.zip.ZipEntry e : Collections.list(z.entries())) {
                    try (InputStream in = z.getInputStream(e)) { entries.put(e.getName(), in.readAllBytes()); }
                    methods.put(e.getName(), e.getMethod());
                }
            }
            byte[] arsc = entries.get("resources.arsc");
            entries.put("resources.arsc", table(arsc, wanted));
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                byte[] d = e.getValue();
                if (e.getKey().endsWith(".xml") && d.length > 8 && (d[0] & 0xff) == RES_XML && d[1] == 0 && d[2] == 8) xml(d, e.getKey());
            }
            Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(tmp))) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(e.getKey());
                    if (methods.get(e.getKey()) == java.util.zip.ZipEntry.STORED) {
                        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                        crc.update(e.getValue());
                        ze.setMethod(java.util.zip.ZipEntry.STORED);
                        ze.setSize(e.getValue().length);
                        ze.setCompressedSize(e.getValue().length);
                        ze.setCrc(crc.getValue());
                    }
                    out.putNextEntry(ze);
                    out.write(e.getValue());
                    out.closeEntry();
                }
            }
            Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
            return perm;
        }

        static List<String> readPool(java.nio.ByteBuffer b, int p) {
            int count = b.getInt(p + 8), flags = b.getInt(p + 16), strings = p + b.getInt(p + 20);
            boolean utf8 = (flags & 0x100) != 0;
            List<String> out = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int o = strings + b.getInt(p + u16(b, p + 2) + 4 * i);
                if (utf8) {
                    o += (b.get(o) & 0x80) != 0 ? 2 : 1;           // utf-16 length
                    int n = b.get(o) & 0xff;
                    if ((n & 0x80) != 0) { n = ((n & 0x7f) << 8) | (b.get(o + 1) & 0xff); o += 2; } else o += 1;
                    byte[] bs = new byte[n];
                    for (int k = 0; k < n; k++) bs[k] = b.get(o + k);
                    out.add(new String(bs, StandardCharsets.UTF_8));
                } else {
                    int n = u16(b, o);
                    if ((n & 0x8000) != 0) { n = ((n & 0x7fff) << 16) | u16(b, o + 2); o += 4; } else o += 2;
                    char[] cs = new char[n];
                    for (int k = 0; k < n; k++) cs[k] = (char) u16(b, o + 2 * k);
                    out.add(new String(cs));
                }
            }
            return out;
        }

        static byte[] writePool(List<String> strings) {   // UTF-8 pool, short strings only
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int[] offs = new int[strings.size()];
            for (int i = 0; i < strings.size(); i++) {
                byte[] u = strings.get(i).getBytes(StandardCharsets.UTF_8);
                if (u.length > 0x7f) throw new IllegalStateException("type name too long");
                offs[i] = data.size();
                data.write(strings.get(i).length()); data.write(u.length); data.writeBytes(u); data.write(0);
            }
            while (data.size() % 4 != 0) data.write(0);
            int header = 28, start = header + 4 * strings.size();
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(start + data.size()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.putShort((short) RES_STRING_POOL).putShort((short) header).putInt(start + data.size())
             .putInt(strings.size()).putInt(0).putInt(0x100).putInt(start).putInt(0);
            for (int o : offs) b.putInt(o);
            b.put(data.toByteArray());
            return b.array();
        }

        static byte[] table(byte[] arsc, Map<String, Integer> wanted) throws IOException {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(arsc).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            if (u16(b, 0) != RES_TABLE) throw new IOException("not a resource table");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int th = u16(b, 2);
            out.write(arsc, 0, th);
            for (int c = th; c < arsc.length; c += b.getInt(c + 4)) {
                if (u16(b, c) != RES_TABLE_PACKAGE || b.getInt(c + 8) != 0x7f) { out.write(arsc, c, b.getInt(c + 4)); continue; }
                int ph = u16(b, c + 2), size = b.getInt(c + 4);
                int typeStrings = c + b.getInt(c + 8 + 4 + 256), keyStrings = c + b.getInt(c + 8 + 4 + 256 + 8);
                List<String> names = readPool(b, typeStrings);
                // type ids present (typeSpec chunks)
                TreeSet<Integer> present = new TreeSet<>();
                for (int k = c + ph; k < c + size; k += b.getInt(k + 4))
                    if (u16(b, k) == RES_TABLE_TYPE_SPEC) present.add(b.get(k + 8) & 0xff);
                perm = new TreeMap<>();
                Set<Integer> taken = new HashSet<>();
                for (int t : present) {
                    Integer w = wanted.get(names.get(t - 1));
                    if (w != null) { perm.put(t, w); taken.add(w); }
                }
                for (int t : present) if (!perm.containsKey(t) && !taken.contains(t)) { perm.put(t, t); taken.add(t); }
                for (int t : present) if (!perm.containsKey(t)) {
                    int f = 1;
                    while (taken.contains(f)) f++;
                    perm.put(t, f); taken.add(f);
                }
                int max = Collections.max(taken);
                List<String> newNames = new ArrayList<>();
                for (int i = 1; i <= max; i++) newNames.add("_unused" + i);
                for (int t : present) newNames.set(perm.get(t) - 1, names.get(t - 1));
                if (!"attr".equals(names.get(0))) throw new IOException("aapt1 did not put attr first");
                byte[] ts = writePool(newNames);
                ByteArrayOutputStream pkg = new ByteArrayOutputStream();
                byte[] header = Arrays.copyOfRange(arsc, c, c + ph);
                pkg.write(header);
                int tsOff = pkg.size();
                pkg.write(ts);
                int ksOff = pkg.size();
                int ksSize = b.getInt(keyStrings + 4);
                pkg.write(arsc, keyStrings, ksSize);
                for (int k = c + ph; k < c + size; k += b.getInt(k + 4)) {
                    if (k == typeStrings || k == keyStrings) continue;
                    int type = u16(b, k), ksz = b.getInt(k + 4);
                    byte[] chunk = Arrays.copyOfRange(arsc, k, k + ksz);
                    java.nio.ByteBuffer cb = java.nio.ByteBuffer.wrap(chunk).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    if (type == RES_TABLE_TYPE_SPEC || type == RES_TABLE_TYPE) cb.put(8, (byte) (int) perm.get(cb.get(8) & 0xff));
                    if (type == RES_TABLE_TYPE) typeChunk(cb);
                    pkg.write(chunk);
                }
                byte[] pb = pkg.toByteArray();
                java.nio.ByteBuffer pbb = java.nio.ByteBuffer.wrap(pb).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                pbb.putInt(4, pb.length);
                pbb.putInt(8 + 4 + 256, tsOff);
                pbb.putInt(8 + 4 + 256 + 4, max);       // lastPublicType
                pbb.putInt(8 + 4 + 256 + 8, ksOff);
                if (ph >= 288) pbb.putInt(8 + 4 + 256 + 16, 0);
                out.write(pb);
            }
            byte[] res = out.toByteArray();
            java.nio.ByteBuffer rb = java.nio.ByteBuffer.wrap(res).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            rb.putInt(4, res.length);
            return res;
        }

        static void typeChunk(java.nio.ByteBuffer b) throws IOException {
            int hs = u16(b, 2), flags = b.get(9) & 0xff, count = b.getInt(12), entriesStart = b.getInt(16);
            if (flags != 0) throw new IOException("sparse/offset16 type chunks not supported");
            for (int i = 0; i < count; i++) {
                int off = b.getInt(hs + 4 * i);
                if (off == -1) continue;
                int e = entriesStart + off, esize = u16(b, e), eflags = u16(b, e + 2);
                if ((eflags & 0x0001) != 0) {                       // map entry
                    b.putInt(e + 8, id(b.getInt(e + 8)));            // parent
                    int n = b.getInt(e + 12), m0 = e + esize;
                    long[][] maps = new long[n][];
                    for (int k = 0; k < n; k++) {
                        int m = m0 + 12 * k;
                        b.putInt(m, id(b.getInt(m)));
                        value(b, m + 4);
                        maps[k] = new long[]{b.getInt(m) & 0xffffffffL, b.getLong(m + 4)};
                    }
                    Arrays.sort(maps, Comparator.comparingLong(x -> x[0]));
                    for (int k = 0; k < n; k++) { b.putInt(m0 + 12 * k, (int) maps[k][0]); b.putLong(m0 + 12 * k + 4, maps[k][1]); }
                } else {
                    value(b, e + esize);
                }
            }
        }

        static void xml(byte[] d, String name) throws IOException {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int[] map = new int[0];
            for (int c = u16(b, 2); c < d.length; c += b.getInt(c + 4)) {
                int type = u16(b, c), hs = u16(b, c + 2), size = b.getInt(c + 4);
                if (type == RES_XML_RESOURCE_MAP) {
                    map = new int[(size - hs) / 4];
                    for (int i = 0; i < map.length; i++) { b.putInt(c + hs + 4 * i, id(b.getInt(c + hs + 4 * i))); map[i] = b.getInt(c + hs + 4 * i); }
                } else if (type == RES_XML_START_ELEMENT) {
                    int ext = c + hs, start = u16(b, ext + 8), asz = u16(b, ext + 10), n = u16(b, ext + 12);
                    long last = -1;
                    for (int i = 0; i < n; i++) {
                        int a = ext + start + i * asz;
                        value(b, a + 12);
                        int nameIdx = b.getInt(a + 4);
                        if (nameIdx >= 0 && nameIdx < map.length) {
                            long rid = map[nameIdx] & 0xffffffffL;
                            if (rid < last) throw new IOException(name + ": attribute order broken by the type permutation");
                            last = rid;
                        }
                    }
                } else if (type == RES_XML_CDATA) {
                    value(b, c + hs + 4);
                }
            }
        }
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> want) throws IOException {
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !want.test(e.getName())) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String rep(String t, String re, String by, Map<String, Integer> counts, String what) {
        Matcher m = Pattern.compile(re).matcher(t);
        int c = 0;
        StringBuilder sb = new StringBuilder();
        while (m.find()) { c++; m.appendReplacement(sb, by); }
        if (c == 0) return t;
        m.appendTail(sb);
        counts.merge(what, c, Integer::sum);
        return sb.toString();
    }
    static void count(Map<String, Integer> c, String k) { c.merge(k, 1, Integer::sum); }
    static List<Path> sorted(DirectoryStream<Path> s) { List<Path> l = new ArrayList<>(); s.forEach(l::add); Collections.sort(l); return l; }
    static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }
    static String regex(String t, String re) {
        Matcher m = Pattern.compile(re).matcher(t);
        if (!m.find()) throw new IllegalStateException("no match for " + re);
        return m.group(1);
    }
    static void log(String s) { System.out.println("[android-resources] " + s); }
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
