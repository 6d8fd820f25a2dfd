/**
 * Command-line tool that runs the {@link net.minecraftforge.classtransformer.api.JarTransformer} plug-ins over a jar.
 */
module net.minecraftforge.classtransformer {
    requires net.minecraftforge.classtransformer.api;
    requires net.minecraftforge.renamer;
    requires jopt.simple;

    uses net.minecraftforge.classtransformer.api.JarTransformer;
}
