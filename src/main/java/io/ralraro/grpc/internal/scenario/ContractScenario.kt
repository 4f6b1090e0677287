/*
 * Runs one contract test against a live gRPC server using only descriptors, with no generated
 * stubs. A scenario pairs a method with an optional example. execute builds the request from the
 * example, or fills every field when there is none, and sends it over a new plaintext channel to
 * HOST and PORT. It then collects responses until the call closes and compares the status and the
 * first response with what the example expects. The outcome, status name and request/response JSON
 * come back as a TestExecutionResult, and a failure also leaves its first mismatch in
 * GrpcUtils.lastFailureReason.
 */
package io.ralraro.grpc.internal.scenario

import com.fasterxml.jackson.databind.JsonNode
import com.google.protobuf.ByteString
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType
import com.google.protobuf.Descriptors.MethodDescriptor
import com.google.protobuf.DynamicMessage
import com.google.protobuf.util.JsonFormat
import io.grpc.CallOptions
import io.grpc.ClientCall
import io.grpc.ManagedChannelBuilder
import io.grpc.Metadata
import io.grpc.Status
import io.grpc.protobuf.ProtoUtils
import io.ralraro.core.Result
import io.ralraro.grpc.internal.execution.TestExecutionResult
import io.ralraro.grpc.internal.proto.Example
import io.ralraro.grpc.internal.utils.GrpcUtils
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import java.util.concurrent.CompletableFuture

/**
 * Gives the gRPC path form, e.g. orders.OrderService/GetOrder; examples and reports use the same
 * string.
 */
internal fun fullMethodName(method: MethodDescriptor) = "${method.service.fullName}/${method.name}"

/**
 * A gRPC method of any kind that sends and receives DynamicMessages of the method's types.
 */
internal fun grpcMethod(method: MethodDescriptor): io.grpc.MethodDescriptor<DynamicMessage, DynamicMessage> =
    io.grpc.MethodDescriptor.newBuilder(
        ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.inputType)),
        ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.outputType)),
    ).setType(io.grpc.MethodDescriptor.MethodType.UNKNOWN).setFullMethodName(fullMethodName(method)).build()

/**
 * A null example means a generated request and an expected status of OK.
 */
class ContractScenario(private val method: MethodDescriptor, private val specification: String, private val example: Example?) {
    // One printer serves both the request and the responses, so both use protobuf's JSON mapping
    // in reports and failure text.
    private val printer = JsonFormat.printer()

    // For example "orders.OrderService/CreateOrder with generated request, expecting OK".
    fun description() = "${path()} with ${example?.file ?: "generated request"}, expecting ${expectedStatus()}"

    fun path() = fullMethodName(method)

    fun service(): String = method.service.name

    fun servicePath(): String = method.service.fullName

    // An example without a status field was read as OK, so only an example that names another code
    // expects an error status.
    fun expectedStatus(): Status.Code = example?.status ?: Status.Code.OK

    fun execute(): TestExecutionResult {
        // An example whose request is null parses as {} and so sends the default message.
        val request = example?.let { parse(it.request, method.inputType) } ?: generate(method.inputType, emptySet())
        val requestJson = printer.print(request)
        // Taken after the request is built and before the call, so inputTime and outputTime
        // bracket the network exchange.
        val inputTime = System.currentTimeMillis()
        val responses = mutableListOf<DynamicMessage>()
        val status = call(request, responses)
        // A streamed answer prints one message per line; with no message at all, the output is the
        // status code name, such as NOT_FOUND.
        val output = responses.joinToString("\n") { printer.print(it) }.ifEmpty { status.code.name }
        val mismatches = mismatches(status, responses)
        val result = if (mismatches.isEmpty()) Result.Success() else {
            // Shared state: the last failing scenario overwrites the reason, which failureReason
            // then returns.
            GrpcUtils.lastFailureReason = mismatches.first()
            Result.Failure(
                (listOf("Method: ${path()}", "Request: $requestJson", "Status: ${status.code} ${status.description.orEmpty()}", "Response: $output", "Mismatches:") +
                    mismatches.map { "- $it" }).joinToString("\n")
            )
        }
        val metadata = CtrfTestMetadata(input = requestJson, output = output, inputTime = inputTime, outputTime = System.currentTimeMillis())
        return TestExecutionResult(result, path(), specification, service(), status.code.name, metadata)
    }

