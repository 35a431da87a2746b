// Stand-in for the maker's server: answers the app's calls on 127.0.0.1 from data.json (start command and tests only).
package com.zalsano.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Serves the calls of ApiStore/ApiConstants by path and method; each answer is computed from the request and the data. */
class ServerStandIn(private val dataFile: File) {
    /**
     * One payment per order number; [waiting] until the first status query (the payer enters the password), or for good
     * with a [stuck] answer to every status query.
     */
    class Payment(val orderNo: String, val outNo: String, val orderId: String, val amount: Double, val newChannel: Boolean,
                  var waiting: Boolean, val stuck: String? = null)

    private val gson = GsonBuilder().serializeNulls().create()
    private lateinit var data: JsonObject
    private var server: HttpServer? = null
    private var port = 0
    val requests = CopyOnWriteArrayList<String>()
    val syncedOrders = ConcurrentHashMap<String, JsonObject>()
    val payments = ConcurrentHashMap<String, Payment>()
    @Volatile var heartbeats = 0
    @Volatile var lastSn: String? = null

    fun start(): Int {
        data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        port = s.address.port
        return port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        requests += "${ex.requestMethod} $path"
        val res = try {
            route("${ex.requestMethod} $path", body, query(ex.requestURI.rawQuery))
        } catch (e: Exception) {
            fail(500, "服务器错误: $e")
        }
        if (res == null) {
            ex.sendResponseHeaders(404, -1)
        } else {
            val bytes = gson.toJson(res).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    } finally {
        ex.close()
    }

    private fun route(key: String, body: String, q: Map<String, String>): JsonElement? = when (key) {
        "POST /api/login" -> login(query(body))
        "POST /api/android/goods/all/goods/url" -> ok("http://127.0.0.1:$port/files/goods.json")
        "GET /files/goods.json" -> goods()
        "POST /api/android/goods/page" -> {
            val ids = json(body).arr("goodsIdList").map { it.asString }
            val list = goods().filter { it.asJsonObject.str("id") in ids }
            ok(obj("records" to list.toJsonArray(), "total" to list.size))
        }
        "POST /api/eros/as/asGoodsSpecs/list" -> ok(data["specNames"])
        "POST /api/android/billOrder/activity" -> ok(activities())
        "POST /api/android/member/query" -> {
            val phone = json(body).str("phone")
            data.arr("members").firstOrNull { it.asJsonObject.str("phone") == phone }?.let { ok(it) }
                ?: fail(1006, "未查询到会员")
        }
        "GET /api/android/billOrder/monitor/status" -> {
            heartbeats++
            lastSn = q["sn"]
            ok(null)
        }
        "POST /api/android/order/sync/V0.0.1" -> {
            val orders = json(body).arr("orders").map { it.asJsonObject }
            orders.forEach { syncedOrders[it.str("orderNo")!!] = it }
            ok(obj("orderList" to orders.map { it.str("orderNo") }.toJsonArray()))
        }
        "POST /api/android/billOrder/check/authorization/code" ->
            ok(json(body).str("authorizationCode") == data.str("managerCode"))
        "POST /api/android/order/getAuthInfo/V0.0.1", "POST /api/service/product/pay/V1/face" -> authInfo(json(body))
        "POST /api/app/ext/fuiou/pay/V0.0.2" -> oldPay(json(body))
        "POST /api/app/ext/fuiou/query/V_0.0.2" -> payment(json(body))?.let { ok(gson.toJson(dianPayBean(it, status(it)))) }
            ?: fail(1006, "订单不存在")
        "POST /api/service/product/pay/V2/micropay" -> newPay(json(body))
        "POST /api/service/product/pay/V1/query/pay" -> payment(json(body))?.let { p ->
            val stat = status(p)
            ok(obj("trans_stat" to stat))
        } ?: fail(1006, "订单不存在")
        "POST /api/chaos/dbyShopPayRecord/ext/sass/order/list" -> verify(json(body), false)
        "POST /api/service/prPayRecord/sass/order/list" -> verify(json(body), true)
        else -> null
    }

    private fun login(f: Map<String, String>): JsonElement {
        val cashiers = data.arr("cashiers").map { it.asJsonObject }
        val store = data.obj("store")
        f["merchantNo"]?.let { if (it != store.str("merchantNo")) return fail(1006, "商户号错误") }
        val c = cashiers.firstOrNull { it.str("loginName") == f["username"] && it.str("pwdMd5").equals(f["password"], true) }
            ?: return fail(1006, "账号或密码错误")
        val user = store.deepCopy()
        c.entrySet().filter { it.key != "pwdMd5" }.forEach { user.add(it.key, it.value) }
        return ok(obj("user" to user, "key" to md5("${store.str("merchantNo")}:${f["username"]}:${f["sn"]}"),
            "extInfo" to data["extInfo"], "jurisdictionPrivilege" to data["privileges"]))
    }

    /** The store's goods, each carrying the store's merchantId and storeId (what the app filters on). */
    private fun goods(): JsonArray = data.arr("goods").map { g ->
        g.asJsonObject.deepCopy().also { it.add("merchantId", data.obj("store")["merchantId"]); it.add("storeId", data.obj("store")["storeId"]) }
    }.toJsonArray()

    /** Activities running from yesterday to 30 days ahead unless the data gives times. */
    private fun activities(): JsonArray {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        return data.arr("activities").map { a ->
            a.asJsonObject.deepCopy().also {
                if (!it.has("startTime")) it.addProperty("startTime", fmt.format(Date(now - day)))
                if (!it.has("endTime")) it.addProperty("endTime", fmt.format(Date(now + 30 * day)))
            }
        }.toJsonArray()
    }

    private fun authInfo(r: JsonObject): JsonElement {
        val raw = r.str("rawData")
        if (raw.isNullOrEmpty() || r.str("sn").isNullOrEmpty()) return fail(1006, "刷脸数据为空")
        val wx = data.obj("wxFace")
        return ok(obj("appid" to wx.str("appid"), "mch_id" to wx.str("mch_id"), "sub_mch_id" to wx.str("sub_mch_id"),
            "authinfo" to "AUTH" + md5(raw + r.str("sn") + r.str("dbyMchntNo").orEmpty())))
    }

    /** Checks the payment code against the pay type; a code in waitingCodes waits for the password, one in stuckCodes for good. */
    private fun record(orderNo: String?, code: String?, amount: Double, wechat: Boolean, newChannel: Boolean): Any {
        if (orderNo.isNullOrEmpty()) return "订单号为空"
        if (code == null || !code.matches(Regex("\\d{16,24}")) || code.startsWith(if (wechat) "1" else "2").not()) return "付款码无效"
        if (amount <= 0) return "金额错误"
        if (payments[orderNo]?.waiting == false) return "订单已支付"
        val stuck = data.obj("stuckCodes").str(code)
        val p = Payment(orderNo, (if (newChannel) "N" else "F") + orderNo, "ID" + md5(orderNo).take(16), amount, newChannel,
            stuck != null || data.arr("waitingCodes").any { it.asString == code }, stuck)
        payments[orderNo] = p
        return p
    }

    private fun oldPay(r: JsonObject): JsonElement {
        val method = r.str("payMethod")
        val cents = r.str("amount")?.toLongOrNull() ?: 0
        val p = record(r.str("extOrderNo"), r.str("authCode"), cents / 100.0, method == "WECHAT", false)
        if (p !is Payment) return fail(1006, p as String)
        return ok(dianPayBean(p, if (p.waiting) "USERPAYING" else "SUCCESS"))
    }

    private fun newPay(r: JsonObject): JsonElement {
        val channels = data.arr("cashiers").mapNotNull { it.asJsonObject.str("mchntNo") }.filter { it.isNotEmpty() }
        if (r.str("channelNo") !in channels) return fail(1006, "通道号错误")
        val p = record(r.str("orderNo"), r.str("authCode"), r.get("orderAmount")?.asDouble ?: 0.0, r.str("payType") == "10", true)
        if (p !is Payment) return fail(1006, p as String)
        val stat = if (p.waiting) "USERPAYING" else "SUCCESS"
        return ok(gson.toJson(obj("result_code" to "000000", "trans_stat" to stat, "mchnt_order_no" to p.outNo, "order_id" to p.orderId)))
    }

    /** A stat of 9999 is the old channel's "busy, ask again" result code. */
    private fun dianPayBean(p: Payment, stat: String) = obj("result_code" to if (stat == "9999") stat else "000000",
        "result_msg" to stat, "trans_stat" to stat, "reserved_mchnt_order_no" to p.outNo)

    private fun payment(r: JsonObject): Payment? {
        val keys = listOf("orderNo", "orderId").mapNotNull { r.str(it) }
        return payments.values.firstOrNull { p -> keys.any { it == p.orderNo || it == p.outNo || it == p.orderId } }
    }

    /** USERPAYING on the first query of a waiting payment, SUCCESS afterwards; a stuck payment's answer on every query. */
    private fun status(p: Payment): String = p.stuck ?: if (p.waiting) "USERPAYING".also { p.waiting = false } else "SUCCESS"

    private fun verify(r: JsonObject, newChannel: Boolean): JsonElement {
        val no = r.str("orderNo")
        return ok(payments.values.filter { it.orderNo == no && it.newChannel == newChannel && !it.waiting }.map {
            obj("orderNo" to it.orderNo, "outTradeNo" to it.outNo)
        }.toJsonArray())
    }

    private fun ok(d: Any?) = obj("code" to 200, "msg" to "ok", "errorMsg" to null, "data" to d)
    private fun fail(code: Int, msg: String) = obj("code" to code, "msg" to msg, "errorMsg" to msg, "data" to null)
    private fun obj(vararg p: Pair<String, Any?>) = JsonObject().also { o -> p.forEach { o.add(it.first, tree(it.second)) } }
    private fun tree(v: Any?): JsonElement = if (v is JsonElement) v else if (v == null) JsonNull.INSTANCE else gson.toJsonTree(v)
    private fun List<Any?>.toJsonArray() = JsonArray().also { a -> forEach { a.add(tree(it)) } }
    private fun json(s: String) = if (s.isBlank()) JsonObject() else JsonParser.parseString(s).asJsonObject
    private fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.arr(k: String) = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    private fun JsonObject.obj(k: String) = getAsJsonObject(k) ?: JsonObject()
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun query(s: String?) = s.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}
