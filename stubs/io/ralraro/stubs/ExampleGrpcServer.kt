// Example gRPC server to try the `test` job on; the server under test is normally the user's own.
// It serves every unary method of every service in the proto: the answer copies the request's
// fields by name and type into the output type, and a request with no field set gets
// INVALID_ARGUMENT. Other method kinds are not registered, so they answer UNIMPLEMENTED.
// Start: java -cp target/ralraro-grpc.jar io.ralraro.stubs.ExampleGrpcServerKt <port> <proto file>
package io.ralraro.stubs

import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.DynamicMessage
import io.grpc.MethodDescriptor.MethodType
import io.grpc.Server
import io.grpc.ServerBuilder
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.stub.ServerCalls
import io.ralraro.grpc.internal.descriptor.ProtoDescriptorGenerator
import io.ralraro.grpc.internal.proto.ProtoFileParser
import io.ralraro.grpc.internal.scenario.grpcMethod
import java.io.File

fun startExampleServer(port: Int, protoFile: File): Server {
    val descriptorFile = File.createTempFile(protoFile.nameWithoutExtension, ".pb")
    ProtoDescriptorGenerator.generateDescriptorSet(protoFile.path, descriptorFile.path)
    val services = ProtoFileParser.create(protoFile, descriptorFile.path).parse().services().map { it.descriptor }
    descriptorFile.delete()
    val builder = ServerBuilder.forPort(port)
    services.forEach { service ->
        val definition = ServerServiceDefinition.builder(service.fullName)
        service.methods.filter { !it.isClientStreaming && !it.isServerStreaming }.forEach { method ->
            definition.addMethod(grpcMethod(method).toBuilder().setType(MethodType.UNARY).build(), ServerCalls.asyncUnaryCall { request, observer ->
                if (request.allFields.isEmpty()) {
                    observer.onError(Status.INVALID_ARGUMENT.withDescription("no field set").asException())
                } else {
                    observer.onNext(copyFields(request, method.outputType))
                    observer.onCompleted()
                }
            })
        }
        builder.addService(definition.build())
    }
    return builder.build().start()
}

private fun signature(field: FieldDescriptor) = field.toProto().let { Triple(it.type, it.label, it.typeName) }

private fun copyFields(request: DynamicMessage, type: Descriptor): DynamicMessage {
    val answer = DynamicMessage.newBuilder(type)
    request.allFields.forEach { (field, value) ->
        type.findFieldByName(field.name)?.takeIf { signature(it) == signature(field) }?.let { answer.setField(it, value) }
    }
    return answer.build()
}

fun main(args: Array<String>) {
    val server = startExampleServer(args[0].toInt(), File(args[1]))
    println("Example gRPC server listening on port ${server.port}")
    server.awaitTermination()
}
