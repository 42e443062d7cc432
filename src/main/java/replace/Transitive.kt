/*
 * Expands each project's declared dependencies into their full transitive closure, grouped by
 * config name. Each of the four public functions reads one project's direct dependencies for one
 * config. It walks each dependency through three mutually recursive private walkers, for
 * runtimeOnly, implementation and api edges, and merges the results into projectExtendConfigs as
 * project, then config, then a set of dependencies. The walkers memoize results in the global
 * transitiveCacheDependencies, so projectConfigs must not change between calls while that cache
 * holds entries.
 */
package replace

/**
 * Outer key is the config name and inner key is the project. The runtimeOnly walker stores a
 * Set<String>, while the implementation and api walkers store a Pair of api and runtime sets. The
 * unchecked casts on read rely on each config name being walked by only one walker. No entry is
 * removed in this file.
 */
val transitiveCacheDependencies: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()

/**
 * Dependencies the project declares in the given config, or an empty set.
 */
private fun findConfigDependencies(
    project: String,
    config: String,
    projectConfigs: Map<String, Map<String, Set<String>>>
): Set<String> {
    // An unknown project and a known project without this config both yield an empty set, so
    // callers need no null checks.
    val configDepends = projectConfigs[project] ?: return emptySet()
    return configDepends[config] ?: emptySet()
}

/**
 * Returns the project plus everything reachable from it, flattened into one set, because runtime
 * use ignores api/implementation visibility. Example: A runtimeOnly B and B api C gives ({A}, then
 * B's {B, C}), so {A, B, C}.
 */
private fun transitiveSecRuntimeOnlyDependencies(
    project: String,
    config: String,
    projectConfigs: Map<String, Map<String, Set<String>>>
): Set<String> {
    val configCache = transitiveCacheDependencies[config]?.get(project)
    if (configCache != null) {
        log("transitiveSecRuntimeOnlyDependencies from cache: $project $configCache")
        return configCache as Set<String>
    }

    // Seeding with the project itself means callers receive the dependency together with its
    // closure.
    val extendDependencies = mutableSetOf(project)
    // self
    val runtimeDependencies = findConfigDependencies(project, config, projectConfigs)
    if (runtimeDependencies.isNotEmpty()) {
        runtimeDependencies.forEach {
            extendDependencies.addAll(transitiveSecRuntimeOnlyDependencies(it, config, projectConfigs))
        }
    }
    // impl
    val implConfig = config.replace("RuntimeOnly", "Implementation").replace("runtimeOnly", "implementation")
    // The config name is rewritten by substring, for example "debugRuntimeOnly" becomes
    // "debugImplementation" and "runtimeOnly" becomes "implementation".
    val implDependencies = findConfigDependencies(project, implConfig, projectConfigs)
    if (implDependencies.isNotEmpty()) {
        implDependencies.forEach {
            val (api, runtime) = transitiveSecImplDependencies(it, implConfig, projectConfigs)
            // Both halves of the implementation result are merged, since a runtime consumer needs
            // exposed and hidden dependencies alike.
            extendDependencies.addAll(api)
            extendDependencies.addAll(runtime)
        }
    }
    // api
    val apiConfig = config.replace("RuntimeOnly", "Api").replace("runtimeOnly", "api")
    // The api rename is the same, for example "debugRuntimeOnly" becomes "debugApi".
    val apiDependencies = findConfigDependencies(project, apiConfig, projectConfigs)
    if (apiDependencies.isNotEmpty()) {
        apiDependencies.forEach {
            val (api, runtime) = transitiveSecApiDependencies(it, apiConfig, projectConfigs)
            extendDependencies.addAll(api)
            extendDependencies.addAll(runtime)
        }
    }
    // The result is cached only after the whole subtree is computed, so a re-entry with the same
    // key before this point recomputes it.
    transitiveCacheDependencies.getOrPut(config) { mutableMapOf() }[project] = extendDependencies
    logI("transitiveSecRuntimeOnlyDependencies $project $extendDependencies")
    return extendDependencies
}

/**
 * The first set of the result is the project plus what its api edges expose. The second set holds
 * what is needed only at runtime. Example: A implementation B and B api C gives impl(B) = ({B, C},
 * {}), so A yields ({A}, {B, C}).
 */
