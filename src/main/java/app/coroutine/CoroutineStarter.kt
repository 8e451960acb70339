@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

public object CoroutineStarter {
	// Runs the block in the caller's thread until its first suspension, then resumes completion with its result.
	@JvmStatic
	@Suppress("UNCHECKED_CAST")
	public fun <T> startCoroutine(block: suspend () -> T, completion: Continuation<T>) {
		// The wrapper is created before the try so the failure path and the success path resume
		// the same object.
		val coroutine = probeCoroutineCreated(completion)
		val result = try {
			val context = completion.context
			val oldValue = updateThreadContext(context, null)
			// The finally restores the saved context value whether the block returns, suspends or
			// throws.
			try {
				block.startCoroutineUninterceptedOrReturn(coroutine)
			} finally {
				restoreThreadContext(context, oldValue)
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
		val coroutine = probeCoroutineCreated(completion)
		val result = try {
			val context = completion.context
			val oldValue = updateThreadContext(context, null)
			try {
				block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
			} finally {
				restoreThreadContext(context, oldValue)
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
	internal fun <T, R> startUndispatchedOrReturn(scope: ScopeCoroutine<in T>, receiver: R, block: suspend R.() -> T): Any? {
		val result: Any? = try {
			block.startCoroutineUninterceptedOrReturn(receiver, scope)
		} catch (e: Throwable) {
			// A throw is captured as a value so it follows the same state update as a normal
			// result.
			CompletedExceptionally(e, false)
		}
		if (result !== COROUTINE_SUSPENDED) {
			val state = scope.makeCompletingOnce(result)
			// A state equal to COMPLETING_WAITING_CHILDREN falls through and returns COROUTINE_SUSPENDED.
			if (state !== COMPLETING_WAITING_CHILDREN) {
				if (state is CompletedExceptionally) {
					val cause = state.cause
					val continuation = scope.uCont
					// The stack trace is recovered only when RECOVER_STACK_TRACES is on and the
					// continuation is a stack frame; otherwise the cause is thrown unchanged.
					throw recoverStackTrace(cause, continuation)
				}
				return state.unboxState()
			}
		}
		return COROUTINE_SUSPENDED
	}
}
