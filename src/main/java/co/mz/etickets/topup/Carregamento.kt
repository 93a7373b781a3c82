/*
 * Holds one top-up as preformatted text for a CarregamentoAdapter row.
 */
package co.mz.etickets.topup

data class Carregamento(
    val nome: String,
    val qrCode: String,
    val valor: String,
    val data: String
)
