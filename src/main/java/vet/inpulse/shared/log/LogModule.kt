package vet.inpulse.shared.log

import co.touchlab.kermit.Logger
import kotlin.reflect.KClass

/**
 * Hands out loggers tagged with the name of the class that logs; the logging itself is Kermit's.
 */
class LogModule {
    /**
     * simpleName is null for anonymous classes, which then get an empty tag.
     */
    fun getLogger(kClass: KClass<*>): Logger = Logger.withTag(kClass.simpleName ?: "")
}

val coreLogModule = LogModule()
