/*
 * Finds a vehicle identification number over an ADB connection by trying sources in a fixed order:
 * the getprop keys, then the settings keys in the global, system and secure namespaces, then
 * car_service property queries, and last a grep over the full getprop dump. Each command is logged
 * through onLog before it runs. The first output that parseVin accepts ends the search. parseVin
 * prefers a 17-character token starting with L6T, then any whole token of valid VIN characters,
 * and finally the text with all non-VIN characters removed.
 */
package store.stefano.lynkinstaller.adb

object VehicleVinReader {

    private const val PREFERRED_PREFIX = "L6T"

    /** CarProperty-ID der Info-VIN für `cmd car_service get-property-value`. */
    private const val INFO_VIN_PROPERTY_ID = 286261504

    /** `getprop`-Schlüssel, per ADB-Shell abgefragt. */
    val ADB_PROPERTY_KEYS: Array<String> = arrayOf(
        "persist.vehicle.vin",
        "persist.car.vin",
        "persist.vendor.vin",
        "persist.sys.vehicle.vin",
        "persist.vendor.vehicle.vin",
        "persist.geely.vehicle.vin",
        "persist.ecarx.vehicle.vin",
        "persist.sys.vin",
        "ro.vehicle.vin",
        "ro.car.vin",
        "ro.boot.vin",
        "ro.vendor.vehicle.vin",
        "sys.vehicle.vin",
        "vendor.vehicle.vin",
    )

    /** `settings get`-Schlüssel, in denen die VIN stehen kann. */
    private val SETTINGS_KEYS = arrayOf(
        "geely_gpt_vin",
        "key_geely_gpt_ac_vin",
        "vin",
        "vehicle_vin",
        "car_vin",
    )

    /**
     * The lookarounds stop a 17-character match from being cut out of a longer alphanumeric run,
     * and the character class leaves out I, O and Q.
     */
    private val VIN_REGEX = Regex("(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])")

    private val FULL_VIN_REGEX = Regex("[A-HJ-NPR-Z0-9]{17}")

    /**
     * Has no lookarounds, so it also matches inside a longer run of characters.
     */
    private val L6T_VIN_REGEX = Regex("L6T[A-HJ-NPR-Z0-9]{14}")

    private const val SEPARATED_VIN_MAX_LENGTH = 64

    /** Alles außer gültigen VIN-Zeichen (ohne I, O, Q) — Leerzeichen, Doppelpunkte, Umbrüche, `[`, `"` … */
    private val NON_VIN_CHARS = Regex("[^A-HJ-NPR-Z0-9]")

    /**
     * Unlike the VIN patterns, this one allows I, O and Q. It is used only to spot and report an
     * invalid car_service value.
     */
    private val RAW_TOKEN_REGEX = Regex("(?<![A-Z0-9])[A-Z0-9]{17}(?![A-Z0-9])")

    /**
     * Matches "vin" only when no letter touches it on either side. "persist.vehicle.vin" matches,
     * but "driving" does not.
     */
    private val VIN_KEY_REGEX = Regex("(^|[^a-z])vin([^a-z]|$)", RegexOption.IGNORE_CASE)

    fun cleanShellText(value: String?): String = value.orEmpty().replace("\r", "").trim()

    /**
     * Also needs at least one digit and one letter, so a 17-digit number is rejected.
     */
    fun looksLikeVin(value: String?): Boolean {
        val candidate = value?.takeIf { it.isNotBlank() }?.uppercase() ?: return false
        if (!FULL_VIN_REGEX.matches(candidate)) return false
        return candidate.any { it.isDigit() } && candidate.any { it.isLetter() }
    }

    /**
     * Extrahiert eine VIN mit Präfix `L6T` (`L6T` + 14 Zeichen = 17) aus rohem Text.
     */
    fun parseL6tVin(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val upper = raw.uppercase()

        // Zuerst im unveränderten Text suchen.
        L6T_VIN_REGEX.find(upper)?.let { return it.value }

        // Längere Texte werden nicht zusammengelegt.
        if (upper.length > SEPARATED_VIN_MAX_LENGTH) return null

        // Getrennte L6T-Eingaben — alles außer VIN-Zeichen entfernen.
        val stripped = upper.replace(NON_VIN_CHARS, "")
        return L6T_VIN_REGEX.find(stripped)?.value
    }