    /**
     * Sends the one request, half-closes and collects every response until the server closes the
     * call. A failure to connect closes it with UNAVAILABLE.
     */
    private fun call(request: DynamicMessage, responses: MutableList<DynamicMessage>): Status {
        // PORT falls back to 0 and HOST to localhost; each call gets its own channel, which is
        // shut down in finally even when the call throws.
        val channel = ManagedChannelBuilder.forAddress(System.getProperty("HOST", "localhost"), System.getProperty("PORT", "0").toInt())
            .usePlaintext().build()
        try {
            val closed = CompletableFuture<Status>()
            // The method type is UNKNOWN, so one descriptor serves unary and streaming methods
            // alike, while this client always sends exactly one message.
            val call = channel.newCall(grpcMethod(method), CallOptions.DEFAULT)
            call.start(object : ClientCall.Listener<DynamicMessage>() {
                override fun onMessage(message: DynamicMessage) {
                    responses.add(message)
                }

                override fun onClose(status: Status, trailers: Metadata) {
                    closed.complete(status)
                }
            }, Metadata())
            // Requesting Int.MAX_VALUE messages up front lets a server stream deliver every
            // response without further flow-control requests.
            call.request(Int.MAX_VALUE)
            call.sendMessage(request)
            // Half-closing tells the server that no more requests will come; a client-streaming
            // server waits for this before it answers.
            call.halfClose()
            // Blocks until onClose; CallOptions.DEFAULT sets no deadline, so this waits for as
            // long as the server keeps the call open.
            return closed.get()
        } finally {
            channel.shutdownNow()
        }
    }

    private fun mismatches(status: Status, responses: List<DynamicMessage>): List<String> {
        // The status is checked first and a mismatch ends the checks: expecting OK but getting
        // UNAVAILABLE yields only that one message.
        if (status.code != expectedStatus()) return listOf("expected status ${expectedStatus()} but got ${status.code}")
        if (status.isOk && responses.isEmpty()) return listOf("expected a response but none came")
        // Without an expected response there is nothing left to compare, so the scenario passes on
        // status alone.
        val expected = example?.response?.let { parse(it, method.outputType) } ?: return emptyList()
        val actual = responses.firstOrNull() ?: return emptyList()
        // Only the fields present in the expected message are compared, and only against the first
        // response, so extra fields in the actual answer still pass; expected id 8 against an
        // actual 7 gives "field id: expected 8 but got 7". Fields in the example set to a proto3
        // default value are not present in allFields and are not checked.
        return expected.allFields.mapNotNull { (field, value) ->
            actual.getField(field).takeIf { it != value }?.let { "field ${field.name}: expected $value but got $it" }
        }
    }

    // A null node parses as {}, giving the default message; a JSON field unknown to the type makes
    // the JsonFormat parser throw.
    private fun parse(json: JsonNode?, type: Descriptor): DynamicMessage =
        DynamicMessage.newBuilder(type).also { JsonFormat.parser().merge(json?.toString() ?: "{}", it) }.build()

    /**
     * Sets every field to a value of its type; a message type already being filled further up is
     * left unset, so recursive types end.
     */
    private fun generate(type: Descriptor, filling: Set<Descriptor>): DynamicMessage {
        val builder = DynamicMessage.newBuilder(type)
        val seen = filling + type
        type.fields.forEach { field ->
            val value: Any = when (field.javaType!!) {
                JavaType.INT -> 1
                JavaType.LONG -> 1L
                JavaType.FLOAT -> 1.0f
                JavaType.DOUBLE -> 1.0
                JavaType.BOOLEAN -> true
                JavaType.STRING -> field.name
                JavaType.BYTE_STRING -> ByteString.copyFromUtf8(field.name)
                // The first enum value, which in proto3 is the zero value.
                JavaType.ENUM -> field.enumType.values.first()
                // return@forEach skips only this field, not the whole message, so a
                // self-referencing field stays unset and recursion stops at one level.
                JavaType.MESSAGE -> if (field.messageType in seen) return@forEach else generate(field.messageType, seen)
            }
            // Repeated fields, including map fields as repeated entry messages, get one element;
            // within a oneof, each setField replaces the earlier member, so the last field in
            // declaration order is the one kept.
            if (field.isRepeated) builder.addRepeatedField(field, value) else builder.setField(field, value)
        }
        return builder.build()
    }
}
