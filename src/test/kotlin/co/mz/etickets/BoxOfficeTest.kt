/*
 * Tests the box office as user 3: choosing ticket types, the basket's holder checks, an offline
 * sale that issues and prints tickets, and the sold totals on the home and total screens. basket
 * builds the shared starting point by pressing the plus button on list rows and then following on
 * to the basket screen.
 */
package co.mz.etickets

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.boxoffice.BoxOfficeHomeActivity
import co.mz.etickets.boxoffice.TotalBilheteVendidoActivity
import co.mz.etickets.boxoffice.VenderBilheteActivity
import co.mz.etickets.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BoxOfficeTest : AppTest() {
    /** Chooses two Normal and one VIP ticket and goes on to the basket. */
    private fun basket(): android.app.Activity {
        session(3)
        val a = start(VenderBilheteActivity::class.java).get()
        waitFor("the ticket types") { a.rows(R.id.recyclerBilhetes) == 2 }
        val list = a.findViewById<RecyclerView>(R.id.recyclerBilhetes)
        repeat(2) { list.row(0).findViewById<View>(R.id.btnMais).performClick() }
        list.row(1).findViewById<View>(R.id.btnMais).performClick()
        a.click(R.id.btnProsseguir)
        return follow(a).get()
    }

    @Test
    fun ticketsAreSoldOfflineAndPrintedWithTheirQr() {
        val cesta = basket()
        // 2500.00 is the sum of the three chosen tickets at the seeded prices.
        assertEquals("Total: 2500.00 MT", cesta.text(R.id.txtTotal))
        cesta.type(R.id.edtHolderName, "Luísa Sitoe")
        cesta.type(R.id.edtHolderEmail, "luisa@mail.example")
        cesta.click(R.id.btnOffline)
        waitFor("the sale") { dialog()?.isShowing == true }
        assertEquals("Venda realizada com sucesso!", shadowOf(dialog()).title)
        val issued = Backend.tickets.filter { it.holder == "Luísa Sitoe" }.map { it.codigo }
        // The seeded tickets are TK-0001 to TK-0004, so the three sold tickets get the next codes
        // in order.
        assertEquals(listOf("TK-0005", "TK-0006", "TK-0007"), issued)
        // Confirming the dialog prints the tickets, and each issued code must appear as a QR line
        // in the captured output.
        val tickets = printed { clickDialog(DialogInterface.BUTTON_POSITIVE) }
        for (code in issued) assertTrue(tickets, tickets.contains("QR $code"))
        assertEquals("3 bilhete(s) enviado(s) para impressão.", toast())
        // After 2 s of looper time the basket returns to the box-office home.
        later(2000)
        assertEquals(".boxoffice.BoxOfficeHomeActivity", shadowOf(cesta).nextStartedActivity.screen)
    }

    @Test
    fun theHolderNameAndEmailAreChecked() {
        val cesta = basket()
        val name = cesta.findViewById<EditText>(R.id.edtHolderName)
        val email = cesta.findViewById<EditText>(R.id.edtHolderEmail)
        cesta.click(R.id.btnOffline)
        assertEquals("Introduza o nome do titular", name.error)
        // 46 characters is one past the 45-character limit, so the name is still refused.
        name.setText("x".repeat(46))
        cesta.click(R.id.btnOffline)
        assertEquals("Máximo de 45 caracteres", name.error)
        name.setText("Luísa Sitoe")
        email.setText("luisa@")
        cesta.click(R.id.btnOffline)
        assertEquals("Email inválido", email.error)
        // No sale happened, so only the four seeded tickets remain.
        assertEquals(4, Backend.tickets.size)
    }

    @Test
    fun theHomeAndTheTotalShowTheTicketsSold() {
        // Only the 2500.0 sale, whose first field matches session user 3, shows up: 2,500 MZN and
        // 3 tickets.
        Backend.ticketSales += Backend.TicketSale(3, 2500.0, 3)
        Backend.ticketSales += Backend.TicketSale(1, 500.0, 1)
        session(3)
        val home = start(BoxOfficeHomeActivity::class.java).get()
        // The total is shown with a thousands separator and an MZN suffix.
        waitFor("the home total") { home.text(R.id.txtTotalVendido) == "2,500 MZN" }
        val total = start(TotalBilheteVendidoActivity::class.java).get()
        waitFor("the total") { total.text(R.id.txtTotalVendido) == "2,500 MZN" }
        assertEquals("3", total.text(R.id.txtQuantidadeVendido))
        assertEquals("0", total.text(R.id.txtQuantidadeCancelado))
        home.click(R.id.btnVendasBilhete)
        assertEquals(".boxoffice.VendasBilheteActivity", shadowOf(home).nextStartedActivity.screen)
    }
}
