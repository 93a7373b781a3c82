package co.mz.etickets.cashout

data class Retirada(
    val nomeCliente: String,
    val qrCliente: String,
    val valorCarregado: String,
    val data_carregamento: String
)
