// Stand-in for a Minecraft dedicated server running Fabric Loader, which can't be had here. It
// does the host's part only: loads the mods named by fabric.mod.json and hands console lines to
// the mod's command. Left out of the mod jar.
package net.fabricmc.loader

import com.fasterxml.jackson.databind.ObjectMapper
import cyou.ph4n70m.security.fabric.SecurityCommand
import net.fabricmc.api.ModInitializer
import kotlin.system.exitProcess

object ServerStandIn {
    private const val CONSOLE = "Server"

    /**
     * Creates each "main" entrypoint of every fabric.mod.json on the classpath and initialises it.
     */
    fun loadMods(): List<ModInitializer> {
        val mapper = ObjectMapper()
        return javaClass.classLoader.getResources("fabric.mod.json").toList().flatMap { url ->
            val descriptor = url.openStream().use { mapper.readTree(it) }
            println("Loading mod ${descriptor.path("id").asText()} ${descriptor.path("version").asText()}")
            // Only plain string entries of "main" are read here. Fabric Loader also accepts
            // {adapter, value} objects and, on a dedicated server, runs "server" entrypoints after
            // every mod's "main".
            descriptor.path("entrypoints").path("main").map { entrypoint ->
                val mod = Class.forName(entrypoint.asText()).getDeclaredConstructor().newInstance() as ModInitializer
                mod.onInitialize()
                mod
            }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        loadMods()
        println("Done! Type securityscan commands, or stop")
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            when {
                line.isEmpty() -> continue
                line == "stop" -> break
                !SecurityCommand.execute(line, CONSOLE) -> println("Unknown command")
            }
        }
        println("Stopping server")
        exitProcess(0)
    }
}
