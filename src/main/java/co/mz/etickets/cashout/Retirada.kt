/*
 * Holds one withdrawal row, with every field kept as a display-ready string.
 */
package co.mz.etickets.cashout

data class Retirada(
    val nomeCliente: String,
    val qrCliente: String,
    val valorRetirado: String,
    val dataRetirada: String
)
