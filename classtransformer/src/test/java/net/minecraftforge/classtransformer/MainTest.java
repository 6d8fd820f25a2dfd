/*
 * Tests the tool end to end. Each test builds small jars in a temporary directory and runs the
 * entry point, either in this process through run or in a child JVM through java. It then reads
 * the output jar back into an entry-ordered map and checks class fields, resource bytes and entry
 * order. First and Second differ only in suffix, so the order of their marks in the output shows
 * which one ran first. First.THREADS is static and shared by every test, so a test that counts
 * threads must clear it before running.
 */
package net.minecraftforge.classtransformer;

import static java.lang.constant.ConstantDescs.CD_Object;
import static java.lang.constant.ConstantDescs.CD_boolean;
import static java.lang.constant.ConstantDescs.CD_int;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.constant.ModuleDesc;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import joptsimple.OptionParser;
import net.minecraftforge.classtransformer.api.JarTransformer;
import net.minecraftforge.classtransformer.example.ExampleTransformer;
import net.minecraftforge.renamer.api.Renamer;

/**
 * Runs Main as the program does. The transformers below are found through META-INF/services, in
 * the order First, Plain, Second; the example plug-in is found too and skips these modules.
 */
public class MainTest {
    /**
     * JUnit injects a fresh directory for each test, so the fixed names used by out(), modJar and
     * jar never collide across tests.
     */
    @TempDir
    Path dir;

    /** Accepts the module "mod": adds a field to classes named A, appends to resources, drops drop.txt. */
    public static class First implements JarTransformer {
        /**
         * A concurrent set, because transformResource may be called from several worker threads at
         * once. Second inherits this same static set, so it collects the threads of both plug-ins,
         * and it keeps them from earlier tests until cleared.
         */
        static final Set<Thread> THREADS = ConcurrentHashMap.newKeySet();

        /**
         * Second overrides only this, so one body serves both plug-ins: the value names the added
         * field, the text appended to each resource and the extra file.
         */
        String suffix() {
            return "first";
        }

        @Override
        public boolean handlesModule(ModuleDesc module) {
            return module.name().equals("mod");
        }

        @Override
        public boolean handlesClass(ModuleDesc module, ClassDesc clazz) {
            // displayName is the simple name, so both a/A.class and META-INF/versions/11/a/A.class
            // match, while a.B does not and must come out unchanged.
            return clazz.displayName().equals("A");
        }

        @Override
        public ClassTransform transformClass(ModuleDesc module, ClassDesc clazz, ClassModel clazzModel) {
            // The end handler runs after the class's existing elements, so each plug-in appends
            // its field last; First then Second gives the field list [first, second].
            return ClassTransform.endHandler(builder -> builder.withField(suffix(), CD_int, 0));
        }

        @Override
        public Entry transformResource(ModuleDesc module, Entry entry) {
            THREADS.add(Thread.currentThread());
            // Returning null drops the entry, so drop.txt must be missing from the output.
            if (entry.name().equals("drop.txt")) return null;
            // Appends the suffix to the text using the default charset: "x" becomes "xfirst" after
            // First and "xfirstsecond" after Second.
            return new Entry(entry.name(), entry.time(), (new String(entry.data()) + suffix()).getBytes());
        }

        @Override
        public Collection<Entry> getExtras() {
            // One empty file per plug-in; the tests expect first.txt then second.txt after every
            // input entry.
            return List.of(new Entry(suffix() + ".txt", 0, new byte[0]));
        }
    }

    /**
     * Inherits every method and the THREADS set, so its output differs from First's only by the
     * word "second".
     */
    public static class Second extends First {
        @Override
        String suffix() {
            return "second";
        }
    }

    /**
     * Accepts "mod", where it claims no class, and "app", whose code it rewrites, which needs the class
     * hierarchy. Keeps the default transformResource and getExtras.
     */
    public static class Plain implements JarTransformer {
        @Override
        public boolean handlesModule(ModuleDesc module) {
            return module.name().equals("mod") || module.name().equals("app");
        }

