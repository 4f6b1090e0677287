/*
 * One reported gRPC test in the shape the CTRF converter reads, plus the service and method it
 * called. create takes the service and method path from the scenario and keeps the status name and
 * the request/response metadata. from takes the service and method as given and leaves metadata
 * and scenarioResult null.
 */
package io.ralraro.grpc.internal.report

import io.ralraro.core.Result
import io.ralraro.grpc.internal.scenario.ContractScenario
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.ctrf.model.CtrfTestState

data class ReportRecord(
    override val name: String,
    override val state: CtrfTestState,
    override val duration: Long,
    override val specification: String?,
    override val metadata: CtrfTestMetadata?,
    val serviceName: String,
    val methodName: String,
    val scenarioResult: String? = null,
) : CtrfTestResultRecord {
    companion object {
        /**
         * Any result that is not a success maps to FAILED, so PENDING, SKIPPED and OTHER never
         * come from this class.
         */
        private fun state(result: Result) = if (result.isSuccess()) CtrfTestState.PASSED else CtrfTestState.FAILED

        fun create(
            duration: Long,
            result: Result,
            test: ContractScenario,
            scenarioResult: String,
            ralraroRequestResponse: CtrfTestMetadata?,
            specificationPath: String,
        ) = ReportRecord(test.description(), state(result), duration, specificationPath, ralraroRequestResponse, test.service(), test.path(), scenarioResult)

        fun from(
            duration: Long,
            result: Result,
            scenario: ContractScenario,
            specification: String,
            serviceName: String,
            methodName: String,
        ) = ReportRecord(scenario.description(), state(result), duration, specification, null, serviceName, methodName)
    }
}
