/*
 * Lets the shop reuse the box-office ticket model and adapter under product names, with no
 * separate types.
 */
package co.mz.etickets.shop

import co.mz.etickets.boxoffice.Bilhete
import co.mz.etickets.boxoffice.BilheteAdapter

/**
 * A product is chosen and listed exactly as a ticket type is: id, nome, preco and a quantidade
 * edited in place.
 */
typealias Produto = Bilhete
typealias ProdutoAdapter = BilheteAdapter
