package net.minecraftforge.classtransformer.api;

import java.lang.constant.ModuleDesc;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Transformer for the contents of JAR files.
 */
public interface JarTransformer extends ClassFileTransformer {
    /**
     * Transform a file within an archive.
     *
     * @param module The module containing the resource.
     * @param entry  File entry of the jar to transform.
     * @return Transformed {@link Entry}, or {@code null}.
     */
    default @Nullable Entry transformResource(final ModuleDesc module, final Entry entry) {
        // By default every resource passes through unchanged.
        return entry;
    }

    /**
     * Additional {@link Entry} instances to add to the transformed jar.
     */
    default Collection<Entry> getExtras() {
        return List.of();
    }

    /**
     * Record equality compares the data array by identity, not content, and the array is stored as
     * given.
     */
    public static record Entry(String name, long time, byte[] data) {}
}
