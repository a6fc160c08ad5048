// Stand-in for the Expo modules API, which can't be had here: an async function of a module,
// called by name with the arguments the JavaScript bridge has converted.
package expo.modules.kotlin.functions

import expo.modules.kotlin.exception.CodedException

class AsyncFunction(val name: String) {
  private var arity = 0
  private var body: suspend (List<Any?>) -> Any? = { throw CodedException("ERR_FUNCTION_EMPTY", "Function '$name' has no body", null) }

  suspend fun call(args: List<Any?>): Any? {
    if (args.size != arity) {
      throw CodedException("ERR_ARGUMENTS_COUNT", "Function '$name' takes $arity arguments, got ${args.size}", null)
    }
    return body(args)
  }

  internal fun define(arity: Int, body: suspend (List<Any?>) -> Any?) {
    this.arity = arity
    this.body = body
  }
}

infix fun <R> AsyncFunction.Coroutine(block: suspend () -> R) = define(0) { block() }

@Suppress("UNCHECKED_CAST")
infix fun <P0, R> AsyncFunction.Coroutine(block: suspend (P0) -> R) = define(1) { args -> block(args[0] as P0) }

@Suppress("UNCHECKED_CAST")
infix fun <P0, P1, R> AsyncFunction.Coroutine(block: suspend (P0, P1) -> R) = define(2) { args -> block(args[0] as P0, args[1] as P1) }
