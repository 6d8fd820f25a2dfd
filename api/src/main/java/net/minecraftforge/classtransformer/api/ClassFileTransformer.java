package net.minecraftforge.classtransformer.api;

import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.constant.ClassDesc;
import java.lang.constant.ModuleDesc;
import java.lang.module.ModuleReference;

/**
 * Transformer for class files.
 * <p>
 * Implementations are asked through {@link #handlesModule(ModuleReference)} and {@link #handlesClass(ModuleDesc, ClassDesc)} whether they handle a class,
 * and supply the transform for it through {@link #transformClass(ModuleDesc, ClassDesc, ClassModel)}.
 * <p>
 * The interface receives a {@link ClassModel} representing the contents of the class file and returns a {@link ClassTransform} to apply to it.
 */
public interface ClassFileTransformer {
    /** @see #handlesModule(ModuleDesc) */
    default boolean handlesModule(ModuleReference moduleRef) {
        // Only the descriptor's name is passed on, so the reference's version, packages and
        // location are dropped. An implementor of the ModuleDesc form therefore gives the same
        // answer for every reference with that name.
        return handlesModule(ModuleDesc.of(moduleRef.descriptor().name()));
    }

    /** @see #handlesClass(ModuleDesc, ClassDesc) */
    boolean handlesModule(ModuleDesc module);

    /**
     * Requests that the specified {@code class} inside of the specified {@code module} be considered as a potential match for {@link #transformClass(ModuleDesc, ClassDesc, ClassModel)}.
     * @param module The module containing the class
     * @param clazz The class to be potentially transformed
     * @return {@code true} if the class should be transformed, {@code false} if the class should not be transformed
     */
    boolean handlesClass(ModuleDesc module, ClassDesc clazz);

    /**
     * Creates the {@link ClassTransform} to apply to the class.
     * @param module The module containing the class to be transformed
     * @param clazz The class to be transformed
     * @param clazzModel The model representing the {@code clazz}
     * @return A new {@link ClassTransform} to apply
     */
    ClassTransform transformClass(ModuleDesc module, ClassDesc clazz, ClassModel clazzModel);
}
