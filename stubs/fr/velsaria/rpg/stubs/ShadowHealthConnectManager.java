/*
 * Serves Health Connect step reads and sums from an in-memory list, shared by all managers, for
 * Robolectric.
 */
package fr.velsaria.rpg.stubs;

import android.content.Context;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Health Connect, the device's service: a Robolectric shadow of the platform's
 * HealthConnectManager that keeps step records in memory. readRecords and aggregate keep the records
 * that lie within the request's time range and, where the request names data origins, come from
 * them; aggregate sums their counts. connect-client runs unchanged on top of it.
 */
@Implements(value = HealthConnectManager.class, minSdk = 34)
public class ShadowHealthConnectManager {
    private static final List<StepsRecord> records = new ArrayList<>();

    /** Registers the "healthconnect" binder, so that the platform builds the manager, with no records. */
    public static void install() {
        records.clear();
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class,
                ReflectionHelpers.createNullProxy(IHealthConnectService.class));
    }

    /** Adds a step record, in the role of the app that writes it. */
    public static void addSteps(String packageName, Instant start, Instant end, long count) {
        DataOrigin origin = new DataOrigin.Builder().setPackageName(packageName).build();
        records.add(new StepsRecord.Builder(new Metadata.Builder().setDataOrigin(origin).build(), start, end, count).build());
    }

    private static List<StepsRecord> matching(TimeRangeFilter filter, Set<DataOrigin> origins) {
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) filter;
        Set<String> packages = origins.stream().map(DataOrigin::getPackageName).collect(Collectors.toSet());
        return records.stream()
                .filter(r -> !r.getStartTime().isBefore(range.getStartTime()) && !r.getEndTime().isAfter(range.getEndTime()))
                .filter(r -> packages.isEmpty() || packages.contains(r.getMetadata().getDataOrigin().getPackageName()))
                .collect(Collectors.toList());
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
        List<T> found = (List<T>) matching(filters.getTimeRangeFilter(), filters.getDataOrigins());
        // The page size and sort order of the request are ignored, and all matches come back in
        // one response.
        executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(found, -1)));
    }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        List<StepsRecord> found = matching(request.getTimeRangeFilter(), request.getDataOriginsFilters());
        // Counts of all matching records are simply summed here, whereas the platform's aggregate
        // removes overlap between apps according to their data priority.
        AggregateResult<Long> total = new AggregateResult<>(found.stream().mapToLong(StepsRecord::getCount).sum())
                .setDataOrigins(found.stream().map(r -> r.getMetadata().getDataOrigin().getPackageName()).distinct().collect(Collectors.toList()));
        Map<Integer, AggregateResult<?>> results = Map.of(StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier(), total);
        executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(results)));
    }
}
