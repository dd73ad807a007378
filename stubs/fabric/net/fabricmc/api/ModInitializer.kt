// Stand-in for Fabric Loader's API (net.fabricmc.api.ModInitializer), which no registry here
// serves. Compiled beside the mod and left out of the mod jar; the real loader provides it.
package net.fabricmc.api

/**
 * A mod's main entrypoint, created and called once when the server loads the mod.
 */
interface ModInitializer {
    fun onInitialize()
}
