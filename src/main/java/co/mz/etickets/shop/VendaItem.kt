/*
 * Holds one sold product line: its name, quantity and price.
 */
package co.mz.etickets.shop

data class VendaItem(
    val nomeProduto: String,
    val quantidade: Int,
    val preco: Double
)
