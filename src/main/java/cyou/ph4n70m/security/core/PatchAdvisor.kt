/*
 * Turns vulnerabilities into patch recommendations sorted by priority, then writes one text file
 * for each patch and copies those files into a target directory. The calls run in order:
 * generatePatchRecommendations, then downloadPatches, then applyPatches, and each one takes the
 * result of the one before. Only recommendations with patchAvailable set reach the download step,
 * and only patches whose files were written reach the apply step. When a single item fails, the
 * error message is printed and the item becomes null, a success=false record or a failure entry,
 * so the batch methods go on to the end of the list.
 */
package cyou.ph4n70m.security.core

import cyou.ph4n70m.security.core.model.Vulnerability
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.Instant

class PatchAdvisor {
    /**
     * Fixable entries are added before unfixable ones, and the priority sort runs afterwards.
     */
    fun generatePatchRecommendations(vulnerabilities: List<Vulnerability>): List<PatchRecommendation> {
        val recommendations = mutableListOf<PatchRecommendation>()
        
        // Process vulnerabilities with fixes available first
        vulnerabilities.filter { it.hasFix }.forEach { vuln ->
            val recommendation = PatchRecommendation(
                vulnerabilityId = vuln.id,
                summary = vuln.summary,
                severity = vuln.severity,
                references = vuln.references,
                affectedVersions = vuln.affectedVersions,
                recommendedAction = "Update to version ${vuln.recommendedVersion}",
                priority = vuln.severityLevel.priority,
                patchAvailable = true,
                reason = "Version update available"
            )
            recommendations.add(recommendation)
        }
        
        // Process vulnerabilities without fixes available
        vulnerabilities.filter { !it.hasFix }.forEach { vuln ->
            val recommendation = PatchRecommendation(
                vulnerabilityId = vuln.id,
                summary = vuln.summary,
                severity = vuln.severity,
                references = vuln.references,
                affectedVersions = vuln.affectedVersions,
                recommendedAction = "No patch available",
                priority = vuln.severityLevel.priority,
                patchAvailable = false,
                reason = "No patch available for this vulnerability"
            )
            recommendations.add(recommendation)
        }
        
        // sortedBy is stable and puts lower priority values first, so within equal priorities
        // fixable entries stay ahead of unfixable ones. For example, fixable A with priority 2 and
        // unfixable B with priority 1 sort as [B, A].
        return recommendations.sortedBy { it.priority }
    }
    
    fun downloadPatch(recommendation: PatchRecommendation, targetDirectory: String): DownloadedPatch? {
        return try {
            // Create target directory if it doesn't exist
            Files.createDirectories(Paths.get(targetDirectory))
            
            // Create a mock patch file
            val patchFile = File(targetDirectory, "patch-${recommendation.vulnerabilityId}.txt")
            // The file name depends only on vulnerabilityId, so writing the same id into the same
            // directory again overwrites the earlier file.
            patchFile.writeText(
                "Patch for ${recommendation.vulnerabilityId}\n" +
                "Summary: ${recommendation.summary}\n" +
                "Severity: ${recommendation.severity}\n" +
                "Recommended Action: ${recommendation.recommendedAction}\n" +
                "Downloaded: ${Instant.now()}"
            )
            
            // The timestamp written into the file and this one come from separate Instant.now()
            // calls, so they can differ slightly.
            DownloadedPatch(
                recommendation = recommendation,
                patchFile = patchFile,
                downloadTimestamp = Instant.now().toString()
            )
        } catch (e: Exception) {
            println("Failed to download patch: ${e.message}")
            // A null return is what downloadPatches records as a FailedDownload.
            null
        }
    }
    
    fun applyPatch(downloadedPatch: DownloadedPatch, targetDirectory: String): AppliedPatch? {
        return try {
            // Copy the patch file to the target directory
            val targetFile = File(targetDirectory, downloadedPatch.patchFile.name)
            // The target directory is not created here, so a missing directory ends in the catch
            // branch. REPLACE_EXISTING lets a repeated apply overwrite the earlier copy.
            Files.copy(downloadedPatch.patchFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            
            AppliedPatch(
                downloadedPatch = downloadedPatch,
                appliedFile = targetFile,
                applyTimestamp = Instant.now().toString(),
                success = true
            )
        } catch (e: Exception) {
            println("Failed to apply patch: ${e.message}")
            // A failure still returns a record, with appliedFile null and success false.
            AppliedPatch(
                downloadedPatch = downloadedPatch,
                appliedFile = null,
                applyTimestamp = Instant.now().toString(),
                success = false
            )
        }
    }
    
    fun downloadPatches(recommendations: List<PatchRecommendation>, targetDirectory: String): DownloadResult {
        val successful = mutableListOf<DownloadedPatch>()
        val failed = mutableListOf<FailedDownload>()
        
        recommendations.filter { it.patchAvailable }.forEach { recommendation ->
            try {
                val downloadedPatch = downloadPatch(recommendation, targetDirectory)
                if (downloadedPatch != null) {
                    successful.add(downloadedPatch)
                } else {
                    failed.add(FailedDownload(recommendation, "Failed to download patch"))
                }
            } catch (e: Exception) {
                failed.add(FailedDownload(recommendation, e.message ?: "Unknown error"))
            }
        }
        
        // The total counts only patch-available recommendations, so it equals successful plus
        // failed. For example, 5 recommendations with 3 available and 1 failing give 2 successful,
        // 1 failed and a total of 3.
        return DownloadResult(successful, failed, recommendations.count { it.patchAvailable })
    }
    
    fun applyPatches(downloadResult: DownloadResult, targetDirectory: String): ApplyResult {
        val successful = mutableListOf<AppliedPatch>()
        val failed = mutableListOf<FailedApplication>()
        
        downloadResult.successful.forEach { downloadedPatch ->
            try {
                val appliedPatch = applyPatch(downloadedPatch, targetDirectory)
                // A null result and a false success are both recorded as failures.
                if (appliedPatch?.success == true) {
                    successful.add(appliedPatch)
                } else {
                    failed.add(FailedApplication(downloadedPatch, "Failed to apply patch"))
                }
            } catch (e: Exception) {
                failed.add(FailedApplication(downloadedPatch, e.message ?: "Unknown error"))
            }
        }
        
        // The total is the number of patches that were downloaded, not the original number of
        // recommendations.
        return ApplyResult(successful, failed, downloadResult.successful.size)
    }
}
