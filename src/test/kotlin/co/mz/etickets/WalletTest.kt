/*
 * Exercises the card wallet across the cash-out and top-up screens and the shop home. It covers
 * reading a tapped card's balance, paying out, loading an amount typed on the keypad, and the
 * totals and lists of both movements. Each test acts on a screen, then checks Backend's tickets
 * and movement lists, so an amount is right only when the screen and the server agree. Entries in
 * Backend.faults replace a route's reply to test how odd answers are shown.
 */
package co.mz.etickets

import android.widget.GridLayout
import android.widget.TextView
import co.mz.etickets.cashout.CashoutHomeActivity
import co.mz.etickets.cashout.RetiradasActivity
import co.mz.etickets.cashout.RetirarActivity
import co.mz.etickets.cashout.TotalRetiradoActivity
import co.mz.etickets.shop.ShopHomeActivity
import co.mz.etickets.stubs.Backend
import co.mz.etickets.topup.CarregamentosActivity
import co.mz.etickets.topup.RecarregarActivity
import co.mz.etickets.topup.TopUpHomeActivity
import co.mz.etickets.topup.TotalCarregadoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletTest : AppTest() {
    @Test
    fun aTappedCardShowsItsBalanceColouredByAmountThenResets() {
        // Three cards with balances 250, 60 and 0, each read on a different home, cover the three
        // colours the balance is expected to take.
        val homes = listOf(
            Triple(6, CashoutHomeActivity::class.java, "TK-0001" to android.R.color.holo_green_dark),
            Triple(5, TopUpHomeActivity::class.java, "TK-0002" to android.R.color.holo_orange_dark),
            Triple(4, ShopHomeActivity::class.java, "TK-0003" to android.R.color.holo_red_dark),
        )
        for ((user, home, card) in homes) {
            session(user)
            val c = start(home)
            val a = c.get()
            tap(c, card.first)
            val holder = ticket(card.first).holder
            waitFor("the balance") { a.text(R.id.txtCliente) == "$holder - ${card.first}" }
            // Backend sends the balance with two decimals (250.00), so only the whole-number part
            // is looked for.
            assertTrue(a.text(R.id.txtSaldo).contains("%.0f".format(ticket(card.first).saldo)))
            assertEquals(a.getColor(card.second), a.findViewById<TextView>(R.id.txtSaldo).currentTextColor)
            // After later(10_000) the header must be back at its placeholder text.
            later(10_000)
            assertEquals("Nome do Cliente", a.text(R.id.txtCliente))
        }
    }

    @Test
    fun anUnknownCardShowsTheServerMessage() {
        session(6)
        val c = start(CashoutHomeActivity::class.java)
        tap(c, "XX-9999")
        // XX-9999 matches no ticket, so Backend answers with its card-not-found error, which the
        // screen puts in the client line.
        waitFor("the message") { c.get().text(R.id.txtCliente) == "Cartão não encontrado" }
    }

    @Test
    fun cashOutPaysTheWholeBalanceAndRecordsIt() {
        session(6)
        val c = start(RetirarActivity::class.java)
        tap(c, "TK-0001")
        val done = follow(c.get()).get()
        // All 250 of TK-0001 is paid out, leaving 0, and one movement is recorded with that
        // amount.
        assertTrue(done.text(R.id.txtValorRetirado).contains("250"))
        assertTrue(done.text(R.id.txtValorRestante).contains("0"))
        assertEquals("João Mabunda", done.text(R.id.txtCliente))
        assertEquals(0.0, ticket("TK-0001").saldo, 0.0)
        assertEquals(250.0, Backend.cashOuts.single().valor, 0.0)
    }

    @Test
    fun aCashOutReplyWithoutItsFieldsIsReportedAsAnError() {
        // A success reply lacking the fields the cash-out screen reads must still end in the
        // connection-error dialog.
        Backend.faults["retirar/retirar-saldo.php"] = 200 to """{"status":"success"}"""
        session(6)
        val c = start(RetirarActivity::class.java)
        tap(c, "TK-0001")
        assertEquals("Erro de conexão", waitForDialog())
    }

    @Test
    fun aBalanceThatIsNotAPlainNumberIsShownAsSent() {
        // Here the balance is a preformatted string instead of Backend's usual two-decimal number,
        // and the screen must show it as received.
        Backend.faults["carteira/consultar-saldo.php"] = 200 to """{"status":"success","cliente":"Ana Sitoe","saldo":"1.250,00 MT","qr":"TK-0002"}"""
        session(5)
        val c = start(TopUpHomeActivity::class.java)
        tap(c, "TK-0002")
        waitFor("the balance") { c.get().text(R.id.txtCliente) == "Ana Sitoe - TK-0002" }
        assertEquals("1.250,00 MT", c.get().text(R.id.txtSaldo))
    }

    @Test
    fun aZeroBalanceIsNotPaidOut() {
        session(6)
        val c = start(RetirarActivity::class.java)
        // TK-0003 has a zero balance; Backend refuses any balance at or below zero and records no
        // movement.
        tap(c, "TK-0003")
        assertEquals("Saldo insuficiente", waitForDialog())
        assertTrue(Backend.cashOuts.isEmpty())
    }

    @Test
    fun totalWithdrawnAndTheWithdrawalsListWithACardFilter() {
        // Two withdrawals by user 6 (250 + 1250 = 1500) and one by user 5, which must not count,
        // since totals and lists are filtered by the signed-in user.
        Backend.cashOuts += Backend.Movement(6, ticket("TK-0001"), 250.0, "2026-12-15 19:00:00")
        Backend.cashOuts += Backend.Movement(6, ticket("TK-0004"), 1250.0, "2026-12-15 19:30:00")
        Backend.cashOuts += Backend.Movement(5, ticket("TK-0002"), 60.0, "2026-12-15 19:40:00")
        session(6)
        val total = start(TotalRetiradoActivity::class.java).get()
        waitFor("the total") { total.text(R.id.txtTotalRetirado) == "1,500 MZN" }
        assertEquals("2", total.text(R.id.txtQuantidadeRetirado))

        val c = start(RetiradasActivity::class.java)
        waitFor("the withdrawals") { c.get().rows(R.id.recyclerView) == 2 }
        // Tapping a card narrows the list. Backend filters by codigo, leaving only TK-0004's 1250
        // withdrawal, sent with two decimals as 1250.00.
        tap(c, "TK-0004")
        waitFor("the card's withdrawals") { c.get().rows(R.id.recyclerView) == 1 }
        assertEquals("Rosa Tembe", c.get().rowText(R.id.recyclerView, 0, R.id.txtName))
        assertEquals("1250.00", c.get().rowText(R.id.recyclerView, 0, R.id.txtValor))
    }

    private fun RecarregarActivity.press(vararg keys: String) {
        val keypad = findViewById<GridLayout>(R.id.teclado)
        // Each key is found by its label among the keypad's children, so a label the keypad lacks
        // makes first throw.
        for (k in keys) (0 until keypad.childCount).map { keypad.getChildAt(it) as TextView }.first { it.text == k }.performClick()
    }

    @Test
    fun topUpAddsTheTypedAmountToTheTappedCard() {
        session(5)
        val c = start(RecarregarActivity::class.java)
        val a = c.get()
        // 1 then 5 gives 15, backspace drops the 5, and two zeros make 100.
        a.press("1", "5", "⌫", "0", "0")
        assertEquals("100", a.text(R.id.txtValor))
        a.click(R.id.btnPagar)
        assertEquals("Encoste o cartão...", a.text(R.id.txtValor))
        tap(c, "TK-0002")
        val done = follow(a).get()
        assertTrue(done.text(R.id.txtValorRecarregado).contains("100"))
        // TK-0002's 60 plus the 100 loaded gives 160, matched on screen and in Backend.
        assertTrue(done.text(R.id.txtSaldoAtual).contains("160"))
        assertEquals(160.0, ticket("TK-0002").saldo, 0.0)
        // The top-up is recorded under the signed-in user, 5.
        assertEquals(5, Backend.topUps.single().userId)
    }

    @Test
    fun withoutAnAmountPayAsksForOneAndACardIsIgnored() {
        session(5)
        val c = start(RecarregarActivity::class.java)
        c.get().click(R.id.btnPagar)
        assertEquals("Digite um valor", c.get().text(R.id.txtValor))
        tap(c, "TK-0002")
        // The pause and later(100) let any request that was sent arrive before checking that
        // nothing changed.
        Thread.sleep(300)
        later(100)
        assertEquals(60.0, ticket("TK-0002").saldo, 0.0)
        assertTrue(Backend.topUps.isEmpty())
    }

    @Test
    fun totalLoadedAndTheTopUpsListWithACardFilter() {
        // Both top-ups belong to user 5: 100 + 200 = 300 over two movements.
        Backend.topUps += Backend.Movement(5, ticket("TK-0001"), 100.0, "2026-12-15 19:00:00")
        Backend.topUps += Backend.Movement(5, ticket("TK-0002"), 200.0, "2026-12-15 19:10:00")
        session(5)
        val total = start(TotalCarregadoActivity::class.java).get()
        waitFor("the total") { total.text(R.id.txtTotalCarregado) == "300 MZN" }
        assertEquals("2", total.text(R.id.txtQuantidadeCarregamento))

        val c = start(CarregamentosActivity::class.java)
        waitFor("the top-ups") { c.get().rows(R.id.recyclerView) == 2 }
        // Tapping TK-0002 makes Backend filter the list by that codigo, leaving one row.
        tap(c, "TK-0002")
        waitFor("the card's top-ups") { c.get().rows(R.id.recyclerView) == 1 }
        assertEquals("TK-0002", c.get().rowText(R.id.recyclerView, 0, R.id.txtQr))
    }
}
