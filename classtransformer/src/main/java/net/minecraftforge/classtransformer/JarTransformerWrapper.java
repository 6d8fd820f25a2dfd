/*
 * Adapts a list of JarTransformer services to the renamer's Transformer interface, with one module
 * name and one class hierarchy resolver fixed at construction and shared by every call. For a
 * class entry, each transformer that claims the class contributes a ClassTransform. The class
 * bytes are parsed at most once, and only if some transformer claims the class. The contributed
 * transforms are chained in list order, and the class is re-encoded only when at least one real
 * transform was returned. Manifest and resource entries pass through every transformer's
 * transformResource in turn, and extras from all transformers are collected as new resource
 * entries.
 */
package net.minecraftforge.classtransformer;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.constant.ClassDesc;
import java.lang.constant.ModuleDesc;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraftforge.classtransformer.api.JarTransformer;
import net.minecraftforge.renamer.api.Transformer;

import org.jspecify.annotations.Nullable;

final class JarTransformerWrapper implements Transformer {
    private final List<JarTransformer> transformers;
    private final ModuleDesc moduleDesc;
    private final ClassFile classFile;

    JarTransformerWrapper(String moduleName, List<JarTransformer> transformers, ClassHierarchyResolver resolver) {
        this.transformers = transformers;
        this.moduleDesc = ModuleDesc.of(moduleName);
        // The resolver lets the ClassFile API find supertypes it cannot see in the class itself,
        // which it needs when transformClass rebuilds stack maps.
        this.classFile = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(resolver));
    }

    @Override
    public ClassEntry process(ClassEntry entry) {
        // The entry's class name is read as an internal, slash-separated name such as "a/b/C".
        ClassDesc classDesc = ClassDesc.ofInternalName(entry.getClassName());

        // ACCEPT_ALL works as a "no change" marker, checked by identity below.
        ClassTransform classTransform = ClassTransform.ACCEPT_ALL;
        ClassModel classModel = null;

        for (JarTransformer transformer : this.transformers) {
            if (!transformer.handlesClass(this.moduleDesc, classDesc))
                continue;

            if (classModel == null) {
                classModel = this.classFile.parse(entry.getData());
            }

            var returnedTransform = transformer.transformClass(this.moduleDesc, classDesc, classModel);
            // Transformers that return ACCEPT_ALL are left out of the chain, so a class that every
            // claiming transformer leaves alone still counts as unchanged.
            if (returnedTransform != ClassTransform.ACCEPT_ALL)
                classTransform = classTransform.andThen(returnedTransform);
        }

        // If the transform is still ACCEPT_ALL, the original entry is returned with its bytes
        // untouched. classModel may be null at this point, and it is only non-null on the path
        // that goes past this check.
        if (classTransform == ClassTransform.ACCEPT_ALL)
            return entry;

        var transformed = this.classFile.transformClass(classModel, classTransform);
        // Multi-release entries are rebuilt with their version passed to create; others are
        // rebuilt from the entry's name.
        if (entry.isMultiRelease())
            return ClassEntry.create(entry.getClassName(), entry.getTime(), transformed, entry.getVersion());

        return ClassEntry.create(entry.getName(), entry.getTime(), transformed);
    }

    @Override
    public @Nullable ManifestEntry process(ManifestEntry entry) {
        var original = new JarTransformer.Entry(entry.getName(), entry.getTime(), entry.getData());
        var transformed = process(original);
        // Identity comparison means the original ManifestEntry comes back unchanged unless some
        // transformer returned a new object. The name is not passed to create, so any renamed name
        // is dropped.
        if (transformed == original) return entry;
        if (transformed == null) return null;
        return ManifestEntry.create(transformed.time(), transformed.data());
    }

    @Override
    public @Nullable ResourceEntry process(ResourceEntry entry) {
        var original = new JarTransformer.Entry(entry.getName(), entry.getTime(), entry.getData());
        var transformed = process(original);
        if (transformed == original) return entry;
        if (transformed == null) return null;
        return ResourceEntry.create(transformed.name(), transformed.time(), transformed.data());
    }

    /**
     * Each transformer receives the previous one's output. If a transformer returns null, the
     * entry is dropped and later transformers are not called. For example, with three transformers
     * where the second returns null, the third never runs. With an empty list, the original object
     * is returned.
     */
    private JarTransformer.@Nullable Entry process(JarTransformer.Entry original) {
        JarTransformer.Entry transformed = original;
        for (JarTransformer transformer : this.transformers) {
            transformed = transformer.transformResource(this.moduleDesc, transformed);
            if (transformed == null) return null;
        }

        return transformed;
    }

    @Override
    public Collection<? extends Entry> getExtras() {
        // Extras from all transformers are gathered in list order, and duplicate names are not
        // merged.
        var ret = new ArrayList<ResourceEntry>();
        for (JarTransformer transformer : this.transformers) {
            for (var extra : transformer.getExtras()) {
                ret.add(ResourceEntry.create(extra.name(), extra.time(), extra.data()));
            }
        }
        return ret;
    }
}
