/**
 * Example plug-in: see {@link net.minecraftforge.classtransformer.example.ExampleTransformer}.
 */
module net.minecraftforge.classtransformer.example {
    requires net.minecraftforge.classtransformer.api;

    // Registers ExampleTransformer as a JarTransformer service, so ServiceLoader finds it on the
    // module path.
    provides net.minecraftforge.classtransformer.api.JarTransformer with net.minecraftforge.classtransformer.example.ExampleTransformer;
}
