/**
 * API for class-level bytecode modification.
 *
 * @see net.minecraftforge.classtransformer.api.ClassFileTransformer
 * @see net.minecraftforge.classtransformer.api.JarTransformer
 */
module net.minecraftforge.classtransformer.api {
    // Annotations are needed only at compile time; transitive passes them on to consumers.
    requires transitive static org.jspecify;
    exports net.minecraftforge.classtransformer.api;
}
