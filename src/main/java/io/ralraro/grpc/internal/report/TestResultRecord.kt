/*
 * A coverage row per method path that gathers the specifications and services seen for that path
 * and counts its scenarios; addRecord keeps at most one row per path in the list.
 */
package io.ralraro.grpc.internal.report

import com.fasterxml.jackson.annotation.JsonIgnore
import io.ralraro.grpc.internal.scenario.ContractScenario

data class TestResultRecord(
    val path: String,
    var specification: List<String>,
    var service: List<String>,
    @JsonIgnore val test: ContractScenario,
    var scenarios: Int = 1,
) {
    companion object {
        /**
         * A record whose path is already listed is merged into that entry, else it is appended.
         */
        fun addRecord(records: MutableList<TestResultRecord>, record: TestResultRecord) {
            val existing = records.find { it.path == record.path } ?: return run { records.add(record) }
            existing.specification = (existing.specification + record.specification).distinct()
            existing.service = (existing.service + record.service).distinct()
            // The existing entry is changed in place, and duplicates are dropped while order is
            // kept: merging a row with orders.proto and a row with other.proto for the same path
            // gives both specifications, one service and 2 scenarios.
            existing.scenarios += record.scenarios
        }
    }
}
