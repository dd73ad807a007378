/*
 * Turns jar files into Maven coordinates (groupId, artifactId, version) wrapped in ArtifactInfo
 * records. scanClasspath gathers every class Reflections reports, groups the classes by the jar
 * each was loaded from and hands each jar to extractArtifactInfo. scanJarFile feeds a single path
 * in with no classes. extractArtifactInfo picks exactly one source per jar, in this order: an
 * embedded pom.properties, else the manifest, else the file name, and never falls through once a
 * source is present. The manifest and file-name paths share helpers that trim malformed ids, split
 * a version off a name, widen short artifactIds and guess a groupId from lookup tables or a class
 * package.
 */
package cyou.ph4n70m.security.core

import cyou.ph4n70m.security.core.model.ArtifactInfo
import cyou.ph4n70m.security.core.model.MavenCoordinates
import org.reflections8.Reflections
import org.reflections8.scanners.SubTypesScanner
import java.util.Properties
import java.util.jar.JarFile
import java.util.jar.Manifest
import java.util.zip.ZipEntry

/**
 * Holds no fields, so each call works only on its arguments and on the collections it builds
 * itself.
 */
class ArtifactScanner {
    
    /**
     * Scans the classpath for all available artifacts
     */
    fun scanClasspath(): List<ArtifactInfo> {
        val artifacts = mutableListOf<ArtifactInfo>()
        // Passing false to SubTypesScanner keeps classes whose only supertype is Object, so the
        // getSubTypesOf(Object) query below returns every scanned class rather than only those
        // with a deeper parent.
        val reflections = Reflections(SubTypesScanner(false))
        
        // Get all classes from the classpath
        val allClasses = reflections.getSubTypesOf(Object::class.java)
        
        // Group classes by their JAR file
        val jarToClasses = mutableMapOf<String, MutableSet<Class<*>>>()
        
        for (clazz in allClasses) {
            // A null path means the class has no code source, as with classes from the bootstrap
            // loader; such classes join no group.
            val jarPath = getJarPath(clazz)
            if (jarPath != null) {
                // The map keeps insertion order, so jars are read later in the order their first
                // class came out of the scan. Each class set is passed on so that the record can
                // list its class names.
                jarToClasses.getOrPut(jarPath) { mutableSetOf() }.add(clazz)
            }
        }
        
        // Extract artifact info from each JAR
        for ((jarPath, classes) in jarToClasses) {
            // One bad jar, such as a directory or an unreadable archive, only prints a line; the
            // loop keeps the list built so far and moves on.
            try {
                val artifactInfo = extractArtifactInfo(jarPath, classes)
                // Null means the chosen source held too little to build coordinates, and that jar
                // is left out of the list.
                if (artifactInfo != null) {
                    artifacts.add(artifactInfo)
                }
            } catch (e: Exception) {
                // Log error but continue processing other JARs
                println("Failed to extract artifact info from $jarPath: ${e.message}")
            }
        }
        
        // When two jars resolve to coordinates that compare equal, only the first one met is kept,
        // with its path and classes; the other jar's classes are dropped, not merged.
        return artifacts.distinctBy { it.coordinates }
    }
    
    /**
     * Scans a specific JAR file for artifact information
     */
    fun scanJarFile(jarPath: String): ArtifactInfo? {
        return try {
            // An empty class set means the package step of inferGroupIdFromArtifactId is skipped,
            // so groupIds found here come only from the files and the name tables.
            extractArtifactInfo(jarPath, emptySet())
        } catch (e: Exception) {
            // Null comes back both when the file can't be read and when no source gave
            // coordinates; the printed line is the only way to tell the two apart.
            println("Failed to scan JAR file $jarPath: ${e.message}")
            null
        }
    }
    
