// Stand-in for the renamer library, which no registry serves: only what this project calls.
package net.minecraftforge.renamer.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraftforge.renamer.api.Transformer.ClassEntry;
import net.minecraftforge.renamer.api.Transformer.Entry;
import net.minecraftforge.renamer.api.Transformer.ManifestEntry;
import net.minecraftforge.renamer.api.Transformer.ResourceEntry;

/**
 * Passes every entry of a jar through the transformers, in the order added, on a pool of threads,
 * then writes the entries that remain, in input order, followed by the transformers' extras.
 */
public final class Renamer implements AutoCloseable {
    private final Consumer<String> logger;
    private final boolean store;
    private final List<Transformer> transformers;
    private final ExecutorService pool;

    private Renamer(Builder builder) {
        this.logger = builder.logger;
        this.store = builder.store;
        this.transformers = List.copyOf(builder.transformers);
        this.pool = Executors.newFixedThreadPool(builder.threads);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The whole input is read and processed before the output is opened, so the output may be the
     * input, and a failure leaves it untouched.
     */
    public void run(File input, File output) throws IOException {
        var tasks = new ArrayList<Callable<Entry>>();
        try (var zip = new ZipFile(input)) {
            for (var zipEntry : Collections.list(zip.entries())) {
                if (zipEntry.isDirectory()) continue;
                String name = zipEntry.getName();
                long time = zipEntry.getTime();
                byte[] data;
                try (var in = zip.getInputStream(zipEntry)) {
                    data = in.readAllBytes();
                }
                Entry entry = name.equals(ManifestEntry.NAME) ? ManifestEntry.create(time, data)
                    : name.endsWith(".class") ? ClassEntry.create(name, time, data)
                    : ResourceEntry.create(name, time, data);
                tasks.add(() -> process(entry));
            }
        }
        this.logger.accept("Processing " + tasks.size() + " entries of " + input);

        var entries = new ArrayList<Entry>();
        try {
            for (var future : this.pool.invokeAll(tasks)) {
                var entry = future.get();
                if (entry != null) entries.add(entry);
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException("Failed to process " + input, e);
        }
        for (var transformer : this.transformers)
            entries.addAll(transformer.getExtras());

        this.logger.accept("Writing " + entries.size() + " entries to " + output);
        try (var out = new ZipOutputStream(new FileOutputStream(output))) {
            for (var entry : entries) {
                var zipEntry = new ZipEntry(entry.getName());
                zipEntry.setTime(entry.getTime());
                if (this.store) {
                    var crc = new CRC32();
                    crc.update(entry.getData());
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(entry.getData().length);
                    zipEntry.setCrc(crc.getValue());
                }
                out.putNextEntry(zipEntry);
                out.write(entry.getData());
                out.closeEntry();
            }
        }
    }

    /** Returns null once a transformer drops the entry. */
    private Entry process(Entry entry) {
        for (var transformer : this.transformers) {
            entry = switch (entry) {
                case ClassEntry e -> transformer.process(e);
                case ManifestEntry e -> transformer.process(e);
                case ResourceEntry e -> transformer.process(e);
            };
            if (entry == null) return null;
        }
        return entry;
    }

    @Override
    public void close() {
        this.pool.close();
    }

    public static final class Builder {
        private Consumer<String> logger = System.out::println;
        private int threads = Runtime.getRuntime().availableProcessors();
        private boolean store;
        private final List<Transformer> transformers = new ArrayList<>();

        private Builder() {}

        public Builder logger(Consumer<String> logger) {
            this.logger = logger;
            return this;
        }

        public Builder threads(int threads) {
            this.threads = threads;
            return this;
        }

        /** Entries are written uncompressed. */
        public Builder store() {
            this.store = true;
            return this;
        }

        public Builder add(Transformer transformer) {
            this.transformers.add(transformer);
            return this;
        }

        public Renamer build() {
            return new Renamer(this);
        }
    }
}
