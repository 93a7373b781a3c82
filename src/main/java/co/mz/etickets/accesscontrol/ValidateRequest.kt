package co.mz.etickets.accesscontrol

/**
 * JSON body of validar/validar-bilhete.php.
 */
data class ValidateRequest(
    val eventId: Int,
    val code: String
)