    /**
     * Returns the location of the class's code source as a file-system path, or null when the
     * class has no code source.
     */
    private fun getJarPath(clazz: Class<*>): String? {
        val protectionDomain = clazz.protectionDomain
        val codeSource = protectionDomain.codeSource
        // The URI's path is decoded, so a jar under a folder with a space is opened by its real name.
        // Classes from a directory yield a directory path, and opening that as a JarFile throws,
        // which scanClasspath catches.
        return codeSource?.location?.toURI()?.path
    }
    
    private fun extractArtifactInfo(jarPath: String, classes: Set<Class<*>>): ArtifactInfo? {
        // use closes the archive on every exit, including the early returns below, and any read
        // error goes on to the caller's catch.
        JarFile(jarPath).use { jarFile ->
            // Try pom.properties first (META-INF/maven/<groupId>/<artifactId>/pom.properties)
            val pomPropertiesEntry = jarFile.entries().asSequence().firstOrNull {
                // Only the first matching entry in archive order is read, so a jar bundling
                // several pom.properties files yields whichever comes first.
                it.name.startsWith("META-INF/maven/") && it.name.endsWith("/pom.properties")
            }
            if (pomPropertiesEntry != null) {
                // Returned even when null, so a jar with an incomplete pom.properties is never
                // tried against its manifest or file name.
                return extractFromPomProperties(jarFile, pomPropertiesEntry, classes)
            }
            
            // Try MANIFEST.MF
            val manifest = jarFile.manifest
            if (manifest != null) {
                // Same rule: a manifest that yields no coordinates ends the search, and the
                // file-name step runs only for jars with no manifest at all.
                return extractFromManifest(manifest, jarPath, classes)
            }
            
            // Try to extract from filename
            return extractFromFilename(jarPath, classes)
        }
    }
    
    private fun extractFromPomProperties(
        jarFile: JarFile,
        entry: ZipEntry,
        classes: Set<Class<*>>
    ): ArtifactInfo? {
        // Read from the still-open JarFile; closing that archive in extractArtifactInfo also ends
        // this stream.
        val inputStream = jarFile.getInputStream(entry)
        val properties = Properties()
        properties.load(inputStream)
        
        val groupId = properties.getProperty("groupId")
        val artifactId = properties.getProperty("artifactId")
        val version = properties.getProperty("version")
        
        // All three keys are required. On this path the values are used as written, with no
        // cleaning or table lookups.
        return if (groupId != null && artifactId != null && version != null) {
            ArtifactInfo(
                coordinates = MavenCoordinates(groupId, artifactId, version),
                jarPath = jarFile.name,
                classes = classes.map { it.name }.toSet(),
                source = "pom.properties"
            )
        } else {
            null
        }
    }
    
    /**
     * Attempts to clean and validate Maven coordinates from potentially malformed data
     */
    private fun cleanMavenCoordinates(groupId: String, artifactId: String): Pair<String, String>? {
        // Strict validation: groupId and artifactId should only contain valid Maven characters
        val groupIdPattern = Regex("^[a-zA-Z0-9._-]+$")
        // Both patterns allow the same set of letters, digits, dot, underscore and hyphen. A value
        // that matches in full is accepted at any length, even a single character.
        val artifactIdPattern = Regex("^[a-zA-Z0-9._-]+$")
        
        // First, try to clean the original values
        val cleanedGroupId = groupId.trim()
        // Worked example: groupId "  org.example " and artifactId "lib" trim to "org.example" and
        // "lib". Both match, so the pair is returned as it is.
        val cleanedArtifactId = artifactId.trim()
        
        // If already clean, return them
        if (cleanedGroupId.matches(groupIdPattern) && cleanedArtifactId.matches(artifactIdPattern)) {
            return Pair(cleanedGroupId, cleanedArtifactId)
        }
        
        // Try to extract valid parts
        val groupIdMatch = Regex("^([a-zA-Z0-9._-]+)").find(cleanedGroupId)
        // The groupId keeps its longest valid prefix and the artifactId its longest valid suffix:
        // "org.example;x" becomes "org.example" and "my lib" becomes "lib". A groupId that starts
        // with a disallowed character, or an artifactId that ends with one, finds nothing.
        val artifactIdMatch = Regex("([a-zA-Z0-9._-]+)$").find(cleanedArtifactId)
        
        val extractedGroupId = groupIdMatch?.groupValues?.get(1)
        val extractedArtifactId = artifactIdMatch?.groupValues?.get(1)
        
        // Both must be valid and non-empty (at least 2 characters)
        if (extractedGroupId != null && extractedArtifactId != null && 
            extractedGroupId.length > 1 && extractedArtifactId.length > 1) {
            // Salvaged parts need at least two characters, so a groupId of "a;x", cut to "a", is
            // rejected and the caller gets null.
            return Pair(extractedGroupId, extractedArtifactId)
        }
        
        return null
    }
    
