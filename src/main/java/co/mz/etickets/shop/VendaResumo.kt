/*
 * Holds one sale's summary: id, customer name and QR, total, date and item count.
 */
package co.mz.etickets.shop

data class VendaResumo(
    val saleId: String,
    val nomeCliente: String,
    val qrCliente: String,
    val total: Double,
    val data: String,
    val quantidadeItens: Int
)
