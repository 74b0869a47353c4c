/*
 * Reads today's step count from Health Connect on an IO coroutine and reports it through a
 * callback on the main thread. readToday pages through the day's step records only to collect
 * their data origins. It then aggregates steps for each origin and picks one, preferring a
 * positive total from an origin that isSamsungHealthOrigin accepts. It optionally aggregates that
 * origin's steps since forgeStartedAt. Any exception along the way ends in callback.onFailure
 * instead of onSuccess.
 */
package fr.velsaria.rpg

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HealthStepsReader {
    private const val SAMSUNG_HEALTH_PACKAGE = "com.sec.android.app.shealth"

    @JvmStatic
    fun readToday(context: Context, forgeStartedAt: Instant?, callback: HealthStepsCallback) {
        // readToday returns before any query runs, and results reach the caller only through the
        // callback.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val zoneId = ZoneId.systemDefault()
                val today = LocalDate.now(zoneId)
                // The day bounds come from the device time zone, so on a daylight-saving change
                // day the range spans 23 or 25 hours.
                val dayStart = today.atStartOfDay(zoneId).toInstant()
                val dayEnd = today.plusDays(1).atStartOfDay(zoneId).toInstant()

                val client = HealthConnectClient.getOrCreate(context)
                val now = Instant.now()

                val dayRange = TimeRangeFilter.between(dayStart, dayEnd)
                // Every page of the day's records is read, so origins past the first page count too.
                val origins = mutableSetOf<DataOrigin>()
                var pageToken: String? = null
                do {
                    val request = ReadRecordsRequest(
                        recordType = StepsRecord::class,
                        timeRangeFilter = dayRange,
                        pageToken = pageToken
                    )

                    val response = client.readRecords(request)
                    response.records.mapTo(origins) { record ->
                        record.metadata.dataOrigin
                    }
                    pageToken = response.pageToken
                } while (pageToken != null)

                // There is one aggregate per origin and totals from different origins are never
                // added together, so two apps recording the same walk are not counted twice.
                val originTotals = origins.map { origin ->
                    val originRequest = AggregateRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = dayRange,
                        dataOriginFilter = setOf(origin)
                    )
                    origin to (client.aggregate(originRequest)[StepsRecord.COUNT_TOTAL] ?: 0L)
                }

                Log.i(
                    "ElyndraStrideSteps",
                    "Health Connect origins: " + originTotals.joinToString { (origin, count) ->
                        "${origin.packageName}=$count"
                    }
                )

                // A preferred origin needs a positive count: if it reports 0 and a watch reports
                // 5200, the watch is chosen by the maxByOrNull fallback.
                val samsungHealth = originTotals.firstOrNull { (origin, count) ->
                    isSamsungHealthOrigin(origin.packageName) && count > 0L
                }
                // With no origins today, selectedOrigin is null and both reported counts become 0.
                val selectedOrigin = samsungHealth ?: originTotals.maxByOrNull { it.second }

                val todaySteps = selectedOrigin?.second ?: 0L
                // A forge start at or before midnight yields null here, so forgeSteps is 0 rather
                // than spanning earlier days.
                val eligibleStart = forgeStartedAt?.takeIf { it.isAfter(dayStart) }
                val forgeSteps = if (eligibleStart == null || selectedOrigin == null) {
                    0L
                } else {
                    // The range runs from the forge start up to now, using only the selected
                    // origin, so forgeSteps comes from the same source as todaySteps.
                    val forgeRequest = AggregateRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(eligibleStart, now),
                        dataOriginFilter = setOf(selectedOrigin.first)
                    )
                    client.aggregate(forgeRequest)[StepsRecord.COUNT_TOTAL] ?: 0L
                }

                withContext(Dispatchers.Main) {
                    callback.onSuccess(todaySteps, forgeSteps)
                }
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) { callback.onFailure() }
            }
        }
    }

    private fun isSamsungHealthOrigin(packageName: String): Boolean {
        // Only the exact package comparison is case-sensitive; the substring checks ignore case,
        // and "samsung" and "health" must both appear.
        return packageName == SAMSUNG_HEALTH_PACKAGE ||
            packageName.contains("shealth", ignoreCase = true) ||
            (packageName.contains("samsung", ignoreCase = true) &&
                packageName.contains("health", ignoreCase = true))
    }
}