    /**
     * True when [words] stands in [text] as whole hyphen-separated words, as "handler" does in
     * "netty-handler-proxy" and "common" does not in "commons-lang3".
     */
    private fun containsWords(text: String, words: String): Boolean =
        "-$text-".contains("-$words-")

    /**
     * Attempts to expand partial artifact IDs to their full names
     */
    private fun expandPartialArtifactId(groupId: String, artifactId: String): Pair<String, String>? {
        // Common partial to full artifact ID mappings
        val artifactExpansions = mapOf(
            "cj" to "mysql-connector-j",
            "handler" to "netty-handler",
            "codec" to "netty-codec",
            "transport" to "netty-transport",
            "buffer" to "netty-buffer",
            "common" to "netty-common",
            "api" to "adventure-api",
            "text" to "adventure-text",
            "serializer" to "adventure-text-serializer",
            "logger" to "adventure-text-logger",
            "string" to "examination-string",
            "utils" to "cli-utils",
            "paper-api" to "paper-api",
            "spark-paper" to "spark-paper",
            "adventure-text-serializer-commons" to "adventure-text-serializer-commons",
            "adventure-text-logger-slf4j" to "adventure-text-logger-slf4j",
            "adventure-text-serializer-gson" to "adventure-text-serializer-gson",
            "adventure-text-serializer-legacy" to "adventure-text-serializer-legacy",
            "adventure-text-serializer-ansi" to "adventure-text-serializer-ansi",
            "adventure-text-serializer-json" to "adventure-text-serializer-json",
            "adventure-text-serializer-plain" to "adventure-text-serializer-plain",
            "adventure-key" to "adventure-key",
            "adventure-logging" to "adventure-logging",
            "reflection-rewriter" to "reflection-rewriter",
            "reflection-rewriter-runtime" to "reflection-rewriter-runtime",
            "reflection-rewriter-proxy-generator" to "reflection-rewriter-proxy-generator",
            "asm-utils" to "asm-utils",
            "concurrentutil" to "concurrentutil",
            "srgutils" to "srgutils",
            "jcip-annotations" to "jcip-annotations",
            "option" to "option",
            "ansi" to "ansi",
            "velocity-native" to "velocity-native",
            "examination-api" to "examination-api",
            "examination-string" to "examination-string",
            "brigadier" to "brigadier",
            "bungeecord-chat" to "bungeecord-chat",
            "j2objc-annotations" to "j2objc-annotations",
            "plexus-utils" to "plexus-utils",
            "terminalconsoleappender" to "terminalconsoleappender",
            "spec" to "spec",
            "gson-io" to "gson-io",
            "authlib" to "authlib",
            "configurate-core" to "configurate-core",
            "configurate-yaml" to "configurate-yaml",
            "AutoRenamingTool" to "AutoRenamingTool"
        )
        
        // Check if we need to expand the artifact ID
        artifactExpansions[artifactId]?.let { expandedArtifactId ->
            return Pair(groupId, expandedArtifactId)
        }
        
        // Try to find a table name that holds the artifactId as whole words. An artifactId that
        // holds a table name plus more is not partial and is kept.
        val expansionMatch = artifactExpansions.entries.find { (partial, _) ->
            containsWords(partial, artifactId)
        }
        
        // When only the word search hits, the first entry in table order wins: "text-serializer"
        // is held by several longer names and maps to the first of them listed.
        if (expansionMatch != null) {
            return Pair(groupId, expansionMatch.value)
        }
        
        // Null tells extractFromManifest to keep the cleaned artifactId unchanged.
        return null
    }
    