    fun parseVin(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val cleaned = cleanShellText(raw).uppercase()

        parseL6tVin(cleaned)?.let { return it }

        val matches = VIN_REGEX.findAll(cleaned)
            .map { it.value }
            .filter { looksLikeVin(it) }
            .toList()
        matches.firstOrNull { it.startsWith(PREFERRED_PREFIX) }?.let { return it }
        matches.firstOrNull()?.let { return it }

        // Last resort. For example, a value wrapped in quotes or brackets is accepted only if what
        // remains after stripping is exactly a valid 17-character VIN.
        val candidate = cleaned.replace(NON_VIN_CHARS, "")
        return candidate.takeIf { looksLikeVin(it) }
    }

    fun readViaAdb(adb: AdbClient, onLog: (String) -> Unit = {}): String? {
        for (key in ADB_PROPERTY_KEYS) {
            onLog("$ adb shell getprop $key")
            val result = adb.shell("getprop", key)
            val text = cleanShellText(result.output)
            if (text.isNotEmpty()) onLog(text)
            parseVin(text)?.let { return it }
        }

        for (key in SETTINGS_KEYS) {
            for (namespace in listOf("global", "system", "secure")) {
                onLog("$ adb shell settings get $namespace $key")
                val result = adb.shell("settings", "get", namespace, key)
                val text = cleanShellText(result.output)
                // Missing settings print the literal "null". That text is kept out of the log, and
                // parseVin rejects it because it is only four characters.
                if (text.isNotEmpty() && !text.equals("null", ignoreCase = true)) {
                    onLog(text)
                }
                parseVin(text)?.let { return it }
            }
        }

        readViaCarService(adb, onLog)?.let { return it }

        // Getprop-Ausgabe on-device per grep filtern.
        onLog("$ adb shell getprop | grep -iE 'vin|l6t'")
        // "|| true" gives the pipeline a zero exit status when grep finds no line.
        val grep = adb.shellRaw("sh", "-c", "getprop 2>/dev/null | grep -iE 'vin|l6t' || true")
        parseVinFromDump(grep.output)?.let { vin ->
            onLog("VIN found via grep: $vin")
            return vin
        }

        return null
    }

    /**
     * Liest die Info-VIN über car_service. Ein 17-stelliges Token nach `VALUE`, das keine
     * gültige VIN ist, wird nur gemeldet und beendet die Suche ohne Ergebnis.
     */
    private fun readViaCarService(adb: AdbClient, onLog: (String) -> Unit): String? {
        val commands = listOf(
            arrayOf("cmd", "car_service", "get-property-value", INFO_VIN_PROPERTY_ID.toString(), "0"),
            arrayOf("dumpsys", "car_service", "get-property-value", INFO_VIN_PROPERTY_ID.toString(), "0"),
        )
        for (cmd in commands) {
            onLog("$ adb shell ${cmd.joinToString(" ")}")
            val result = adb.shellRaw(*cmd)
            val output = result.output

            // Lines that mention value or vin are tried first. Only if none of them gives a VIN is
            // the whole output parsed.
            val fromAssignment = output
                .lineSequence()
                .filter { it.contains("value", ignoreCase = true) || it.contains("vin", ignoreCase = true) }
                .mapNotNull { parseVin(it) }
                .firstOrNull()

            (fromAssignment ?: parseVin(output))?.let { vin ->
                onLog("VIN via car_service: $vin")
                return vin
            }

            // Takes the first raw token after the first "VALUE". Returning null here also skips
            // the dumpsys command, but readViaAdb still goes on to the grep fallback.
            RAW_TOKEN_REGEX.find(output.uppercase().substringAfter("VALUE", ""))?.value?.let { token ->
                onLog(
                    "car_service liefert \"$token\" – keine gültige VIN (I/O/Q nicht erlaubt), " +
                        "bitte manuell eingeben",
                )
                return null
            }
        }
        return null
    }

    /** Nimmt nur Zeilen, deren Schlüssel das Wort "vin" enthält, oder Zeilen mit L6T. */
    private fun parseVinFromDump(dump: String?): String? {
        if (dump.isNullOrBlank()) return null
        val lines = dump.replace("\r", "").split('\n')
        val candidates = lines.filter { line ->
            val keyPart = line.substringBefore("]:")
            VIN_KEY_REGEX.containsMatchIn(keyPart) || line.contains("L6T", ignoreCase = true)
        }
        for (line in candidates) {
            // For example, "[persist.car.vin]: [L6T…]" yields the bare bracketed value. A line
            // without "]:" is parsed whole.
            val value = line.substringAfter("]:", line).trim().removePrefix("[").removeSuffix("]")
            parseVin(value)?.let { return it }
        }
        return null
    }
}