private fun transitiveSecImplDependencies(
    project: String,
    config: String,
    projectConfigs: Map<String, Map<String, Set<String>>>
): Pair<Set<String>, Set<String>> {
    val configCache = transitiveCacheDependencies[config]?.get(project)
    if (configCache != null) {
        log("transitiveSecImplDependencies from cache: $project $configCache")
        return configCache as Pair<Set<String>, Set<String>>
    }

    val apiExtendDependencies = mutableSetOf(project)
    val runtimeExtendDependencies = mutableSetOf<String>()
    // self
    val implDependencies = findConfigDependencies(project, config, projectConfigs)
    if (implDependencies.isNotEmpty()) {
        implDependencies.forEach {
            val (api, runtime) = transitiveSecImplDependencies(it, config, projectConfigs)
            // Dependencies reached through implementation are hidden from this project's
            // consumers, so both halves go to the runtime side.
            runtimeExtendDependencies.addAll(api)
            runtimeExtendDependencies.addAll(runtime)
        }
    }
    // api
    val apiConfig = config.replace("Implementation", "Api").replace("implementation", "api")
    val apiDependencies = findConfigDependencies(project, apiConfig, projectConfigs)
    if (apiDependencies.isNotEmpty()) {
        apiDependencies.forEach {
            val (api, runtime) = transitiveSecApiDependencies(it, apiConfig, projectConfigs)
            // An api dependency's exposed set stays exposed through this project, but its runtime
            // set stays runtime-only.
            apiExtendDependencies.addAll(api)
            runtimeExtendDependencies.addAll(runtime)
        }
    }
    // runtime
    val runtimeConfig = config.replace("Implementation", "RuntimeOnly").replace("implementation", "runtimeOnly")
    val runtimeDependencies = findConfigDependencies(project, runtimeConfig, projectConfigs)
    if (runtimeDependencies.isNotEmpty()) {
        runtimeDependencies.forEach {
            // A runtimeOnly closure is flat and always lands on the runtime side.
            runtimeExtendDependencies.addAll(transitiveSecRuntimeOnlyDependencies(it, runtimeConfig, projectConfigs))
        }
    }
    val result = apiExtendDependencies to runtimeExtendDependencies
    transitiveCacheDependencies.getOrPut(config) { mutableMapOf() }[project] = result
    logI("transitiveSecImplDependencies $project $result")
    return result
}

/**
 * This mirrors the implementation walker from an api edge: api dependencies keep their exposed
 * sets exposed, and implementation and runtimeOnly dependencies feed only the runtime set.
 */
private fun transitiveSecApiDependencies(
    project: String,
    config: String,
    projectConfigs: Map<String, Map<String, Set<String>>>
): Pair<Set<String>, Set<String>> {
    val configCache = transitiveCacheDependencies[config]?.get(project)
    if (configCache != null) {
        log("transitiveSecApiDependencies from cache: $project $configCache")
        return configCache as Pair<Set<String>, Set<String>>
    }

    val apiExtendDependencies = mutableSetOf(project)
    val runtimeExtendDependencies = mutableSetOf<String>()
    // self
    val apiDependencies = findConfigDependencies(project, config, projectConfigs)
    if (apiDependencies.isNotEmpty()) {
        apiDependencies.forEach {
            val (api, runtime) = transitiveSecApiDependencies(it, config, projectConfigs)
            apiExtendDependencies.addAll(api)
            runtimeExtendDependencies.addAll(runtime)
        }
    }
    // impl
    val implConfig = config.replace("Api", "Implementation").replace("api", "implementation")
    val implDependencies = findConfigDependencies(project, implConfig, projectConfigs)
    if (implDependencies.isNotEmpty()) {
        implDependencies.forEach {
            val (api, runtime) = transitiveSecImplDependencies(it, implConfig, projectConfigs)
            runtimeExtendDependencies.addAll(api)
            runtimeExtendDependencies.addAll(runtime)
        }
    }
    // runtime
    val runtimeConfig = config.replace("Api", "RuntimeOnly").replace("api", "runtimeOnly")
    val runtimeDependencies = findConfigDependencies(project, runtimeConfig, projectConfigs)
    if (runtimeDependencies.isNotEmpty()) {
        runtimeDependencies.forEach {
            runtimeExtendDependencies.addAll(transitiveSecRuntimeOnlyDependencies(it, runtimeConfig, projectConfigs))
        }
    }
    val result = apiExtendDependencies to runtimeExtendDependencies
    transitiveCacheDependencies.getOrPut(config) { mutableMapOf() }[project] = result
    logI("transitiveSecApiDependencies $project $result")
    return result
}


/**
 * runtimeOnly -> runtimeOnly
 */
