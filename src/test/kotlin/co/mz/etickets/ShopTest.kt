/*
 * Walks the shop flow against Backend: pick products on the sale screen, move to the basket, pay
 * with a tapped card or offline, then read the totals and sales list. Tests check the screens and
 * Backend's records (sales, ticket balances) together, so a payment counts only when the server
 * state moved too. Sales needed before a screen opens are added straight to Backend.sales.
 */
package co.mz.etickets

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.shop.TotalVendidoActivity
import co.mz.etickets.shop.VendasActivity
import co.mz.etickets.shop.VenderActivity
import co.mz.etickets.stubs.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ShopTest : AppTest() {
    /** Searches [name] on the sale screen, adds [times] of it and goes on to the basket. */
    private fun basket(name: String, times: Int): ActivityController<android.app.Activity> {
        session(4)
        val a = start(VenderActivity::class.java).get()
        // The product list arrives asynchronously; three rows is the full list before any search
        // is applied.
        waitFor("the products") { a.rows(R.id.recyclerProdutos) == 3 }
        a.type(R.id.edtPesquisar, name)
        // The search must narrow the list to exactly one row, so row(0) below is the wanted
        // product.
        assertEquals(1, a.rows(R.id.recyclerProdutos))
        val row = a.findViewById<RecyclerView>(R.id.recyclerProdutos).row(0)
        repeat(times) { row.findViewById<View>(R.id.btnMais).performClick() }
        a.type(R.id.edtPesquisar, "")
        a.click(R.id.btnProsseguir)
        return follow(a)
    }

    @Test
    fun aCardPaysTheBasketAndTheReceiptIsPrinted() {
        val c = basket("águ", 2)
        val cesta = c.get()
        // Two items at 50 make the 100 total. The same 100 is taken from TK-0001, whose seeded 250
        // leaves the 150 checked on the receipt and in Backend.
        assertEquals("Total: 100.0 MT", cesta.text(R.id.txtTotal))
        lateinit var sucesso: android.app.Activity
        // The tap and the move to the success screen both run inside printed, whose returned text
        // is then checked as the receipt.
        val receipt = printed {
            tap(c, "TK-0001")
            sucesso = follow(cesta).get()
        }
        assertEquals("100,00 MT", sucesso.text(R.id.txtTotal))
        assertEquals("2x Água - 50,00 MT\n", sucesso.text(R.id.txtRecibo))
        assertTrue(receipt, receipt.contains("CENTER Bar do Festival") && receipt.contains("Cliente: João Mabunda")
            && receipt.contains("Saldo Remanescente: 150,00 MT") && receipt.contains("Obrigado pela compra!"))
        assertEquals(150.0, ticket("TK-0001").saldo, 0.0)
        assertEquals(100.0, Backend.sales.single().total, 0.0)
        assertTrue(printed { sucesso.click(R.id.btnPrintReciboVenda) }.contains("COMPROVATIVO DE VENDA"))
    }

    @Test
    fun anOfflineEventSellsWithoutACard() {
        // The product matched by "hamb" costs 250 and is paid with no card. Backend accepts qr
        // OFFLINE only because the event's payment method is OFFLINE, and records the sale with a
        // null ticket.
        val cesta = basket("hamb", 1).get()
        assertEquals(View.VISIBLE, cesta.findViewById<View>(R.id.btnOffline).visibility)
        cesta.click(R.id.btnOffline)
        val sucesso = follow(cesta).get()
        assertEquals("250,00 MT", sucesso.text(R.id.txtTotal))
        assertEquals(null, Backend.sales.single().ticket)
    }

    @Test
    fun aCardWithoutEnoughBalanceIsRefused() {
        // TK-0002 holds 60, under the 250 total, so Backend's sell returns before subtracting
        // anything: the balance is unchanged and no sale is recorded.
        tap(basket("hamb", 1), "TK-0002")
        assertEquals("Saldo insuficiente", waitForDialog())
        assertEquals(60.0, ticket("TK-0002").saldo, 0.0)
        assertTrue(Backend.sales.isEmpty())
    }

    @Test
    fun nothingChosenStaysOnTheSaleScreen() {
        session(4)
        val a = start(VenderActivity::class.java).get()
        waitFor("the products") { a.rows(R.id.recyclerProdutos) == 3 }
        a.click(R.id.btnProsseguir)
        assertEquals("Selecione pelo menos um produto", toast())
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun totalSoldTheSalesListAndASaleDetail() {
        val agua = JSONObject().put("nome", "Água").put("quantidade", 3).put("preco", 50.0)
        val refresco = JSONObject().put("nome", "Refresco").put("quantidade", 1).put("preco", 80.0)
        // Two sales in one shop: 230 by user 4 and 1000 by user 9. Backend sums only the caller's
        // sales for total_vendido (230) and the whole shop for total_vendido_loja (1230), with one
        // sale counted for user 4.
        Backend.sales += Backend.Sale("V0001", 4, "Bar do Festival", ticket("TK-0004"), 230.0, "2026-12-15 20:00:00", listOf(agua, refresco))
        Backend.sales += Backend.Sale("V0002", 9, "Bar do Festival", null, 1000.0, "2026-12-15 20:05:00", listOf(agua))
        session(4)
        val total = start(TotalVendidoActivity::class.java).get()
        waitFor("the totals") { total.text(R.id.txtTotalVendido) == "230 MZN" }
        assertEquals("1,230 MZN", total.text(R.id.txtTotalVendidoLoja))
        assertEquals("1", total.text(R.id.txtQuantidadeVendido))
        assertEquals("Bar do Festival", total.text(R.id.txtLoja))

        val vendas = start(VendasActivity::class.java).get()
        // The list route keeps only the caller's sales, so just V0001 appears; its client is the
        // holder of TK-0004.
        waitFor("the sales") { vendas.rows(R.id.recyclerVendas) == 1 }
        assertEquals("Rosa Tembe", vendas.rowText(R.id.recyclerVendas, 0, R.id.txtCliente))
        vendas.findViewById<RecyclerView>(R.id.recyclerVendas).row(0).performClick()
        val detalhe = follow(vendas).get()
        waitFor("the items") { detalhe.rows(R.id.recyclerItens) == 2 }
        // Items come back in the order stored with the sale, the quantity-3 item first.
        assertEquals("3x", detalhe.rowText(R.id.recyclerItens, 0, R.id.txtQtd))
        assertEquals("Refresco", detalhe.rowText(R.id.recyclerItens, 1, R.id.txtNome))
    }
}
