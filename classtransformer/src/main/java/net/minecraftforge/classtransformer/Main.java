/*
 * Command-line entry point that transforms one modular jar in place or into a new file. Arguments
 * are first expanded from --cfg files, then parsed with jopt-simple. Each message goes to stdout
 * and, if --log is given, to that file too. The jar must yield exactly one module. JarTransformer
 * services found through ServiceLoader are kept only if they accept that module. The kept services
 * are wrapped in a JarTransformerWrapper that the renamer runs over the jar; when none apply, the
 * file is copied unchanged.
 */
package net.minecraftforge.classtransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Consumer;

import joptsimple.AbstractOptionSpec;
import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.OptionSpecBuilder;

import net.minecraftforge.classtransformer.api.JarTransformer;
import net.minecraftforge.renamer.api.Renamer;

import org.jspecify.annotations.Nullable;

public final class Main {
    static void main(String[] args) throws IOException {
        // Declared outside the try so the finally block can close it.
        PrintStream logFile = null;
        var parser = new OptionParser();
        try {
            OptionSpec<File>                inputSpec    = parser.accepts("input",   "Input jar file"           ).withRequiredArg().ofType(File.class).required();
            ArgumentAcceptingOptionSpec<File> outputSpec   = parser.accepts("output",  "Output jar file, if unspecified, overwrites input").withRequiredArg().ofType(File.class);
            ArgumentAcceptingOptionSpec<File> logSpec      = parser.accepts("log",     "File to log data to, optional, defaults to System.out").withRequiredArg().ofType(File.class);
            ArgumentAcceptingOptionSpec<File> libSpec      = parser.acceptsAll(List.of("lib", "e"), "Additional library to use for inheritance").withRequiredArg().ofType(File.class);
            // The default is read from the runtime when the parser is built. For example, on an
            // eight-core machine an absent --threads gives 8.
            ArgumentAcceptingOptionSpec<Integer> threadsSpec  = parser.accepts("threads", "Number of threads to use, defaults to processor count.").withRequiredArg().ofType(Integer.class).defaultsTo(Runtime.getRuntime().availableProcessors());
            OptionSpecBuilder               storeSpec    = parser.accepts("store"  , "Disables compression, this is designed to produce stable output archives no matter what zlib implementation the user has installed");
            AbstractOptionSpec<Void>        helpSpec     = parser.accepts("help",    "Prints help and exits").forHelp();

            OptionSet options;
            try {
                // --cfg files are expanded before parsing, so their lines are validated like any
                // other arguments.
                options = parser.parse(expandArgs(args));
            } catch (OptionException ex) {
                System.err.println("Error: " + ex.getMessage());
                System.err.println();
                parser.printHelpOn(System.err);
                System.exit(1);
                // Unreachable after exit, but the return lets the compiler treat options as
                // assigned on every path that follows.
                return;
            }

            // Empty lines are dropped by both this logger and the file-backed one below.
            Consumer<String> log = line -> {
                if (!line.isEmpty()) System.out.println(line);
            };

            if (options.has(logSpec)) {
                // System.out is captured now, so the combined logger keeps writing to this stream.
                var out = System.out;
                var logStream = new PrintStream(new FileOutputStream(options.valueOf(logSpec)));
                logFile = logStream;
                log = line -> {
                    if (!line.isEmpty()) {
                        out.println(line);
                        logStream.println(line);
                    }
                };
            }

            // The version is logged before the help check, so --help output is also preceded by
            // it.
            log.accept("Class Transformer v" + getVersion());

            if (options.has(helpSpec)) {
                parser.printHelpOn(System.out);
                return;
            }

            Renamer.Builder renamerBuilder = Renamer.builder();
            renamerBuilder.logger(log);

            log.accept("log: " + (options.has(logSpec) ? options.valueOf(logSpec).getAbsolutePath() : "null"));

            var inputF = options.valueOf(inputSpec);
            log.accept("input: " + inputF.getAbsolutePath());

            // Without --output, the input path is both source and destination, so --input a.jar
            // rewrites a.jar.
            var outputF = options.has(outputSpec) ? options.valueOf(outputSpec) : inputF;
            log.accept("output: " + outputF.getAbsolutePath());

            log.accept("threads: " + options.valueOf(threadsSpec));
            renamerBuilder.threads(options.valueOf(threadsSpec));

            if (options.has(storeSpec)) {
                log.accept("Store: True");
                renamerBuilder.store();
            } else {
                log.accept("Store: False");
            }

            // Exactly one module must come out of the input; its descriptor is what handlesModule
            // sees, and its name is what every transformer is run against.
            Set<ModuleReference> modules = ModuleFinder.of(inputF.toPath()).findAll();
            if (modules.size() != 1)
                throw new IllegalStateException("Failed to find expected module from input file, found " + modules.size() + " but expected exactly 1");

            var module = modules.iterator().next();
            log.accept("Target Module: " + module.descriptor().toNameAndVersion());

            var transformers = new ArrayList<JarTransformer>();
            // ServiceLoader instantiates providers lazily in next(), so failures to load a
            // provider, like exceptions from handlesModule, are caught here and abort the run with
            // the cause attached.
            var services = ServiceLoader.load(JarTransformer.class).iterator();
            while (services.hasNext()) {
                try {
                    var service = services.next();
                    if (service.handlesModule(module)) {
                        transformers.add(service);
                        log.accept("Transformer: " + service.getClass().getModule().getName() + ":" + service.getClass().getName());
                    } else {
                        log.accept("Skipped Transformer: " + service.getClass().getModule().getName() + ":" + service.getClass().getName());
                    }
                } catch (Throwable t) {
                    throw new IllegalStateException("Could not load JarTransformer service", t);
                }
            }

            // The renamer is only built when at least one transformer applies.
            if (!transformers.isEmpty()) {
                // The nested try-with-resources closes the renamer before the resolver, so the
                // module readers stay open for the whole run.
                try (var resolver = new ModulePathClassResolver()) {
                    if (options.has(libSpec)) {
                        for (var lib : options.valuesOf(libSpec)) {
                            log.accept("lib: " + lib.getAbsolutePath());
                            // Libraries are added in command-line order; since the resolver keeps
                            // the first module seen for each package, an earlier --lib wins a
                            // package clash.
                            resolver.add(lib.toPath());
                        }
                    }

                    renamerBuilder.add(new JarTransformerWrapper(module.descriptor().name(), transformers, resolver.createResolver()));

                    try (var renamer = renamerBuilder.build()) {
                        renamer.run(inputF, outputF);
                    }
                }
            } else {
                log.accept("No transformers, copying file to output");
                // REPLACE_EXISTING lets the copy overwrite an existing output file.
                Files.copy(inputF.toPath(), outputF.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // The --log file is closed on every way out: normal end, --help or an exception.
            if (logFile != null) logFile.close();
        }
    }

    /* Expands --cfg arguments (either "--cfg=path" or "--cfg path") with the contents of the given file.
     * Each line of the file is added as a single argument. So if --lib is split across lines:
     * --lib
     * some/library.jar
     * it will invoke with:
     * "--lib" "some/library.jar"
     *
     * Relative paths are resolved against the current working directory.
     */
    private static @Nullable String[] expandArgs(String[] args) throws IOException {
        // For example, with args ["--cfg=a.txt", "--threads", "4"] and a.txt holding the lines
        // "--input" and "x.jar", the result is ["--input", "x.jar", "--threads", "4"]. Lines read
        // from a file are added as they are, so a --cfg inside a config file is not expanded
        // again.
        var params = new ArrayList<String>(args.length);
        for (int x = 0; x < args.length;) {
            if (args[x].startsWith("--cfg")) {
                String path;
                if (args[x].startsWith("--cfg=")) {
                    // Six characters skip the "--cfg=" prefix.
                    path = args[x].substring(6);
                } else {
                    if (args.length <= x+1) {
                        throw new IllegalArgumentException("Must specify a file when using --cfg argument.");
                    }
                    // The pre-increment consumes the path argument, and the x++ at the loop's end
                    // then moves past it.
                    path = args[++x];
                }
                var file = Path.of(path);
                if (Files.exists(file)) {
                    try (var stream = Files.lines(file)) {
                        stream.forEach(params::add);
                    } catch (IOException e) {
                        throw new RuntimeException("error: Failed to read config file '" + path + "'", e);
                    }
                } else {
                    throw new IllegalArgumentException("error: missing config '" + path + "'");
                }
            } else {
                params.add(args[x]);
            }
            x++;
        }

        return params.toArray(new String[0]);
    }

    private static String getVersion() {
        // The descriptor is null when Main runs in the unnamed module, as on the class path, and
        // the version is absent when the module records none; both cases report UNKNOWN.
        ModuleDescriptor desc = Main.class.getModule().getDescriptor();

        if (desc == null)
            return "UNKNOWN";

        return desc.version().map(ModuleDescriptor.Version::toString).orElse("UNKNOWN");
    }
}
