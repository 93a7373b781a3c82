/*
 * One ticket type with its price and a mutable, locally chosen quantity.
 */
package co.mz.etickets.boxoffice

data class Bilhete(
    val id: String,
    val nome: String,
    val preco: Double,
    var quantidade: Int = 0 // Quantidade escolhida localmente
)
