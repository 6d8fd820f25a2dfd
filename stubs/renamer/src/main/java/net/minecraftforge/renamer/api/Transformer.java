// Stand-in for the renamer library, which no registry serves: only what this project calls.
package net.minecraftforge.renamer.api;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Processes the entries of a jar. A null result drops the entry.
 */
public interface Transformer {
    ClassEntry process(ClassEntry entry);

    ManifestEntry process(ManifestEntry entry);

    ResourceEntry process(ResourceEntry entry);

    /** Entries added after the processed ones. */
    Collection<? extends Entry> getExtras();

    abstract sealed class Entry permits ClassEntry, ManifestEntry, ResourceEntry {
        private final String name;
        private final long time;
        private final byte[] data;

        private Entry(String name, long time, byte[] data) {
            this.name = name;
            this.time = time;
            this.data = data;
        }

        public String getName() {
            return this.name;
        }

        public long getTime() {
            return this.time;
        }

        public byte[] getData() {
            return this.data;
        }
    }

    final class ClassEntry extends Entry {
        private static final Pattern VERSIONED = Pattern.compile("META-INF/versions/(\\d+)/(.+)\\.class");
        private final String className;
        private final int version;

        private ClassEntry(String name, long time, byte[] data) {
            super(name, time, data);
            var matcher = VERSIONED.matcher(name);
            boolean versioned = matcher.matches();
            this.className = versioned ? matcher.group(2) : name.substring(0, name.length() - ".class".length());
            this.version = versioned ? Integer.parseInt(matcher.group(1)) : -1;
        }

        /** @param name the full entry name */
        public static ClassEntry create(String name, long time, byte[] data) {
            return new ClassEntry(name, time, data);
        }

        /** Creates the entry META-INF/versions/{@code version}/{@code className}.class. */
        public static ClassEntry create(String className, long time, byte[] data, int version) {
            return new ClassEntry("META-INF/versions/" + version + '/' + className + ".class", time, data);
        }

        /** The internal name, without the multi-release prefix. */
        public String getClassName() {
            return this.className;
        }

        public boolean isMultiRelease() {
            return this.version >= 0;
        }

        public int getVersion() {
            return this.version;
        }
    }

    final class ManifestEntry extends Entry {
        public static final String NAME = "META-INF/MANIFEST.MF";

        private ManifestEntry(long time, byte[] data) {
            super(NAME, time, data);
        }

        public static ManifestEntry create(long time, byte[] data) {
            return new ManifestEntry(time, data);
        }
    }

    final class ResourceEntry extends Entry {
        private ResourceEntry(String name, long time, byte[] data) {
            super(name, time, data);
        }

        public static ResourceEntry create(String name, long time, byte[] data) {
            return new ResourceEntry(name, time, data);
        }
    }
}
