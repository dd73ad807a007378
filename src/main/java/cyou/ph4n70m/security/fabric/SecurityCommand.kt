/*
 * Reads console lines for the securityscan command and hands each subcommand to a method of the
 * mod stored by register. register must run before execute, because mod is lateinit and is read on
 * every matched line. A subcommand is matched by all of its remaining text, so extra words fall
 * through to the usage line.
 */
package cyou.ph4n70m.security.fabric

/**
 * The /securityscan command. The mod hands no command dispatcher, so lines come from the server
 * console through execute.
 */
object SecurityCommand {
    private const val USAGE =
        "Usage: /securityscan scan [target] | status | patches [download|apply] | report [json|cyclonedx]"

    private lateinit var mod: Ph4n70mSecurityMod

    fun register(dispatcher: Any, mod: Ph4n70mSecurityMod) {
        this.mod = mod
        mod.registerFallbackCommands()
    }

    /**
     * Runs one console line, its leading '/' optional. Returns false when it is not a securityscan
     * command.
     */
    fun execute(line: String, sender: Any): Boolean {
        // Trimming, dropping one '/' and splitting on runs of whitespace turns "  /securityscan
        // scan  x" into [securityscan, scan, x].
        val args = line.trim().removePrefix("/").split(Regex("\\s+"))
        if (args[0] != "securityscan") {
            return false
        }
        when (args.drop(1).joinToString(" ")) {
            "scan" -> mod.runSecurityScan(sender)
            "status" -> mod.showScanStatus(sender)
            "patches" -> mod.showPatchRecommendations(sender)
            "patches download" -> mod.downloadPatches(sender)
            "patches apply" -> mod.applyPatches(sender)
            "report" -> mod.generateReports(sender)
            "report json" -> mod.generateJsonReport(sender)
            "report cyclonedx" -> mod.generateCycloneDXReport(sender)
            else -> if (args.size == 3 && args[1] == "scan") {
                mod.runTargetedScan(sender, args[2])
            } else {
                println("[Ph4n70mSecurity] $USAGE")
            }
        }
        return true
    }
}