    /**
     * Tries these sources in order: an exact table hit, a whole-word hit, the package of one class,
     * then the artifactId prefixes.
     */
    private fun inferGroupIdFromArtifactId(artifactId: String, classes: Set<Class<*>>): String? {
        // Known artifact ID patterns for common libraries
        val artifactPatterns = mapOf(
            "mysql-connector-j" to "com.mysql",
            "netty-handler" to "io.netty",
            "netty-codec" to "io.netty",
            "netty-transport" to "io.netty",
            "netty-buffer" to "io.netty",
            "netty-common" to "io.netty",
            "adventure-api" to "net.kyori",
            "adventure-text" to "net.kyori",
            "adventure-text-serializer" to "net.kyori",
            "adventure-text-logger" to "net.kyori",
            "adventure-text-serializer-commons" to "net.kyori",
            "adventure-text-logger-slf4j" to "net.kyori",
            "examination-string" to "net.kyori",
            "cli-utils" to "net.kyori",
            "terminalconsoleappender" to "net.kyori",
            "spark-api" to "me.lucko",
            "spark-paper" to "me.lucko",
            "jcip-annotations" to "net.jcip",
            "paper-api" to "io.papermc.paper",
            "adventure-key" to "net.kyori",
            "adventure-logging" to "net.kyori",
            "reflection-rewriter" to "net.kyori",
            "reflection-rewriter-runtime" to "net.kyori",
            "reflection-rewriter-proxy-generator" to "net.kyori",
            "asm-utils" to "net.kyori",
            "concurrentutil" to "net.kyori",
            "srgutils" to "net.kyori",
            "option" to "net.kyori",
            "ansi" to "net.kyori",
            "velocity-native" to "com.velocitypowered",
            "examination-api" to "net.kyori",
            "brigadier" to "com.mojang",
            "bungeecord-chat" to "net.md-5",
            "j2objc-annotations" to "com.google",
            "plexus-utils" to "org.codehaus.plexus",
            "spec" to "org.spec",
            "gson-io" to "io.gson",
            "authlib" to "com.mojang",
            "configurate-core" to "org.spongepowered",
            "configurate-yaml" to "org.spongepowered",
            "AutoRenamingTool" to "org.bukkit",
            "datafixerupper" to "com.mojang",
            "Ph4n70mSecurity-Spigot" to "cyou.ph4n70m",
            "fabric-crash-report-info-v1" to "net.fabricmc.fabric",
            "fabric-block-api-v1" to "net.fabricmc.fabric",
            "c2me-fixes-general-threading-iss" to "com.ishland",
            "c2me-server-utils" to "com.ishland",
            "flashbackblockoutlinefix" to "mypals.ml"
        )
        
        // Check if we have a known pattern
        artifactPatterns[artifactId]?.let { return it }
        
        // Try to find a partial match
        val partialMatch = artifactPatterns.entries.find { (pattern, _) ->
            containsWords(artifactId, pattern) || containsWords(pattern, artifactId)
        }
        
        // The word test runs both ways. An artifactId that adds words to a listed name, or is a
        // fragment of one, takes that entry's groupId, and the first entry in listed order
        // decides, so "annotations" gets the groupId of the first listed name ending in that word.
        if (partialMatch != null) {
            return partialMatch.value
        }
        
        // Try to infer from class packages
        if (classes.isNotEmpty()) {
            // Sets built in scanClasspath keep insertion order, so this is the first class the
            // scan put into the jar's group. Other classes in the same jar may sit in different
            // packages.
            val firstClass = classes.first()
            val packageName = firstClass.`package`?.name
            // Classes in the unnamed package and java.lang are skipped here.
            if (packageName != null && packageName.isNotEmpty() && packageName != "java.lang") {
                // Take first two parts of package name (e.g., com.example.library -> com.example)
                val parts = packageName.split(".")
                if (parts.size >= 2) {
                    // Worked example: "com.example.library" gives "com.example", and so do
                    // "com.example" and "com.example.a.b". A one-segment package such as "foo"
                    // falls through to the prefix check.
                    return "${parts[0]}.${parts[1]}"
                }
            }
        }
        
        // Try common Fabric mod patterns
        val fabricPatterns = mapOf(
            "fabric-" to "net.fabricmc.fabric",
            "c2me-" to "com.ishland",
            "flashback" to "mypals.ml"
        )
        
        // For scanJarFile calls the class set is empty, so these prefixes are the only step left
        // after the two tables.
        fabricPatterns.entries.find { (prefix, _) ->
            artifactId.startsWith(prefix)
        }?.let { return it.value }
        
        // Callers treat null differently: extractFromManifest drops the jar, while
        // extractFromFilename writes "unknown".
        return null
    }
    
