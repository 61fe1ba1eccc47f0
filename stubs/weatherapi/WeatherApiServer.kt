/*
 * Stand-in for the weather API, which cannot be reached from here: a small HTTP server on
 * 127.0.0.1 answering the four calls the app's WeatherOkService makes, from the city table
 * cities.csv beside this file. Every answer is computed from the query and the clock: sunrise and
 * sunset from the date and the coordinates, the rest from a fixed formula of place and time.
 *   weather?id=ID        one city's current weather (404 for an unknown id)
 *   weather?lat=X&lon=Y  the nearest city's current weather
 *   weather?q=NAME       a list of every city whose name starts with NAME, any case
 *   forecast?id=ID       40 three-hour steps from the current three-hour slot
 * Run alone: java -cp target/classes:<gson jar> weatherapi.WeatherApiServerKt [port]
 */
package weatherapi

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

class City(val id: Long, val name: String, val country: String, val lat: Double, val lon: Double, val offset: Long)

class WeatherApiServer(port: Int = 0, private val clock: () -> Long = { System.currentTimeMillis() / 1000 }) {

    val cities: List<City> = javaClass.getResourceAsStream("cities.csv")!!.bufferedReader().readLines().drop(1)
        .filter { it.isNotBlank() }
        .map { line ->
            val f = line.split(",")
            City(f[0].toLong(), f[1], f[2], f[3].toDouble(), f[4].toDouble(), f[5].toLong())
        }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
    }

    val port: Int get() = server.address.port

    /** The base URL to give the app, e.g. http://127.0.0.1:8080/data/2.5/ */
    val baseUrl: String get() = "http://127.0.0.1:$port/data/2.5/"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        // No key parameter is read, so any request passes; the live service answers 401 when its
        // key is missing or wrong.
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val path = exchange.requestURI.path
        val now = clock()
        val city = query["id"]?.toLongOrNull()?.let { id -> cities.find { it.id == id } }
        val (status, body) = when {
            // For q this returns a JSON array of every matching city; the live weather call
            // returns one city object.
            path.endsWith("/weather") && query.containsKey("q") ->
                200 to cities.filter { it.name.startsWith(query.getValue("q").trim(), ignoreCase = true) }
                    .map { current(it, now) }
            path.endsWith("/weather") && query.containsKey("lat") && query.containsKey("lon") ->
                200 to current(nearest(query.getValue("lat").toDouble(), query.getValue("lon").toDouble()), now)
            (path.endsWith("/weather") || path.endsWith("/forecast")) && query.containsKey("id") && city == null ->
                404 to mapOf("cod" to "404", "message" to "city not found")
            path.endsWith("/weather") && city != null -> 200 to current(city, now)
            path.endsWith("/forecast") && city != null -> 200 to forecast(city, now)
            else -> 400 to mapOf("cod" to "400", "message" to "bad request")
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun nearest(lat: Double, lon: Double) = cities.minByOrNull {
        val dLon = abs(it.lon - lon).let { d -> if (d > 180) 360 - d else d } * cos(lat * PI / 180)
        (it.lat - lat) * (it.lat - lat) + dLon * dLon
    }!!

    /** Sunrise and sunset (UTC seconds) of the city's local date that contains time. */
    fun sunTimes(city: City, time: Long): Pair<Long, Long> {
        val localDay = Math.floorDiv(time + city.offset, DAY)
        val dayOfYear = LocalDate.ofEpochDay(localDay).dayOfYear
        val declination = 23.44 * sin(2 * PI * (284 + dayOfYear) / 365) * PI / 180
        val cosHour = -tan(city.lat * PI / 180) * tan(declination)
        val halfDay = when {
            cosHour <= -1 -> DAY / 2.0 // the sun never sets
            cosHour >= 1 -> 0.0 // the sun never rises
            else -> acos(cosHour) / PI * DAY / 2
        }
        val noon = localDay * DAY + DAY / 2 - (city.lon / 15 * 3600).toLong()
        return (noon - halfDay).toLong() to (noon + halfDay).toLong()
    }

    private fun conditions(city: City, time: Long): Map<String, Any> {
        val slot = Math.floorDiv(time, 3 * 3600L)
        val code = CODES[Math.floorMod(slot + city.id, CODES.size.toLong()).toInt()]
        val hour = Math.floorMod(time + city.offset, DAY) / 3600.0
        val season = cos(2 * PI * (LocalDate.ofEpochDay(Math.floorDiv(time, DAY)).dayOfYear - 15) / 365)
        // Temperatures are always Kelvin since no units parameter is read; the live service gives
        // Celsius or Fahrenheit for units=metric or imperial.
        val temp = 273.15 + 27 - 0.45 * abs(city.lat) - 12 * season * city.lat / 90 +
            5 * sin(2 * PI * (hour - 9) / 24) - if (code / 100 == 6) 8 else 0
        val wind = 1.0 + 4 * abs(sin(time / 50000.0 + city.lat))
        val precipitation = if (code / 100 in setOf(2, 3, 5, 6)) 0.4 + 3 * abs(sin(time / 20000.0 + city.lon)) else 0.0
        return mapOf(
            "code" to code,
            "main" to mapOf(
                "temp" to round2(temp), "feels_like" to round2(temp - 0.7 * wind),
                "temp_min" to round2(temp - 1.5), "temp_max" to round2(temp + 1.5),
                "pressure" to (1012 + 12 * sin(time / 200000.0 + city.lon)).toInt(),
                "humidity" to (60 + 30 * sin(time / 70000.0 + city.lat)).toInt()
            ),
            "weather" to listOf(mapOf("id" to code, "description" to if (code == 800) "clear sky" else DESCRIPTIONS.getValue(code / 100))),
            "wind" to mapOf("speed" to round2(wind), "deg" to Math.floorMod(time / 3600 * 17 + city.lon.toLong(), 360L)),
            "clouds" to mapOf("all" to if (code == 800) 0 else (code % 10) * 25),
            "visibility" to if (code / 100 == 7) 2000 else 10000,
            "precipitation" to precipitation
        )
    }

    private fun current(city: City, now: Long): Map<String, Any> {
        val c = conditions(city, now)
        val (sunrise, sunset) = sunTimes(city, now)
        return mapOf(
            "coord" to mapOf("lat" to city.lat, "lon" to city.lon),
            "weather" to c.getValue("weather"), "main" to c.getValue("main"),
            "visibility" to c.getValue("visibility"), "wind" to c.getValue("wind"), "clouds" to c.getValue("clouds"),
            "dt" to now,
            "sys" to mapOf("country" to city.country, "sunrise" to sunrise, "sunset" to sunset),
            "timezone" to city.offset, "id" to city.id, "name" to city.name, "cod" to 200
        )
    }

    private fun forecast(city: City, now: Long): Map<String, Any> {
        val start = now - Math.floorMod(now, 3 * 3600L)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val list = (0 until 40).map { step ->
            val dt = start + step * 3 * 3600L
            val c = conditions(city, dt)
            val precipitation = (c.getValue("precipitation") as Double).takeIf { it > 0 }?.let { mapOf("3h" to round2(it)) }
            val precipitationKey = if (c.getValue("code") as Int / 100 == 6) "snow" else "rain"
            listOfNotNull(
                "dt" to dt, "main" to c.getValue("main"), "weather" to c.getValue("weather"),
                "clouds" to c.getValue("clouds"), "wind" to c.getValue("wind"),
                precipitation?.let { precipitationKey to it },
                "dt_txt" to format.format(dt * 1000)
            ).toMap()
        }
        val (sunrise, sunset) = sunTimes(city, now)
        return mapOf(
            "cod" to "200", "message" to "0", "cnt" to "40", "list" to list,
            "city" to mapOf(
                "id" to city.id, "name" to city.name, "coord" to mapOf("lat" to city.lat, "lon" to city.lon),
                "country" to city.country, "timezone" to city.offset, "sunrise" to sunrise, "sunset" to sunset
            )
        )
    }

    private fun round2(value: Double) = Math.round(value * 100) / 100.0

    companion object {
        private const val DAY = 86400L
        private val CODES = intArrayOf(800, 801, 500, 803, 211, 800, 300, 802, 600, 804, 701, 501, 800, 313, 520, 611, 741, 202)
        private val DESCRIPTIONS = mapOf(2 to "thunderstorm", 3 to "drizzle", 5 to "rain", 6 to "snow", 7 to "mist", 8 to "clouds")
    }
}

fun main(args: Array<String>) {
    val server = WeatherApiServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Weather API stand-in: ${server.baseUrl}")
}
