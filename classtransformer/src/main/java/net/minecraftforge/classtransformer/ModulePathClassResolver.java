/*
 * Supplies class bytes from library jars to the ClassFile API's hierarchy resolver. add indexes
 * each package of each module found at a path to its ModuleReference. A ModuleReader is opened
 * lazily the first time a class from that module is looked up. createResolver falls back to the
 * JDK's default resolver and caches results. Every add call is meant to precede lookups, because
 * the package map is a plain HashMap. close shuts every reader that lookups opened.
 */
package net.minecraftforge.classtransformer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.constant.ClassDesc;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

final class ModulePathClassResolver implements Closeable {
    private final HashMap<String, ModuleReference> packages = new HashMap<>();
    /**
     * computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent lookups open each module's
     * reader at most once.
     */
    private final ConcurrentHashMap<ModuleReference, ModuleReader> readers = new ConcurrentHashMap<>();

    void add(Path path) {
        for (var module : ModuleFinder.of(path).findAll()) {
            for (String pkg : module.descriptor().packages()) {
                // The first module seen for a package wins: if libraries A and B both contain
                // package p, classes in p are read only from A.
                this.packages.putIfAbsent(pkg, module);
            }
        }
    }

    ClassHierarchyResolver createResolver() {
        // A null stream from findClass lets the default resolver answer instead. The cache wraps
        // both resolvers, so each class is resolved at most once per resolver.
        return ClassHierarchyResolver.ofResourceParsing(this::findClass)
                .orElse(ClassHierarchyResolver.defaultResolver())
                .cached(ConcurrentHashMap::new);
    }

    private @Nullable InputStream findClass(ClassDesc classDesc) {
        var module = this.packages.get(classDesc.packageName());
        // Classes whose package no added library provides are left to the fallback resolver.
        if (module == null) return null;

        var reader = this.readers.computeIfAbsent(module, ModulePathClassResolver::open);

        try {
            var desc = classDesc.descriptorString();
            // A descriptor such as "Lcom/x/Y;" loses its leading L and trailing semicolon, giving
            // the resource name "com/x/Y.class".
            var classResourceName = desc.substring(1, desc.length() - 1) + ".class";
            // An empty Optional means the package is known but the class is not in that module,
            // which also ends in the fallback.
            return reader.open(classResourceName).orElse(null);
        } catch (IOException e) {
            // The checked exception is wrapped because the method is used as a function reference
            // that cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    private static ModuleReader open(ModuleReference module) {
        try {
            return module.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Every reader is closed even if earlier ones fail. A single failure is rethrown as it is,
        // and several are attached as suppressed exceptions to one IOException.
        ArrayList<IOException> exceptions = new ArrayList<>();
        for (var reader : this.readers.values()) {
            try {
                reader.close();
            } catch (IOException e) {
                exceptions.add(e);
            }
        }

        if (exceptions.isEmpty()) return;
        if (exceptions.size() == 1) throw exceptions.getFirst();

        var error = new IOException("Failed to close modules");
        for (var e : exceptions) {
            error.addSuppressed(e);
        }

        throw error;
    }
}