    /**
     * Returns the artifactId with any trailing version removed, plus that version. When no pattern
     * gives a version that passes the checks, it returns the input unchanged with null.
     */
    private fun extractVersionFromArtifactId(artifactId: String): Pair<String, String?> {
        // Common patterns for version extraction from artifactId
        val fabricPatterns = listOf(
            // Fabric mods: fabric-block-api-v1+1.8.14+1.21.10
            Regex("^(.+?)\\+(.+)$"),
            Regex("^(.+?)\\+(.+?)\\+(.+)$")
        )
        
        val versionPatterns = listOf(
            // Standard Maven: artifactId-version
            Regex("^(.+)-([0-9]+\\.[0-9]+\\.[0-9]+(?:-R[0-9]+)?(?:-SNAPSHOT)?)$"),
            Regex("^(.+)-([0-9]+\\.[0-9]+\\.[0-9]+)$"),
            // SNAPSHOT pattern
            Regex("^(.+)-([0-9]+\\.[0-9]+\\.[0-9]+-[0-9]{8}\\.[0-9]{6}-[0-9]+)$"),
            // Simple version patterns
            Regex("^(.+)-([0-9]+\\.[0-9]+)$"),
            Regex("^(.+)-([0-9]+)$")
        )
        
        // First try Fabric patterns
        for (pattern in fabricPatterns) {
            // The lazy first group stops at the first plus: "fabric-block-api-v1+1.8.14+1.21.10"
            // gives "fabric-block-api-v1" and "1.8.14+1.21.10", and the part before the next plus,
            // "1.8.14", becomes the version.
            val match = pattern.find(artifactId)
            if (match != null) {
                val parts = match.destructured.toList()
                if (parts.size >= 2) {
                    val cleanArtifactId = parts[0]
                    val versionPart = parts[1]
                    // Extract just the version part (first part before + sign)
                    val version = versionPart.split("+").firstOrNull()
                    // matches needs the whole string to be digits and dots, so "a+1.0-beta" fails
                    // here and falls to the hyphen patterns, which see the whole input, plus sign
                    // included.
                    if (version != null && version.matches(Regex("^[0-9.]+"))) {
                        return Pair(cleanArtifactId, version)
                    }
                }
            }
        }
        
        // Try standard version patterns
        for (pattern in versionPatterns) {
            // Patterns are tried from most to least specific, and the greedy first group runs up
            // to the last hyphen before the version: "my-lib-1.2.3" splits into "my-lib" and
            // "1.2.3", and "tool-7" into "tool" and "7".
            val match = pattern.find(artifactId)
            if (match != null) {
                val cleanArtifactId = match.groupValues[1]
                val version = match.groupValues[2]
                
                // Validate version format
                if (version.matches(Regex("^[0-9.]+(?:-R[0-9]+)?(?:-SNAPSHOT)?$")) || 
                    version.matches(Regex("^[0-9]+\\.[0-9]+\\.[0-9]+-[0-9]{8}\\.[0-9]{6}-[0-9]+$"))) {
                    return Pair(cleanArtifactId, version)
                }
            }
        }
        
        // A null version tells callers that no version was found.
        return Pair(artifactId, null)
    }
    
