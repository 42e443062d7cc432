/*
 * Tests the four transitive walks. Each walk takes a project name, a configuration name, a map
 * from project to configuration to dependency names, and a mutable result map, and the tests read
 * back the entry it writes for the starting project. Each test builds a small dependency graph,
 * runs one walk and compares the configuration buckets it produces with the expected ones. The
 * walks share the top-level transitiveCacheDependencies, which is cleared before every test so
 * that one test's walks cannot answer another's. The expected values are sets, so the order inside
 * setOf does not matter.
 */
package replace

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TransitiveTest {

    @BeforeTest
    fun clearCache() {
        transitiveCacheDependencies.clear()
    }

    @Test
    fun implementationKeepsApiAndMovesTheRestToRuntimeOnly() {
        val projectConfigs = mapOf(
            "app" to mapOf("implementation" to setOf("a", "b")),
            "a" to mapOf(
                "api" to setOf("c"),
                "implementation" to setOf("d"),
                "runtimeOnly" to setOf("e")
            ),
            "c" to mapOf("implementation" to setOf("g")),
            "d" to mapOf("api" to setOf("f"))
        )
        val extend = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
        // Direct a and b, plus a's api c, stay in implementation. a's implementation d, its
        // runtimeOnly e, d's api f and c's implementation g all become runtimeOnly.
        transitiveImplementationDependencies("app", "implementation", projectConfigs, extend)
        assertEquals<Map<String, Set<String>>?>(
            mapOf("implementation" to setOf("a", "c", "b"), "runtimeOnly" to setOf("d", "f", "g", "e")),
            extend["app"]
        )
    }

    @Test
    fun apiGoesToApiAndTheRestToRuntimeOnly() {
        val projectConfigs = mapOf(
            "app" to mapOf("api" to setOf("a", "b")),
            "a" to mapOf("api" to setOf("c"), "implementation" to setOf("d")),
            "c" to mapOf("runtimeOnly" to setOf("e"))
        )
        val extend = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
        // a and b, plus a's api c, stay in api, while a's implementation d and c's runtimeOnly e
        // drop to runtimeOnly.
        transitiveApiConfigDependencies("app", "api", projectConfigs, extend)
        assertEquals<Map<String, Set<String>>?>(
            mapOf("api" to setOf("a", "c", "b"), "runtimeOnly" to setOf("e", "d")),
            extend["app"]
        )
    }

    @Test
    fun runtimeOnlyCollapsesEverythingReached() {
        val projectConfigs = mapOf(
            "app" to mapOf("runtimeOnly" to setOf("a", "b")),
            "a" to mapOf("implementation" to setOf("c"), "api" to setOf("d")),
            "b" to mapOf("runtimeOnly" to setOf("e")),
            "c" to mapOf("runtimeOnly" to setOf("f"))
        )
        val extend = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
        // Every name reached lands in runtimeOnly, whatever configuration led to it, down to f two
        // levels below app.
        transitiveRuntimeOnlyDependencies("app", "runtimeOnly", projectConfigs, extend)
        assertEquals<Map<String, Set<String>>?>(
            mapOf("runtimeOnly" to setOf("a", "c", "f", "d", "b", "e")),
            extend["app"]
        )
    }

    @Test
    fun kspCopiesOneLevelOnly() {
        val projectConfigs = mapOf(
            "app" to mapOf("ksp" to setOf("p", "q")),
            "p" to mapOf("ksp" to setOf("r"), "implementation" to setOf("s"))
        )
        val extend = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
        // p's own ksp r and its implementation s are not followed.
        transitiveKspDependencies("app", "ksp", projectConfigs, extend)
        assertEquals<Map<String, Set<String>>?>(mapOf("ksp" to setOf("p", "q")), extend["app"])
    }

    @Test
    fun unknownProjectOrMissingConfigLeavesTheResultUntouched() {
        val projectConfigs = mapOf("app" to mapOf("compileOnly" to setOf("a")))
        val calls = listOf(
            ::transitiveImplementationDependencies to "implementation",
            ::transitiveApiConfigDependencies to "api",
            ::transitiveRuntimeOnlyDependencies to "runtimeOnly",
            ::transitiveKspDependencies to "ksp"
        )
        // Each walk runs on a project that lacks the configuration and on a project absent from
        // the map, and the assertion message names the failing pair.
        for ((call, config) in calls) {
            for (project in listOf("app", "unknown")) {
                val extend = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
                call(project, config, projectConfigs, extend)
                assertTrue(extend.isEmpty(), "$project $config")
            }
        }
    }

    @Test
    fun variantConfigIsWalkedThroughItsOwnVariantNames() {
        val projectConfigs = mapOf(
            "app" to mapOf("debugImplementation" to setOf("a")),
            "a" to mapOf(
                "debugApi" to setOf("b", "c"),
                "debugRuntimeOnly" to setOf("d"),
                "implementation" to setOf("x"),
                "api" to setOf("y")
            )
        )
        val extend = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
        // Only a's debug-prefixed configurations are read: debugApi b and c join
        // debugImplementation, debugRuntimeOnly d stays there, and plain x and y are ignored.
        transitiveImplementationDependencies("app", "debugImplementation", projectConfigs, extend)
        assertEquals<Map<String, Set<String>>?>(
            mapOf("debugImplementation" to setOf("a", "b", "c"), "debugRuntimeOnly" to setOf("d")),
            extend["app"]
        )
    }

    @Test
    fun laterCallIsAnsweredFromTheCache() {
        val before = mapOf(
            "app" to mapOf("implementation" to setOf("a")),
            "a" to mapOf("api" to setOf("b"), "implementation" to setOf("c"))
        )
        // This call fills the cache with the walk of a under this map, and its result map is
        // discarded.
        transitiveImplementationDependencies("app", "implementation", before, mutableMapOf())
        // a's own dependencies are gone from the new map, yet the cached walk of a still answers.
        val after = mapOf("other" to mapOf("implementation" to setOf("a", "d")))
        val extend = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
        // d has no entry in after, so it adds only itself, while b and c come from the cached walk
        // of a.
        transitiveImplementationDependencies("other", "implementation", after, extend)
        assertEquals<Map<String, Set<String>>?>(
            mapOf("implementation" to setOf("a", "b", "d"), "runtimeOnly" to setOf("c")),
            extend["other"]
        )
    }
}
