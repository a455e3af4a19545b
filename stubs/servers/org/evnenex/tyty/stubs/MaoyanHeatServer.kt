package org.evnenex.tyty.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.io.File

/**
 * Stands in for piaofang.maoyan.com (猫眼专业版), the host WebConfigServer's GET /api/maoyan reads:
 * GET /dashboard/webHeatData?seriesType=&showDate= answers the day's heat list of one series type,
 * highest heat first, built from maoyan-heat.json beside this file (each series has its type and
 * a heat value per showDate). Served over HTTPS through FixedHostsServer.
 */
object MaoyanHeatServer {

    const val HOST = "piaofang.maoyan.com"

    val DATA_FILE = File("stubs/servers/org/evnenex/tyty/stubs/maoyan-heat.json")

    /** Routes the Maoyan host on the shared HTTPS stand-in and starts it. */
    fun start() {
        FixedHostsServer.route(HOST) { session -> serve(session) }
        FixedHostsServer.start()
    }

    private fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        if (session.method != NanoHTTPD.Method.GET || session.uri != "/dashboard/webHeatData") {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found")
        }
        val seriesType = session.parameters["seriesType"]?.firstOrNull()?.toIntOrNull() ?: 0
        val showDate = session.parameters["showDate"]?.firstOrNull() ?: "2"

        val series = JsonParser.parseString(DATA_FILE.readText()).asJsonObject.getAsJsonArray("series")
        val rows = series.map { it.asJsonObject }
            .filter { it["seriesType"].asInt == seriesType && it.getAsJsonObject("heat").has(showDate) }
            .sortedByDescending { it.getAsJsonObject("heat")[showDate].asDouble }

        val list = JsonArray()
        rows.forEach { row ->
            list.add(JsonObject().apply {
                add("seriesInfo", JsonObject().apply {
                    addProperty("name", row["name"].asString)
                    addProperty("platformDesc", row["platform"].asString)
                    addProperty("releaseInfo", row["releaseInfo"].asString)
                })
                addProperty("currHeat", row.getAsJsonObject("heat")[showDate].asDouble)
            })
        }
        val body = JsonObject().apply {
            add("dataList", JsonObject().apply { add("list", list) })
            addProperty("status", true)
        }
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", body.toString()
        )
    }
}
