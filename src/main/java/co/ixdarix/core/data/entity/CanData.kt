/*
 * Turns several sources into flat lists of CanData key/value rows: CAN setting definitions become
 * rows with value "0", decoded interpretation results become rows with live values, JSON entry
 * sets become plain pairs, and any object is flattened field by field through reflection. Setting
 * and interpretation rows both take their key from getName. Each builder returns a new ArrayList,
 * except objectToCanList, which appends to the list it is given and returns that list.
 */
package co.ixdarix.core.data.entity

import android.util.Log
import co.ixdarix.core.data.entity.j1939.CanSetting
import co.ixdarix.core.data.entity.j1939.CanSettingInterpretation
import co.ixdarix.core.data.entity.j1939.CanSettingInterpretation.CanSettingMessage
import com.google.gson.JsonElement
import java.util.Locale

/**
 * Every property is mutable and nullable with a null default, so each builder fills in only the
 * fields its source provides.
 */
data class CanData (
    var key: String? = null,
    var value: String? = null,
    var frequency: Int? = null,
    var telemetryId: Int? = null,
    var telemetryIdIsGlobal: Boolean? = null,
    var raw: String? = null,
    var deviceSent: String? = null,
    var canSettingsMessage: CanSettingMessage? = null,
    var id: Long? = null,
    var timestampCan: Long? = null,
    var gpsData: GpsData? = null,
    var acceleration: Axises3D? = null,
    var label: String? = null,
    var displayName: String? = null,
    var color: CanColor? = null,
    var sessionUid: Long? = null
) {

    companion object {

        /**
         * Makes one row per named mapping rule, but only for settings whose type is in onlyTypes.
         * For example, a setting of an accepted type with rules named "FMS_Engine_Speed" and null
         * gives a single row with key "Engine Speed" and value "0".
         */
        fun canSettingsToCanDataList(
            settings: List<CanSetting?>?,
            onlyTypes: Array<Int?>
        ): ArrayList<CanData> {
            val data = ArrayList<CanData>()
            if (settings == null) return data

            try {
                for (setting in settings) {
                    // A setting with a null type passes this check only when onlyTypes itself
                    // contains null.
                    if (setting?.mappingRules == null || !onlyTypes.contains(setting.type)) {
                        continue
                    }
                    for (rule in setting.mappingRules!!) {
                        if (rule?.name == null) continue
                        data.add(
                            CanData(
                                key = getName(rule.name).toString(),
                                value = "0",
                                frequency = setting.frequency,
                                telemetryId = rule.telemetry,
                                telemetryIdIsGlobal = rule.global,
                                canSettingsMessage = CanSettingMessage(0, "Info").takeIf {
                                    (rule.bits_mapping?.size ?: 0) != 0
                                },
                                label = rule.unit.takeUnless { (it ?: "").isBlank() }
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception ends the whole loop, but the rows added before it are kept and
                // returned. The log holds the message and then each stack frame on its own line.
                Log.e("dashboardVMtag", "caught ${e.message} \n${
                    "" +
                            e.stackTrace.run {
                                var stackMsg = ""
                                for (i in this.indices) {
                                    stackMsg += "\tat " + this[i] + "\n"
                                }
                                stackMsg
                            }}"
                )
            }

            return data
        }

        fun canInterpretationToCanList(
            result: List<CanSettingInterpretation>,
            raw: String,
            device: String,
            timeCreated: Long? = null
        ): ArrayList<CanData>{
            val data = ArrayList<CanData>()

            result.forEach {
                // return@forEach skips only this entry, so entries with a null name or value are
                // dropped.
                if (it.name == null || it.value == null) return@forEach
                // Every entry shares the same raw and device, and uses the current time when
                // timeCreated is null. The key is made as in canSettingsToCanDataList, so the
                // table's rows match it.
                data.add(
                    CanData(
                        key = getName(it.name).toString(),
                        value = it.value.toString(),
                        frequency = it.frequency,
                        telemetryId = it.telemetryId,
                        telemetryIdIsGlobal = it.telemetryIdIsGlobal,
                        raw = raw,
                        deviceSent = device,
                        canSettingsMessage = it.message,
                        timestampCan = timeCreated ?: System.currentTimeMillis(),
                        label = it.unit
                    )
                )
            }
            return data
        }

        fun fromSet(entrySet: Set<MutableMap.MutableEntry<String, JsonElement>>?): ArrayList<CanData> {
            val data = ArrayList<CanData>()

            // A null set gives an empty list.
            entrySet?.let { set ->
                set.forEach {
                    // A failure on one entry skips only that entry.
                    try {
                        data.add(
                            CanData(
                                key = it.key,
                                value = it.value.toString().replace("\"", "")
                            )
                        )
                    } catch (_: Exception) {

                    }
                }
            }
            return data
        }

        // Names starting with "FMS_" lose that prefix and get spaces instead of underscores
        private fun getName(fmsName: String?): String? {
            // For "FMS_Engine_Speed", underscores become spaces ("FMS Engine Speed"), and
            // substring(4) then gives "Engine Speed". The exact string "FMS_" and null are
            // returned unchanged.
            return if (fmsName == null || fmsName.length <= 4
                || fmsName[0] != 'F' || fmsName[1] != 'M' || fmsName[2] != 'S' || fmsName[3] != '_'
            ) fmsName
            else fmsName.replace("_", " ").substring(4)

        }

        // Flattens an object's fields via reflection; nested objects are walked with their field name as prefix
        fun objectToCanList(any: Any?, canList: ArrayList<CanData>, compositeClassName: String?): ArrayList<CanData> {
            // A null object adds nothing and returns the list as it is.
            any?.let {
                // Only fields declared on the runtime class are read, so fields inherited from
                // superclasses are not included.
                for (field in any::class.java.declaredFields) {
                    field.isAccessible = true
                    if (acceptedPrimitives(field.type)) {
                        try {
                            val name = field.name
                            val fieldValue = field[any]
                            // At the top level the prefix is null, so keys begin with a space, as
                            // in " speed". A null value is stored as "N/A".
                            canList.add(
                                CanData(
                                    key = "${compositeClassName ?: ""} ${name.replace("_", " ")}",
                                    value = fieldValue?.toString() ?: "N/A"
                                )
                            )
                        } catch (_: java.lang.Exception) { }
                    } else {
                        // A non-leaf field is walked with a prefix built from its own name, so
                        // "gps_data" becomes "Gps data" and its field lat gets the key "Gps data
                        // lat". The prefix replaces the parent's prefix rather than extending it.
                        // Unlike leaf reads, this read is not inside a try.
                        objectToCanList(field[any], canList, field.name.replace("_", " ").let { name->
                            "${name.substring(0, 1).uppercase(Locale.getDefault())}${name.substring(1).lowercase(Locale.getDefault())}"
                        })
                    }
                }
            }
            return canList
        }

        /**
         * Boolean::class.javaObjectType matches java.lang.Boolean, and the primitive boolean is
         * covered by isPrimitive.
         */
        private fun acceptedPrimitives(type: Class<*>): Boolean {
            // Leaf types are String, Boolean, any primitive, and classes whose direct superclass is
            // Number, such as Integer or Double.
            return type == String::class.java || type == Boolean::class.javaObjectType || type.isPrimitive || type.superclass == Number::class.java
        }
    }
}
