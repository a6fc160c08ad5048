// Stand-in for the Expo modules API, which can't be had here: a native module, its definition
// and the builder that definition() runs.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunction

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, AsyncFunction>)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val functions = mutableMapOf<String, AsyncFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String): AsyncFunction = expo.modules.kotlin.functions.AsyncFunction(name).also { functions[name] = it }

  internal fun build() = ModuleDefinitionData(checkNotNull(name) { "A module needs a Name" }, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData = ModuleDefinitionBuilder().apply(block).build()
