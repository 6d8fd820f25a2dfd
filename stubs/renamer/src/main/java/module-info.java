/**
 * Stand-in for the renamer library, which no registry serves: only what this project calls.
 */
module net.minecraftforge.renamer {
    exports net.minecraftforge.renamer.api;
}
