/*
 * Declares ticket validation as a suspending POST that sends ValidateRequest as the JSON body and
 * decodes the reply into TicketResponse.
 */
package co.mz.etickets.accesscontrol

import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    @POST("validar/validar-bilhete.php")
    suspend fun validarBilhete(
        @Body request: ValidateRequest
    ): TicketResponse
}
