import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven before javac (see pom.xml): unpacks the AARs (classes onto the class
 * path, res into aapt), rewrites Glide 3's support-library names to androidx, compiles the
 * resources with Debian's aapt keeping the ids that the committed R.java files name, writes an
 * R.java for each library package that has no committed R, and tells Robolectric where the
 * resources are.
 * Usage: java build/Prepare.java <project dir> <framework-res.apk>
 */
public class Prepare {
    static final String PACKAGE = "com.solsarel.autocillin";
    static final String[] COMMITTED_R = {
        "src/main/java/com/solsarel/autocillin/R.java", "src/main/java/androidx/cardview/R.java",
        "src/main/java/androidx/recyclerview/R.java", "src/main/java/com/d/lib/slidelayout/R.java"};

    static Path base, target, classes;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath().normalize();
        String frameworkRes = args[1];
        target = base.resolve("target");
        classes = target.resolve("classes");
        Files.createDirectories(classes);

        List<Path> libRes = new ArrayList<>();
        Map<String, Path> libRTxt = new TreeMap<>();
        try (Stream<Path> aars = Files.list(target.resolve("aars"))) {
            for (Path aar : aars.sorted().collect(Collectors.toList())) {
                Path out = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
                boolean fresh = !Files.exists(out);
                if (fresh) unzip(aar, out);
                for (Path jar : jarsOf(out)) unzip(jar, classes);
                String pkg = attr(read(out.resolve("AndroidManifest.xml")), "package");
                if (Files.exists(out.resolve("R.txt"))) libRTxt.put(pkg, out.resolve("R.txt"));
                Path res = out.resolve("res");
                if (Files.isDirectory(res)) {
                    if (fresh) fixLibraryRes(res);
                    libRes.add(res);
                }
            }
        }
        jetify(target.resolve("jetify").resolve("glide-3.7.0.jar"), classes);