    private fun extractFromManifest(
        manifest: Manifest,
        jarPath: String,
        classes: Set<Class<*>>
    ): ArtifactInfo? {
        val mainAttributes = manifest.mainAttributes
        
        // Bundle-SymbolicName gives a groupId from its first two dot segments, cut before any ";"
        // is removed. "org.example.lib;singleton:=true" yields "org.example", while "lib;x" yields
        // "lib;x", which cleanMavenCoordinates then trims.
        val groupId = mainAttributes.getValue("Maven-GroupId")
            ?: mainAttributes.getValue("Implementation-Vendor-Id")
            ?: mainAttributes.getValue("Bundle-SymbolicName")?.split(".")?.take(2)?.joinToString(".")
        
        // The artifactId falls back to the last segment of the bundle name after cutting at ";",
        // then to the file name without ".jar": "/libs/foo-1.2.jar" gives "foo-1.2". takeIf drops
        // an empty name.
        val artifactId = mainAttributes.getValue("Maven-ArtifactId")
            ?: mainAttributes.getValue("Bundle-SymbolicName")?.substringBefore(";")?.split(".")?.lastOrNull()
            ?: jarPath.substringAfterLast("/").substringBeforeLast(".jar").takeIf { it.isNotEmpty() }
        
        val version = mainAttributes.getValue("Maven-Version")
            ?: mainAttributes.getValue("Implementation-Version")
            ?: mainAttributes.getValue("Bundle-Version")
        
        // With all three present, the version is used as written; only the groupId and artifactId
        // go through cleaning and table expansion.
        return if (groupId != null && artifactId != null && version != null) {
            // Validate and clean the extracted coordinates
            val cleanedCoords = cleanMavenCoordinates(groupId, artifactId)
            if (cleanedCoords != null) {
                var (cleanGroupId, cleanArtifactId) = cleanedCoords
                
                // Try to expand partial artifact IDs
                val expandedCoords = expandPartialArtifactId(cleanGroupId, cleanArtifactId)
                if (expandedCoords != null) {
                    val (expandedGroupId, expandedArtifactId) = expandedCoords
                    // The message prints whenever the table holds the artifactId, even when the
                    // entry maps the name to itself.
                    println("Expanded artifact ID: '$cleanArtifactId' -> '$expandedArtifactId'")
                    cleanGroupId = expandedGroupId
                    cleanArtifactId = expandedArtifactId
                }
                
                ArtifactInfo(
                    coordinates = MavenCoordinates(cleanGroupId, cleanArtifactId, version),
                    jarPath = jarPath,
                    classes = classes.map { it.name }.toSet(),
                    source = "MANIFEST.MF"
                )
            } else {
                println("Rejected MANIFEST.MF coordinates - groupId: '$groupId', artifactId: '$artifactId' (could not clean)")
                null
            }
        } else if (artifactId != null) {
            // Try to extract version from artifactId if it contains version information
            val (cleanArtifactId, extractedVersion) = extractVersionFromArtifactId(artifactId)
            // The manifest's own version takes precedence; the one cut from the name only fills a
            // gap.
            val finalVersion = version ?: extractedVersion
            
            if (extractedVersion != null) {
                println("Extracted version from artifactId: '$artifactId' -> version: '$extractedVersion', clean artifactId: '$cleanArtifactId'")
            }
            
            if (finalVersion != null) {
                // Try to infer groupId from artifactId or classes
                val inferredGroupId = inferGroupIdFromArtifactId(cleanArtifactId, classes)
                if (inferredGroupId != null) {
                    // Unlike the full-manifest path, the artifactId is not widened through the
                    // expansion table here.
                    val cleanedCoords = cleanMavenCoordinates(inferredGroupId, cleanArtifactId)
                    if (cleanedCoords != null) {
                        val (cleanGroupId, finalCleanArtifactId) = cleanedCoords
                        val coordinates = MavenCoordinates(cleanGroupId, finalCleanArtifactId, finalVersion)
                        println("Extracted from MANIFEST.MF (inferred groupId, extracted version): ${coordinates.toCoordinateString()}")
                        return ArtifactInfo(
                            coordinates = coordinates,
                            jarPath = jarPath,
                            classes = classes.map { it.name }.toSet(),
                            source = "MANIFEST.MF (inferred + version extracted)"
                        )
                    }
                }
            }
            // Reached when no groupId could be inferred or no version was found by any step. This
            // null ends the search for the jar.
            println("Missing required fields in MANIFEST.MF - groupId: '$groupId', artifactId: '$artifactId', version: '$version'")
            null
        } else {
            // artifactId is null only when neither Maven-ArtifactId nor Bundle-SymbolicName exists
            // and the file name is just ".jar".
            println("Missing required fields in MANIFEST.MF - groupId: '$groupId', artifactId: '$artifactId', version: '$version'")
            null
        }
    }
    