        @Override
        public boolean handlesClass(ModuleDesc module, ClassDesc clazz) {
            // Returns true for every class of "app" and false for every class of "mod", so in
            // mod.jar this plug-in accepts the module but claims no class.
            return module.name().equals("app");
        }

        @Override
        public ClassTransform transformClass(ModuleDesc module, ClassDesc clazz, ClassModel clazzModel) {
            // Emits a nop before each element of every method body, so the code is rebuilt.
            // Rebuilding forces new stack maps, which for a merge of two types requires their
            // class hierarchy.
            return ClassTransform.transformingMethodBodies((code, element) -> code.nop().with(element));
        }
    }

    @Test
    void transformsClassesInLoadOrder() throws IOException {
        run("--input", modJar(), "--output", out());
        var out = read(out());
        assertEquals(List.of("first", "second"), fields(out.get("a/A.class")));
        assertEquals(List.of("first", "second"), fields(out.get("META-INF/versions/11/a/A.class")));
        // No plug-in claims a.B, so it is compared byte for byte with a freshly built copy of the
        // same input class.
        assertArrayEquals(clazz("a.B", CD_Object), out.get("a/B.class"));
    }

    @Test
    void transformsResourcesAndManifest() throws IOException {
        run("--input", modJar(), "--output", out());
        var out = read(out());
        assertEquals("xfirstsecond", new String(out.get("keep.txt")));
        // The manifest is also expected to pass through transformResource, collecting both
        // suffixes after its original text.
        assertEquals("Manifest-Version: 1.0\nfirstsecond", new String(out.get("META-INF/MANIFEST.MF")));
        assertFalse(out.containsKey("drop.txt"));
    }

    @Test
    void addsExtrasInTransformerOrder() throws IOException {
        run("--input", modJar(), "--output", out());
        var names = List.copyOf(read(out()).keySet());
        // read keeps the zip's entry order, so the last two names must be the extras, in plug-in
        // order.
        assertEquals(List.of("first.txt", "second.txt"), names.subList(names.size() - 2, names.size()));
    }

    @Test
    void libResolvesHierarchy() throws IOException {
        var base = ClassDesc.of("lib.Base");
        // LibA and LibB share only Base as superclass, and Base is known only from this jar.
        var lib = jar("lib.jar", Map.of("lib/Base.class", clazz("lib.Base", CD_Object),
            "lib/LibA.class", clazz("lib.LibA", base), "lib/LibB.class", clazz("lib.LibB", base)));
        // Returns one of two library types, so a rewritten stack map needs their common superclass.
        var type = MethodTypeDesc.of(CD_Object, ClassDesc.of("lib.LibA"), ClassDesc.of("lib.LibB"), CD_boolean);
        // Built without stack maps, so the input carries no frames and any rewrite must compute
        // them.
        var app = jar("app.jar", Map.of("app/App.class", ClassFile.of(ClassFile.StackMapsOption.DROP_STACK_MAPS).build(ClassDesc.of("app.App"),
            cb -> cb.withMethodBody("pick", type, ClassFile.ACC_STATIC, code -> {
                var other = code.newLabel();
                var end = code.newLabel();
                // Loads argument 0 (LibA) or argument 1 (LibB) depending on the boolean, so at the
                // end label the stack holds either type and its frame needs their common
                // superclass, Base.
                code.iload(2).ifeq(other).aload(0).goto_(end).labelBinding(other).aload(1).labelBinding(end).areturn();
            }))));
        // Without --lib, LibA cannot be resolved; the failure is expected two causes below the
        // IOException that run throws.
        var error = assertThrows(IOException.class, () -> run("--input", app, "--output", out()));
        assertTrue(error.getCause().getCause().getMessage().contains("Could not resolve class LibA"), error::toString);
        run("--input", app, "--output", out(), "--lib", lib);
        assertTrue(read(out()).containsKey("app/App.class"));
    }

    @Test
    void overwritesInputWithoutOutput() throws IOException {
        var mod = modJar();
        run("--input", mod);
        // first.txt is an extra, so finding it inside mod.jar proves the input file itself was
        // rewritten.
        assertTrue(read(mod).containsKey("first.txt"));
    }

