/*
 * Models the reply of the ticket validation call. The data block may omit any field except
 * ticket_id, which must be present.
 */
package co.mz.etickets.accesscontrol

/**
 * Answer of validar/validar-bilhete.php: status is "ok", "used" or anything else for an invalid
 * ticket.
 */
data class TicketResponse(
    val status: String?,
    val data: TicketData?
)

data class TicketData(
    val ticket_id: Int,
    val ticket_codigo: String?,
    val holder_name: String?,
    val item_nome: String?,
    val item_preco: String?,
    val ticket_scanned_by_name: String?,
    val scan_time: String?
)
