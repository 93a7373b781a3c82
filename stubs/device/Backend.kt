// Backend stand-in (not the product's server, which can't be had here): a small working replacement
// for the HTTPS backend the app calls under /api/etickets-pro/v1/ on its 18 *.example hosts. JDK
// HttpsServer on 127.0.0.1:443, state in memory, seeded at start (and by reset()) from
// backend-seed.json beside this file. The JVM that runs the app resolves every host to 127.0.0.1
// through the hosts file written here and trusts the self-signed certificate made here with keytool
// (pom.xml's standin.flags). Every answer is computed from that state.
//
// Rules the answers follow:
// - validar-bilhete: unknown code or other event -> "invalid"; not admitted -> "ok"; admitted -> "used".
// - admitir-bilhete records who admitted the ticket and when; a second admission is refused.
// - verificar-cartao: a code is linked to the event once its ticket has been admitted.
// - buscar-dados-cartao (a card checked at the door): unknown code -> "invalid"; ticket not admitted
//   -> "error"; admitted and not checked before -> "ok" (it is now checked); checked before -> "used".
// - A ticket's code is also the key of its wallet. Top-ups add, cash-outs pay out the whole balance
//   (none when it is zero), card payments need enough balance; offline sales only where the event's
//   payment method is OFFLINE. Every movement is recorded; totals and lists are sums and filters.
// - Ticket sales issue new tickets, each with a new code and an empty wallet.
// - A call a test lists in `faults` gets the status and body given there instead (a failing server).
package co.mz.etickets.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    val HOSTS = listOf(
        "api.cashout-server", "api.ticketing", "api.tickets", "api.ticketvendor", "ticketing", "www.bilheteira-api",
        "www.bilheteira", "www.bilhetes-api", "www.cashout-api", "www.eticket-server", "www.etickets-api",
        "www.shop-api", "www.shop", "www.ticketing-backend", "www.ticketing-service", "www.ticketing",
        "www.tickets-host", "www.topup-service",
    ).map { "$it.example" }
    private const val PASS = "changeit"
    private const val PREFIX = "/api/etickets-pro/v1/"

    class Ticket(
        val id: Int, val codigo: String, val holder: String, val email: String, val type: JSONObject,
        var saldo: Double, var admittedBy: Int?, var scanTime: String?, var verified: Boolean,
    )
    class Movement(val userId: Int, val ticket: Ticket, val valor: Double, val data: String)
    class Sale(
        val id: String, val userId: Int, val loja: String, val ticket: Ticket?, val total: Double,
        val created: String, val items: List<JSONObject>,
    )
    class TicketSale(val userId: Int, val total: Double, val tickets: Int)

    lateinit var event: JSONObject
    lateinit var users: List<JSONObject>
    lateinit var types: List<JSONObject>
    lateinit var products: List<JSONObject>
    val tickets = mutableListOf<Ticket>()
    val topUps = mutableListOf<Movement>()
    val cashOuts = mutableListOf<Movement>()
    val sales = mutableListOf<Sale>()
    val ticketSales = mutableListOf<TicketSale>()
    val nfcLogs = mutableListOf<Map<String, String>>()
    /** What a test makes the server answer in place of the rules, by call: HTTP status and body. */
    val faults = HashMap<String, Pair<Int, String>>()

    fun dir(): File = File(System.getProperty("standin.dir") ?: "target/standin").absoluteFile

    /** Back to the seed: every record made since is dropped. */
    @Synchronized
    fun reset() {
        val seed = JSONObject(File(System.getProperty("standin.seed") ?: "stubs/device/backend-seed.json").readText())
        event = seed.getJSONObject("event")
        users = seed.getJSONArray("users").objects()
        types = seed.getJSONArray("ticket_types").objects()
        products = seed.getJSONArray("products").objects()
        tickets.clear(); topUps.clear(); cashOuts.clear(); sales.clear(); ticketSales.clear(); nfcLogs.clear(); faults.clear()
        for (t in seed.getJSONArray("tickets").objects()) {
            tickets += Ticket(
                t.getInt("id"), t.getString("codigo"), t.getString("holder"), t.getString("email"),
                types.first { it.getInt("id") == t.getInt("type") }, t.getDouble("saldo"),
                if (t.has("admitted_by")) t.getInt("admitted_by") else null, t.optString("scan_time").ifEmpty { null },
                t.optBoolean("verified"),
            )
        }
    }

    /** Writes the hosts file and the certificate (once), then serves; once per JVM. */
    @Synchronized
    fun start() {
        if (System.getProperty("standin.running") != null) return
        reset()
        val d = dir().apply { mkdirs() }
        val ks = File(d, "server.p12")
        val crt = File(d, "server.crt")
        val ts = File(d, "trust.p12")
        if (!ts.exists()) {
            val san = "SAN=" + (HOSTS.map { "dns:$it" } + "dns:localhost" + "ip:127.0.0.1").joinToString(",")
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=backend-standin", "-ext", san, "-storetype", "PKCS12", "-keystore", ks.path,
                "-storepass", PASS, "-keypass", PASS)
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.path, "-storepass", PASS, "-file", crt.path)
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", crt.path, "-storetype", "PKCS12",
                "-keystore", ts.path, "-storepass", PASS)
        }
        File(d, "hosts").writeText((listOf("127.0.0.1 localhost") + HOSTS.map { "127.0.0.1 $it" }).joinToString("\n", postfix = "\n"))

        val port = Integer.getInteger("standin.port", 443)
        check(runCatching { Socket("127.0.0.1", port).close() }.isFailure) { "port $port is already in use" }
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(ks).use { store.load(it, PASS.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, PASS.toCharArray()) }
        // Inside Robolectric, Conscrypt is the first provider and the JDK's own TLS engine fails.
        val ctx = (if (runCatching { Class.forName("org.conscrypt.Conscrypt") }.isSuccess)
            SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()) else SSLContext.getInstance("TLS"))
            .apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(ctx)
        server.createContext("/") { ex -> ex.use { serve(it) } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-standin").apply { isDaemon = true } }
        server.start()
        System.setProperty("standin.running", "$port")
    }

    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/keytool").path) + args)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $out" }
    }

    private fun serve(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = decode(ex.requestURI.rawQuery) +
            if (body.trimStart().startsWith("{")) emptyMap() else decode(body)
        val json = if (body.trimStart().startsWith("{")) JSONObject(body) else JSONObject()
        val path = ex.requestURI.path
        val fault = synchronized(this) { faults[path.removePrefix(PREFIX)] }
        val answer = if (fault == null && path.startsWith(PREFIX)) synchronized(this) { route(path.removePrefix(PREFIX), params, json) } else null
        val bytes = (fault?.second ?: (answer ?: err("Caminho desconhecido: $path")).toString()).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(fault?.first ?: if (answer == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun decode(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore("=")
        val v = it.substringAfter("=", "")
        k to (runCatching { URLDecoder.decode(v, "UTF-8") }.getOrNull() ?: v)
    }

    private fun route(path: String, p: Map<String, String>, json: JSONObject): Any? = when (path) {
        "auth/login.php" -> {
            val u = users.firstOrNull { it.getString("email") == p["email"] && it.getString("password") == p["password"] }
            if (u == null) err("Email ou palavra-passe inválidos")
            else ok().put("id", u.getInt("id").toString()).put("nome", u.getString("nome"))
                .put("event_id", event.getInt("id").toString()).put("event_name", event.getString("name"))
                .put("access_mode", u.getString("access_mode")).put("event_payment_method", event.getString("payment_method"))
                .put("area", u.getString("area"))
        }

        "validar/validar-bilhete.php" -> {
            val t = ticket(json.optInt("eventId").toString(), json.optString("code"))
            if (t == null) JSONObject().put("status", "invalid")
            else JSONObject().put("status", if (t.admittedBy == null) "ok" else "used").put("data", ticketData(t))
        }
        "validar/admitir-bilhete" -> {
            val t = tickets.firstOrNull { it.id.toString() == p["ticket_id"] }
            val u = user(p["user_id"])
            when {
                t == null || u == null -> JSONObject().put("status", "error").put("msg", "Bilhete ou utilizador desconhecido")
                t.admittedBy != null -> JSONObject().put("status", "error").put("msg", "Este bilhete já foi admitido")
                else -> { t.admittedBy = u.getInt("id"); t.scanTime = now(); JSONObject().put("status", "ok") }
            }
        }
        "cartao-nfc/verificar-cartao.php" -> JSONObject().put("existe", ticket(p["event_id"], p["qr"])?.admittedBy != null)
        "cartao-nfc/buscar-dados-cartao.php" -> {
            val t = ticket(p["id_event"], p["qr"])
            when {
                t == null -> JSONObject().put("status", "invalid")
                t.admittedBy == null -> JSONObject().put("status", "error").put("msg", "Bilhete ainda não admitido")
                t.verified -> JSONObject().put("status", "used").put("data", ticketData(t))
                else -> { t.verified = true; JSONObject().put("status", "ok").put("data", ticketData(t).put("comprador_nome", t.holder)) }
            }
        }
        "logs/nfc-log.php" -> { nfcLogs += p; JSONObject().put("status", "ok") }

        "bilhete/mostrar-participante.php" -> JSONArray(eventTickets(p["event_id"])
            .filter { p["userId"] == null || it.admittedBy?.toString() == p["userId"] }
            .map { JSONObject().put("holder_name", it.holder).put("email", it.email).put("codigo", it.codigo).put("scan_time", it.scanTime ?: "") })
        "bilhete/buscar-bilhete.php" -> JSONArray(listOfNotNull(ticket(p["id_event"], p["codigo"]))
            .map { JSONObject().put("name", it.holder).put("email", it.email).put("codigo", it.codigo).put("scan_time", it.scanTime ?: "") })
        "bilhete/buscar-progresso.php" -> {
            val all = eventTickets(p["event_id"])
            val admitted = all.count { it.admittedBy != null }
            if (all.isEmpty() || user(p["user_id"]) == null) err("Evento ou utilizador desconhecido")
            else ok().put("total_emitido", all.size).put("total_admitidos", admitted)
                .put("bilhetes_por_validar", all.size - admitted)
                .put("meus_admitidos", all.count { it.admittedBy?.toString() == p["user_id"] })
                .put("progresso", admitted * 100 / all.size)
        }

        "venda/total-vendido.php" -> withUser(p["id_user"], p["event_id"]) { u ->
            val mine = sales.filter { it.userId == u.getInt("id") }
            ok().put("loja", u.getString("loja")).put("total_vendido", mine.sumOf { it.total })
                .put("qtd_vendida", mine.size).put("qtd_cancelada", 0)
                .put("total_vendido_loja", sales.filter { it.loja == u.getString("loja") }.sumOf { it.total })
        }
        "carteira/consultar-saldo.php" -> {
            val t = ticket(p["event_id"], p["qr"])
            if (t == null) err("Cartão não encontrado")
            else ok().put("cliente", t.holder).put("saldo", money(t.saldo)).put("qr", t.codigo)
        }

        "retirar/retirar-saldo.php" -> withUser(p["id_user"], p["eventId"]) { u ->
            val t = ticket(p["eventId"], p["qr"])
            when {
                t == null -> err("Cartão não encontrado")
                t.saldo <= 0 -> err("Saldo insuficiente")
                else -> {
                    val valor = t.saldo
                    t.saldo = 0.0
                    cashOuts += Movement(u.getInt("id"), t, valor, now())
                    ok().put("qr", t.codigo).put("cliente", t.holder).put("valorRetirado", money(valor)).put("valorRestante", money(t.saldo))
                }
            }
        }
        "retirar/total-retirado.php" -> withUser(p["id_user"], null) { u ->
            val mine = cashOuts.filter { it.userId == u.getInt("id") }
            ok().put("total", mine.sumOf { it.valor }).put("total_retirado", mine.size)
        }
        "retirar/lista-retirada.php", "retirar/buscar-retirada.php" -> movements(cashOuts, p)

        "carteira/recarregar-saldo.php" -> withUser(p["id_user"], p["eventId"]) { u ->
            val t = ticket(p["eventId"], p["qr"])
            val valor = p["valor"]?.toDoubleOrNull()
            when {
                valor == null || valor <= 0 -> err("Valor inválido")
                t == null -> err("Cartão não encontrado")
                else -> {
                    t.saldo += valor
                    topUps += Movement(u.getInt("id"), t, valor, now())
                    ok().put("saldoAtual", t.saldo)
                }
            }
        }
        "carteira/total-carregado.php" -> withUser(p["id_user"], null) { u ->
            val mine = topUps.filter { it.userId == u.getInt("id") }
            ok().put("total", mine.sumOf { it.valor }).put("total_carregamentos", mine.size)
        }
        "carteira/lista-carregamento.php", "carteira/buscar-carregamento.php" -> movements(topUps, p)

        "produto/lista-produto.php" -> withUser(p["userId"], p["eventId"]) {
            ok().put("data", JSONArray(products))
        }
        "venda/vender-produto.php" -> withUser(p["id_user"], p["eventId"]) { u -> sell(u, p) }
        "venda/lista-venda.php" -> withUser(p["id_user"], p["event_id"]) { u ->
            ok().put("data", JSONArray(sales.filter { it.userId == u.getInt("id") }.map { s ->
                JSONObject().put("sale_id", s.id).put("cliente", s.ticket?.holder ?: "Cliente").put("qr", s.ticket?.codigo ?: "OFFLINE")
                    .put("total", s.total).put("created", s.created).put("quantidade_itens", s.items.sumOf { it.getInt("quantidade") })
            }))
        }
        "venda/detalhe-venda.php" -> {
            val s = sales.firstOrNull { it.id == p["sale_id"] }
            if (s == null) err("Venda não encontrada") else ok().put("data", JSONArray(s.items))
        }

        "bilhete/total-vendido.php" -> withUser(p["id_user"], p["event_id"]) { u ->
            val mine = ticketSales.filter { it.userId == u.getInt("id") }
            ok().put("total_vendido", mine.sumOf { it.total }).put("total_confirmado", mine.sumOf { it.tickets })
                .put("total_cancelado_qtd", 0)
        }
        "bilhete/lista-bilhete.php" ->
            if (p["event_id"] != event.getInt("id").toString()) err("Evento desconhecido") else ok().put("data", JSONArray(types))
        "bilhete/vender-bilhete.php" -> sellTickets(json)
        else -> null
    }

    private fun sell(u: JSONObject, p: Map<String, String>): JSONObject {
        val wanted = runCatching { JSONArray(p["items"]).objects() }.getOrDefault(emptyList())
            .filter { it.optInt("quantidade") > 0 }
        if (wanted.isEmpty()) return err("Cesta vazia")
        val items = wanted.map { w ->
            val prod = products.firstOrNull { it.getInt("id").toString() == w.optString("id") } ?: return err("Produto desconhecido")
            JSONObject().put("nome", prod.getString("nome")).put("quantidade", w.getInt("quantidade")).put("preco", prod.getDouble("preco"))
        }
        val total = items.sumOf { it.getDouble("preco") * it.getInt("quantidade") }
        val offline = p["qr"] == "OFFLINE"
        val t = if (offline) null else ticket(p["eventId"], p["qr"]) ?: return err("Cartão não encontrado")
        when {
            offline && event.getString("payment_method") != "OFFLINE" -> return err("Pagamento offline não permitido")
            t != null && t.saldo < total -> return err("Saldo insuficiente")
        }
        t?.let { it.saldo -= total }
        val sale = Sale("V%04d".format(sales.size + 1), u.getInt("id"), u.getString("loja"), t, total, now(), items)
        sales += sale
        return ok().put("sale_id", sale.id).put("created", sale.created).put("total", total).put("shop_name", sale.loja)
            .put("holder_name", t?.holder ?: "Cliente").put("saldoAtual", t?.saldo ?: 0.0)
            .put("ticket_qr", t?.codigo ?: "OFFLINE").put("ticket_codigo", t?.codigo ?: "")
    }

    private fun sellTickets(json: JSONObject): JSONObject {
        fun fail(msg: String) = err(msg).put("success", false)
        val u = user(json.optString("id_user")) ?: return fail("Utilizador desconhecido")
        if (json.optString("eventId") != event.getInt("id").toString()) return fail("Evento desconhecido")
        val holder = json.optString("holder_name").trim()
        val email = json.optString("holder_email").trim()
        if (holder.isEmpty() || !email.contains("@")) return fail("Titular inválido")
        val wanted = (json.optJSONArray("bilhetes") ?: JSONArray()).objects().filter { it.optInt("quantidade") > 0 }
        if (wanted.isEmpty()) return fail("Cesta vazia")
        val chosen = wanted.map { w -> (types.firstOrNull { it.getInt("id") == w.optInt("id") } ?: return fail("Bilhete desconhecido")) to w.getInt("quantidade") }
        val issued = JSONArray()
        for ((type, n) in chosen) repeat(n) {
            val id = tickets.maxOf { it.id } + 1
            val t = Ticket(id, "TK-%04d".format(id - 100), holder, email, type, 0.0, null, null, false)
            tickets += t
            issued.put(JSONObject().put("nome", type.getString("nome")).put("codigo", t.codigo).put("preco", type.getDouble("preco")).put("ticket_id", id))
        }
        val total = chosen.sumOf { (type, n) -> type.getDouble("preco") * n }
        ticketSales += TicketSale(u.getInt("id"), total, issued.length())
        return JSONObject().put("success", true).put("message", "Venda realizada").put("data", JSONObject()
            .put("holder_name", holder).put("holder_email", email).put("referencia", "REF-%04d".format(ticketSales.size))
            .put("total", total).put("total_tickets", issued.length()).put("event_name", event.getString("name"))
            .put("bilhetes", issued))
    }

    private fun movements(list: List<Movement>, p: Map<String, String>) = withUser(p["userId"], null) { u ->
        ok().put("data", JSONArray(list.filter { it.userId == u.getInt("id") && (p["codigo"] == null || it.ticket.codigo == p["codigo"]) }
            .map { JSONObject().put("nome", it.ticket.holder).put("qrCode", it.ticket.codigo).put("valor", money(it.valor)).put("data", it.data) }))
    }

    /** Runs [f] for a known user and, where [eventId] is given, the seeded event; else an error. */
    private fun withUser(userId: String?, eventId: String?, f: (JSONObject) -> JSONObject): JSONObject {
        val u = user(userId) ?: return err("Utilizador desconhecido")
        if (eventId != null && eventId != event.getInt("id").toString()) return err("Evento desconhecido")
        return f(u)
    }

    private fun user(id: String?) = users.firstOrNull { it.getInt("id").toString() == id }
    private fun eventTickets(eventId: String?) = if (eventId == event.getInt("id").toString()) tickets else emptyList()
    fun ticket(eventId: String?, code: String?) = eventTickets(eventId).firstOrNull { it.codigo == code }
    private fun ticketData(t: Ticket) = JSONObject().put("ticket_id", t.id).put("ticket_codigo", t.codigo)
        .put("holder_name", t.holder).put("item_nome", t.type.getString("nome")).put("item_preco", money(t.type.getDouble("preco")))
        .put("ticket_scanned_by_name", users.firstOrNull { it.getInt("id") == t.admittedBy }?.getString("nome") ?: "")
        .put("scan_time", t.scanTime ?: "")

    private fun ok() = JSONObject().put("status", "success")
    private fun err(msg: String) = JSONObject().put("status", "error").put("message", msg)
    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