    @Test
    void logsToConsoleAndFile() throws IOException {
        var log = dir.resolve("run.log");
        var console = run("--input", modJar(), "--output", out(), "--log", log);
        // Expects a console line naming each plug-in's class; the log file must then hold exactly
        // the same lines in the same order.
        assertTrue(console.contains("Transformer: null:" + First.class.getName()), console);
        assertEquals(console.lines().toList(), Files.readAllLines(log));
    }

    @Test
    void storesUncompressed() throws IOException {
        run("--input", modJar(), "--output", out(), "--store");
        try (var zip = new ZipFile(out().toFile())) {
            // Every entry, extras included, must use the STORED method, that is, no compression.
            assertTrue(zip.stream().allMatch(entry -> entry.getMethod() == ZipEntry.STORED));
        }
    }

    @Test
    void usesThreads() throws IOException {
        // Clears threads left by earlier tests, so the count covers this run only; one thread
        // means every transformResource call of First and Second ran on it.
        First.THREADS.clear();
        var console = run("--input", modJar(), "--output", out(), "--threads", 1);
        assertTrue(console.contains("threads: 1"), console);
        assertEquals(1, First.THREADS.size());
    }

    @Test
    void expandsCfgFiles() throws IOException {
        // The cfg file holds one argument per line.
        var cfg = Files.write(dir.resolve("args.cfg"), List.of("--input", modJar().toString(), "--output", out().toString()));
        run("--cfg", cfg);
        // deleteIfExists returns true only if the first run wrote out.jar; removing it lets the
        // second form, --cfg=path, be checked on its own.
        assertTrue(Files.deleteIfExists(out()));
        run("--cfg=" + cfg);
        assertTrue(Files.exists(out()));
        // A cfg path that does not exist is expected to fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> run("--cfg", dir.resolve("missing.cfg")));
    }

    @Test
    void helpPrintsVersionBanner() throws Exception {
        var out = java(0, "--help")[0];
        // The banner's version comes from the project.version system property set for the test
        // JVM; it must be the first line of stdout.
        assertTrue(out.startsWith("Class Transformer v" + System.getProperty("project.version") + System.lineSeparator()), out);
        assertTrue(out.contains("--input"), out);
    }

    @Test
    void copiesWhenNoTransformerAccepts() throws IOException {
        var input = jar("nobody.jar", Map.of("a/A.class", clazz("a.A", CD_Object)));
        var console = run("--input", input, "--output", out());
        // mod.jar is not used here, so no module matches any plug-in; each one must be logged as
        // skipped.
        for (var skipped : List.of(First.class, Plain.class, Second.class))
            assertTrue(console.contains("Skipped Transformer: null:" + skipped.getName()), console);
        // With nothing transformed, the output must equal the input byte for byte, not a re-zipped
        // copy.
        assertArrayEquals(Files.readAllBytes(input), Files.readAllBytes(out()));
    }

    @Test
    void reportsErrors() throws Exception {
        // An unknown option must exit with 1 and print an error plus the usage text, which lists
        // --input, to stderr.
        var unknown = java(1, "--bogus")[1];
        assertTrue(unknown.startsWith("Error: ") && unknown.contains("--input"), unknown);
        assertTrue(java(1, "--output", "out.jar")[1].startsWith("Error: Missing required option(s) [input]"));

        // An empty directory as input is expected to fail with IllegalStateException rather than
        // produce an output.
        var error = assertThrows(IllegalStateException.class, () -> run("--input", Files.createDirectory(dir.resolve("empty"))));
        assertTrue(error.getMessage().startsWith("Failed to find expected module"));
    }

