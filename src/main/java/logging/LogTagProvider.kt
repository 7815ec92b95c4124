package logging

/**
 * Log tags named after the class of the object that logs.
 */
object LogTagProvider {
    /**
     * JvmStatic lets Java callers write LogTagProvider.tagOf(this).
     */
    @JvmStatic
    fun tagOf(owner: Any): String = owner.javaClass.simpleName
}