    private fun extractFromFilename(jarPath: String, classes: Set<Class<*>>): ArtifactInfo? {
        // Extract version and artifactId from filename like "fabric-block-api-v1+1.8.14+1.21.10.jar"
        val fileName = jarPath.substringAfterLast("/").substringBeforeLast(".jar")
        
        // Try to extract version from filename
        val (artifactId, version) = extractVersionFromArtifactId(fileName)
        
        // Worked example: "/mods/foo-bar-2.0.jar" gives "foo-bar" and "2.0". When no groupId can
        // be inferred, "unknown" is written in its place.
        if (version != null) {
            // Try to infer groupId from artifactId or classes
            val inferredGroupId = inferGroupIdFromArtifactId(artifactId, classes)
            val groupId = inferredGroupId ?: "unknown"
            
            val coordinates = MavenCoordinates(groupId, artifactId, version)
            println("Extracted from filename (extracted version): ${coordinates.toCoordinateString()}")
            return ArtifactInfo(
                coordinates = coordinates,
                jarPath = jarPath,
                classes = classes.map { it.name }.toSet(),
                source = "filename (version extracted)"
            )
        }
        
        // Fallback to simple pattern matching
        val parts = fileName.split("-")
        if (parts.size >= 2) {
            val lastPart = parts.last()
            val remainingParts = parts.dropLast(1)
            
            // Check if last part looks like a version
            if (lastPart.matches(Regex("^[0-9.]+$")) && !remainingParts.joinToString("-").contains(" ")) {
                // Unlike the branch above, no inference is tried here, so the groupId is always
                // "unknown".
                val inferredGroupId = "unknown" // Default if we can't determine
                
                // Validate extracted parts
                if (remainingParts.joinToString("-").matches(Regex("^[a-zA-Z0-9._-]+$"))) {
                    // The joined name must be made only of letters, digits, dot, underscore and
                    // hyphen.
                    return ArtifactInfo(
                        coordinates = MavenCoordinates(inferredGroupId, remainingParts.joinToString("-"), lastPart),
                        jarPath = jarPath,
                        classes = classes.map { it.name }.toSet(),
                        source = "filename"
                    )
                }
            }
        }
        
        // Names with no hyphen, or whose last hyphen-separated part holds anything but digits and
        // dots, give no record, and the jar is left out.
        return null
    }
}
