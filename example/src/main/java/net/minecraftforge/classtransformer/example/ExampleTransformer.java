/*
 * A plug-in whose handlesModule accepts only the module whose name equals PACKAGE. Inside that
 * module, handlesClass accepts classes whose package is exactly PACKAGE, so subpackages are left
 * unchanged. Every resource passes through transformResource, which either drops it or returns it
 * unchanged, and getExtras adds one fixed file.
 */
package net.minecraftforge.classtransformer.example;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.ModuleDesc;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import net.minecraftforge.classtransformer.api.JarTransformer;

import org.jspecify.annotations.Nullable;

/**
 * Patches the API's jar: each class of its package gains a {@code public static final boolean TRANSFORMED}
 * field, the Maven metadata under META-INF/maven/ is dropped, and META-INF/transformed.txt is added.
 */
public final class ExampleTransformer implements JarTransformer {
    /**
     * Used both as the module name and as the package name.
     */
    private static final String PACKAGE = "net.minecraftforge.classtransformer.api";

    @Override
    public boolean handlesModule(ModuleDesc module) {
        return module.name().equals(PACKAGE);
    }

    @Override
    public boolean handlesClass(ModuleDesc module, ClassDesc clazz) {
        // packageName is the exact package, so a class in
        // net.minecraftforge.classtransformer.api.sub does not match.
        return clazz.packageName().equals(PACKAGE);
    }

    @Override
    public ClassTransform transformClass(ModuleDesc module, ClassDesc clazz, ClassModel clazzModel) {
        return ClassTransform.endHandler(builder -> builder.withField("TRANSFORMED", ConstantDescs.CD_boolean,
            ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC | ClassFile.ACC_FINAL));
    }

    @Override
    public @Nullable Entry transformResource(ModuleDesc module, Entry entry) {
        // Returns the same entry object for every other name, leaving its name, time and data as
        // they were.
        return entry.name().startsWith("META-INF/maven/") ? null : entry;
    }

    @Override
    public Collection<Entry> getExtras() {
        // Time 0 and fixed UTF-8 text, so the added entry is the same on every run.
        return List.of(new Entry("META-INF/transformed.txt", 0, "Transformed by the example plug-in\n".getBytes(StandardCharsets.UTF_8)));
    }
}
