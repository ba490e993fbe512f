/*
 * Acts as a suspendable wrapper around block for a MutablePreferences value, freezing whatever
 * preferences block returns. invoke builds a new instance through create, carrying block and the
 * value, then starts invokeSuspend. With label 0 it calls block. If block suspends, the marker is
 * returned and a later resume re-enters with label 1, taking block's value from result. The
 * file-level Suppress gives access to the library's internal freeze.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.prefs

import androidx.datastore.preferences.core.MutablePreferences
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class CommitFlagLambda(
    @JvmField val block: Function2<Any?, Any?, Any?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<MutablePreferences, Continuation<*>, Any?> {

    @JvmField var preferences: Any? = null
    @JvmField var label = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspendResult: Any?
        if (label == 0) {
            result.getOrThrow()
            label = 1
            // Passing this as the continuation makes block's eventual resume come back here with
            // label 1.
            suspendResult = block.invoke(preferences as MutablePreferences?, this)
            if (suspendResult === COROUTINE_SUSPENDED) return suspendResult
        } else {
            check(label == 1) { "call to 'resume' before 'invoke' with coroutine" }
            suspendResult = result.getOrThrow()
        }
        // Throws ClassCastException if block yields null or another type.
        val mutablePreferences = suspendResult as MutablePreferences
        // Mark the returned preferences as frozen
        mutablePreferences.freeze()
        return mutablePreferences
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // A new instance per call keeps label at 0 for each invocation.
        val lambda = CommitFlagLambda(block, completion as Continuation<Any?>)
        lambda.preferences = value
        return lambda
    }

    override fun invoke(value: MutablePreferences, completion: Continuation<*>): Any? {
        return (create(value, completion) as CommitFlagLambda).invokeSuspend(Result.success(Unit))
    }
}