fun transitiveRuntimeOnlyDependencies(
    project: String,
    config: String,
    projectConfigs: Map<String, Map<String, Set<String>>>,
    projectExtendConfigs: MutableMap<String, MutableMap<String, MutableSet<String>>>
) {
    // A project without this config returns before any project entry is created in
    // projectExtendConfigs.
    val dependencies = findConfigDependencies(project, config, projectConfigs)
    if (dependencies.isEmpty()) {
        return
    }
    val projectExtendConfig = projectExtendConfigs.getOrPut(project) { mutableMapOf() }
    dependencies.forEach {
        // Each direct dependency's closure includes the dependency itself, so the target set ends
        // up holding direct and transitive entries.
        val runtimeDependencies = transitiveSecRuntimeOnlyDependencies(it, config, projectConfigs)
        if (runtimeDependencies.isNotEmpty()) {
            val configExtendDependencies = projectExtendConfig.getOrPut(config) { mutableSetOf() }
            configExtendDependencies.addAll(runtimeDependencies)
        }
    }
}

/**
 * api -> api/runtimeOnly
 */
fun transitiveApiConfigDependencies(
    project: String,
    config: String,
    projectConfigs: Map<String, Map<String, Set<String>>>,
    projectExtendConfigs: MutableMap<String, MutableMap<String, MutableSet<String>>>
) {
    // Same early return as above, so no empty map is inserted for projects without this config.
    val dependencies = findConfigDependencies(project, config, projectConfigs)
    if (dependencies.isEmpty()) {
        return
    }
    val projectExtendConfig = projectExtendConfigs.getOrPut(project) { mutableMapOf() }
    dependencies.forEach {
        val (api, runtime) = transitiveSecApiDependencies(it, config, projectConfigs)
        if (api.isNotEmpty()) {
            // The exposed half is merged back under the same api config name.
            val apiExtend = projectExtendConfig.getOrPut(config) { mutableSetOf() }
            apiExtend.addAll(api)
        }
        if (runtime.isNotEmpty()) {
            // api -> runtimeOnly
            val runtimeConfig = config.replace("Api", "RuntimeOnly").replace("api", "runtimeOnly")
            val runtimeExtend = projectExtendConfig.getOrPut(runtimeConfig) { mutableSetOf() }
            runtimeExtend.addAll(runtime)
        }
    }
}

/**
 * impl -> impl/runtime
 */
fun transitiveImplementationDependencies(
    project: String,
    config: String,
    projectConfigs: Map<String, Map<String, Set<String>>>,
    projectExtendConfigs: MutableMap<String, MutableMap<String, MutableSet<String>>>
) {
    // Same early return, which leaves projectExtendConfigs untouched for projects without this
    // config.
    val dependencies = findConfigDependencies(project, config, projectConfigs)
    if (dependencies.isEmpty()) {
        return
    }
    val projectExtendConfig = projectExtendConfigs.getOrPut(project) { mutableMapOf() }
    dependencies.forEach {
        // The first half holds the dependency and what it exposes through api, which stays visible
        // to this project and is kept under the implementation config.
        val (api, runtime) = transitiveSecImplDependencies(it, config, projectConfigs)
        if (api.isNotEmpty()) {
            val implExtend = projectExtendConfig.getOrPut(config) { mutableSetOf() }
            implExtend.addAll(api)
        }
        if (runtime.isNotEmpty()) {
            // impl -> runtimeOnly
            val runtimeConfig = config.replace("Implementation", "RuntimeOnly").replace("implementation", "runtimeOnly")
            val runtimeExtend = projectExtendConfig.getOrPut(runtimeConfig) { mutableSetOf() }
            runtimeExtend.addAll(runtime)
        }
    }
}

/**
 * Unlike the other entry points, this one does no transitive walk and does not touch the cache. It
 * copies only the project's direct dependencies for the config into projectExtendConfigs.
 */
fun transitiveKspDependencies(
    project: String,
    config: String,
    projectConfigs: Map<String, Map<String, Set<String>>>,
    projectExtendConfigs: MutableMap<String, MutableMap<String, MutableSet<String>>>
) {
    val kspDependencies = findConfigDependencies(project, config, projectConfigs)
    if (kspDependencies.isNotEmpty()) {
        val projectExtendConfig = projectExtendConfigs.getOrPut(project) { mutableMapOf() }
        val configExtendDependencies = projectExtendConfig.getOrPut(config) { mutableSetOf() }
        configExtendDependencies.addAll(kspDependencies)
    }
}