    @Test
    void examplePluginOnModulePath() throws Exception {
        // The file name without .jar equals the module name ExampleTransformer accepts, and the
        // class sits in its package.
        var api = jar("net.minecraftforge.classtransformer.api.jar", Map.of(
            "net/minecraftforge/classtransformer/api/Api.class", clazz("net.minecraftforge.classtransformer.api.Api", CD_Object),
            "META-INF/maven/pom.xml", new byte[0]));
        // Runs in a child JVM so that the example plug-in is loaded from the module path.
        java(0, "--input", api, "--output", out());
        var entries = read(out());
        assertEquals(List.of("TRANSFORMED"), fields(entries.get("net/minecraftforge/classtransformer/api/Api.class")));
        assertFalse(entries.containsKey("META-INF/maven/pom.xml"));
        assertTrue(entries.containsKey("META-INF/transformed.txt"));
    }

    /** Runs Main in this process; returns what it printed to the console. */
    private static String run(Object... args) throws IOException {
        var console = new ByteArrayOutputStream();
        var stdout = System.out;
        // Autoflush makes every println reach the buffer before it is read. The finally block
        // restores the real stream even when main throws, so later tests print normally.
        System.setOut(new PrintStream(console, true));
        try {
            Main.main(Stream.of(args).map(String::valueOf).toArray(String[]::new));
        } finally {
            System.setOut(stdout);
        }
        return console.toString();
    }

    /** Starts the tool as the README does, on the module path with the example plug-in; returns stdout and stderr. */
    private String[] java(int exit, Object... args) throws Exception {
        var modulePath = new ArrayList<String>();
        for (var type : List.of(Main.class, JarTransformer.class, Renamer.class, OptionParser.class, ExampleTransformer.class))
            modulePath.add(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        var command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(), "-p", String.join(File.pathSeparator, modulePath),
            "-m", "net.minecraftforge.classtransformer/" + Main.class.getName()));
        Stream.of(args).map(String::valueOf).forEach(command::add);
        var stdout = dir.resolve("stdout");
        var stderr = dir.resolve("stderr");
        // Output goes to files rather than pipes, so the child cannot block on a full pipe while
        // waitFor waits.
        var process = new ProcessBuilder(command).redirectOutput(stdout.toFile()).redirectError(stderr.toFile()).start();
        int code = process.waitFor();
        var output = new String[] {Files.readString(stdout), Files.readString(stderr)};
        // A wrong exit code fails with the child's stderr as the message.
        assertEquals(exit, code, output[1]);
        return output;
    }

    private Path out() {
        return dir.resolve("out.jar");
    }

    private Path modJar() throws IOException {
        // Map.of has no fixed iteration order, so the entry order inside this jar is not fixed;
        // the tests rely only on the extras coming last. Each text file holds "x", and the class A
        // appears both plain and under META-INF/versions/11.
        return jar("mod.jar", Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(),
            "a/A.class", clazz("a.A", CD_Object), "META-INF/versions/11/a/A.class", clazz("a.A", CD_Object),
            "a/B.class", clazz("a.B", CD_Object), "keep.txt", "x".getBytes(), "drop.txt", "x".getBytes()));
    }

    private static byte[] clazz(String name, ClassDesc superclass) {
        // Builds an empty class with the given superclass and no members; tests compare output
        // with this output byte for byte.
        return ClassFile.of().build(ClassDesc.of(name), builder -> builder.withSuperclass(superclass));
    }

    private static List<String> fields(byte[] data) {
        // Returns the field names in declaration order, which is the order the transformers added
        // them.
        return ClassFile.of().parse(data).fields().stream().map(field -> field.fieldName().stringValue()).toList();
    }

    private Path jar(String name, Map<String, byte[]> entries) throws IOException {
        var file = dir.resolve(name);
        // Writes only file entries, with no directory entries, and replaces any earlier file of
        // the same name.
        try (var out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (var entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return file;
    }

    private static Map<String, byte[]> read(Path file) throws IOException {
        // LinkedHashMap keeps the zip's entry order, which the ordering assertions depend on; a
        // repeated name would keep only its last data.
        var entries = new LinkedHashMap<String, byte[]>();
        try (var zip = new ZipFile(file.toFile())) {
            for (var entry : Collections.list(zip.entries()))
                entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
        }
        return entries;
    }
}
