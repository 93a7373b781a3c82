/*
 * Holds one scanned ticket as the text shown in a TicketAdapter row.
 */
package co.mz.etickets.accesscontrol

data class TicketScan(
    val holder: String,
    val email: String,
    val codigo: String,
    val scanTime: String
)
