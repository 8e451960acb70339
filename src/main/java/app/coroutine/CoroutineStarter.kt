package app.coroutine

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.f_2

import kotlinx.coroutines.internal.ThreadContextKt
import kotlinx.coroutines.internal.r_2
import kotlinx.coroutines.o1
import kotlinx.coroutines.s_2
import kotlinx.coroutines.g0_2

public object CoroutineStarter {
	// Runs the block in the caller's thread until its first suspension, then resumes completion with its result.
	@JvmStatic
	@Suppress("UNCHECKED_CAST")
	public fun <T> startCoroutine(block: suspend () -> T, completion: Continuation<T>) {
		// The wrapper is created before the try so the failure path and the success path resume
		// the same object.
		val coroutine = f_2.a(completion)
		val result = try {
			val context = completion.context
			val oldValue = ThreadContextKt.c(context, null)
			// The finally restores the saved context value whether the block returns, suspends or
			// throws.
			try {
				block.startCoroutineUninterceptedOrReturn(coroutine)
			} finally {
				ThreadContextKt.a(context, oldValue)
			}
		} catch (e: Throwable) {
			// A throw from starting the block is reported as a failure, and the early return keeps
			// completion from being resumed twice.
			coroutine.resumeWith(Result.failure(e))
			return
		}
		// A suspended block resumes completion itself later, so resuming here would deliver a
		// second result.
		if (result !== COROUTINE_SUSPENDED)
			coroutine.resumeWith(Result.success(result as T))
	}

	/**
	 * Same steps as startCoroutine, but the block runs with receiver as this.
	 */
	@JvmStatic
	@Suppress("UNCHECKED_CAST")
	public fun <R, T> startCoroutineWithReceiver(
		block: suspend R.() -> T,
		receiver: R,
		completion: Continuation<T>
	) {
		val coroutine = f_2.a(completion)
		val result = try {
			val context = completion.context
			val oldValue = ThreadContextKt.c(context, null)
			try {
				block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
			} finally {
				ThreadContextKt.a(context, oldValue)
			}
		} catch (e: Throwable) {
			coroutine.resumeWith(Result.failure(e))
			return
		}
		if (result !== COROUTINE_SUSPENDED)
			coroutine.resumeWith(Result.success(result as T))
	}

	// Returns the final state of the scope, or COROUTINE_SUSPENDED while it is still running or waiting for children.
	@JvmStatic
	public fun <T, R> startUndispatchedOrReturn(scope: r_2<in T>, receiver: R, block: suspend R.() -> T): Any? {
		scope.r0()
		val result: Any? = try {
			block.startCoroutineUninterceptedOrReturn(receiver, scope)
		} catch (e: Throwable) {
			// A throw is captured as a value so it follows the same state update as a normal
			// result.
			s_2(e, false)
		}
		if (result !== COROUTINE_SUSPENDED) {
			val state = scope.S(result)
			// A state equal to o1.b falls through and returns COROUTINE_SUSPENDED.
			if (state !== o1.b) {
				if (state is s_2) {
					val cause = state.a
					val continuation = scope.g
					// The cause is passed through kotlinx.coroutines.internal.s_2.a only when
					// g0_2.d() is true and the continuation is a stack frame; otherwise it is
					// thrown unchanged.
					throw if (g0_2.d() && continuation is CoroutineStackFrame)
						kotlinx.coroutines.internal.s_2.a(cause, continuation) else cause
				}
				return o1.h(state)
			}
		}
		return COROUTINE_SUSPENDED
	}
}
