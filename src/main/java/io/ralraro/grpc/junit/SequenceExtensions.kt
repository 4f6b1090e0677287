/*
 * Exposes Sequence.flatMap for Iterable-returning transforms under a separate, explicit name.
 */
package io.ralraro.grpc.junit

internal fun <T, R> Sequence<T>.flatMapIterable(transform: (T) -> Iterable<R>): Sequence<R> = flatMap(transform)