        Path gen = target.resolve("gen-res");
        deleteTree(gen);
        Files.createDirectories(gen.resolve("values"));
        // Every @+id up front: library layouts name ids before they declare them, and aapt1 pins
        // only ids that a values file declares.
        Set<String> ids = new TreeSet<>();
        List<Path> allRes = new ArrayList<>(libRes);
        for (String own : new String[]{"src/main/res", "stubs/android/res"}) allRes.add(base.resolve(own));
        for (Path res : allRes) for (Path f : files(res, ".xml")) {
            Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(read(f));
            while (m.find()) ids.add(m.group(1));
        }
        write(gen.resolve("values/ids.xml"), "<resources>\n" + ids.stream()
                .map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");

        List<String> resDirs = new ArrayList<>();
        resDirs.add(gen.toString());
        resDirs.add(base.resolve("src/main/res").toString());
        resDirs.add(base.resolve("stubs/android/res").toString());
        for (Path r : libRes) resDirs.add(r.toString());

        // Pass 1: learn which resources exist and their real names.
        Path apk1 = target.resolve("pass1.ap_");
        aapt(frameworkRes, apk1, resDirs, null);
        Map<String, String> realName = new HashMap<>(); // "type/field_name" -> "type/real.name"
        Set<String> types = new TreeSet<>();
        Process dump = new ProcessBuilder("aapt", "dump", "resources", apk1.toString()).redirectErrorStream(true).start();
        Matcher dm = Pattern.compile("spec resource 0x[0-9a-f]+ [^:]+:([a-z]+)/([^:]+):")
                .matcher(new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (dm.find()) {
            realName.put(dm.group(1) + "/" + dm.group(2).replace('.', '_'), dm.group(1) + "/" + dm.group(2));
            types.add(dm.group(1));
        }
        dump.waitFor();

        // Pins from the committed R files, for resources that exist.
        Map<String, Integer> pins = new LinkedHashMap<>();
        for (String r : COMMITTED_R) {
            for (Map.Entry<String, Integer> e : parseR(read(base.resolve(r))).entrySet()) {
                String real = realName.get(e.getKey());
                if (real != null) pins.putIfAbsent(real, e.getValue());
            }
        }
        Set<Integer> usedTypes = new HashSet<>();
        Set<String> pinnedTypes = new HashSet<>();
        for (Map.Entry<String, Integer> e : pins.entrySet()) {
            usedTypes.add((e.getValue() >> 16) & 0xff);
            pinnedTypes.add(e.getKey().split("/")[0]);
        }
        // aapt1 wants attr first: give every other type a slot of its own, never 0x01.
        int slot = 2;
        for (String type : types) {
            if (pinnedTypes.contains(type) || type.equals("attr")) continue;
            while (usedTypes.contains(slot)) slot++;
            usedTypes.add(slot);
            String first = realName.entrySet().stream().filter(e -> e.getKey().startsWith(type + "/"))
                    .map(Map.Entry::getValue).sorted().findFirst().get();
            pins.put(first, 0x7f000000 | (slot << 16));
        }
        StringBuilder pub = new StringBuilder("<resources>\n");
        for (Map.Entry<String, Integer> e : pins.entrySet()) {
            String[] tn = e.getKey().split("/", 2);
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", tn[0], tn[1], e.getValue()));
        }
        write(gen.resolve("values/public.xml"), pub.append("</resources>\n").toString());

        // Pass 2: the resources that the app runs with.
        Path apk = target.resolve("resources.ap_");
        Path symbols = target.resolve("aapt-r");
        deleteTree(symbols);
        Files.createDirectories(symbols);
        aapt(frameworkRes, apk, resDirs, symbols);
        Map<String, String> finalIds = new HashMap<>(); // "type name" -> value
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            finalIds.put(p[1] + " " + p[2], p[3]);
        }
        for (Map.Entry<String, Integer> e : pins.entrySet()) {
            String[] tn = e.getKey().split("/", 2);
            String got = finalIds.get(tn[0] + " " + tn[1].replace('.', '_'));
            if (got == null || Integer.decode(got).intValue() != e.getValue())
                throw new IllegalStateException("id of " + e.getKey() + " is " + got + ", R.java says " + e.getValue());
        }

        // R.java for each library package without a committed one.
        Set<String> committed = new HashSet<>();
        for (String r : COMMITTED_R) committed.add(r.replace("src/main/java/", "").replace("/R.java", "").replace('/', '.'));
        Path rOut = target.resolve("generated-sources/r");
        deleteTree(rOut);
        for (Map.Entry<String, Path> lib : libRTxt.entrySet()) {
            if (committed.contains(lib.getKey())) continue;
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String value = finalIds.get(p[1] + " " + p[2]);
                if (value == null) continue;
                byType.computeIfAbsent(p[1], t -> new StringBuilder())
                        .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ")
                        .append(p[0].equals("int[]") ? "new int[] " + value : value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : byType.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            write(rOut.resolve(lib.getKey().replace('.', '/')).resolve("R.java"), src.append("}\n").toString());
        }

        write(classes.resolve("com/android/tools/test_config.properties"),
                "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                        + "\nandroid_custom_package=" + PACKAGE + "\n");
    }

    static void aapt(String frameworkRes, Path apk, List<String> resDirs, Path symbols) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes, "-F", apk.toString()));
        if (base.resolve("src/main/assets").toFile().isDirectory()) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        for (String r : resDirs) if (new File(r).isDirectory()) { cmd.add("-S"); cmd.add(r); }
        if (symbols != null) cmd.addAll(List.of("-J", symbols.toString(), "--output-text-symbols", symbols.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /** "type/field" -> id for each field of a committed R.java (styleable indices left out). */
    static Map<String, Integer> parseR(String src) {
        Map<String, Integer> out = new LinkedHashMap<>();
        String type = null;
        for (String line : src.split("\n")) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = Pattern.compile("public static int (\\w+) = (0x[0-9a-fA-F]+|\\d+);").matcher(line);
            if (f.find() && type != null && !type.equals("styleable"))
                out.put(type + "/" + f.group(1), (int) Long.decode(f.group(2)).longValue());
        }
        return out;
    }

    /** The edits that aapt1 needs in the chosen library versions (../shared/BUILD.md). */
    static void fixLibraryRes(Path res) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path d : dirs.collect(Collectors.toList())) {
                Matcher v = Pattern.compile("-v(\\d+)").matcher(d.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) > 29) deleteTree(d);
            }
        }
        Map<String, String> macros = new HashMap<>();
        for (Path f : files(res, ".xml")) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files(res, ".xml")) {
            String s = read(f), o = s;
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*></id>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
            s = m.appendTail(sb).toString();
            s = s.replaceAll("<attr format=\"[^\"]+\" (name=\"android:[^\"]+\")", "<attr $1");
            s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            if (!s.equals(o)) write(f, s);
        }
    }

    /** Rewrites android.support.v4.app.Fragment* to androidx.fragment.app.Fragment* in each class. */
    static void jetify(Path jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) b = rewriteConstants(b);
                Path dest = out.resolve(e.getName());
                Files.createDirectories(dest.getParent());
                Files.write(dest, b);
            }
        }
    }

    static byte[] rewriteConstants(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: out.writeUTF(in.readUTF().replace("android/support/v4/app/Fragment", "androidx/fragment/app/Fragment")
                        .replace("android.support.v4.app.Fragment", "androidx.fragment.app.Fragment")); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                default: throw new IOException("constant tag " + tag);
            }
        }
        in.transferTo(out);
        return bo.toByteArray();
    }

    static List<Path> jarsOf(Path aar) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        if (Files.isDirectory(aar.resolve("libs"))) jars.addAll(files(aar.resolve("libs"), ".jar"));
        return jars;
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path dest = out.resolve(e.getName()).normalize();
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> files(Path dir, String suffix) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix) && Files.isRegularFile(p)).sorted().collect(Collectors.toList());
        }
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    static void write(Path p, String s) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
