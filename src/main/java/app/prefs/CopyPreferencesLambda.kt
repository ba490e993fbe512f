/*
 * Acts as a suspendable wrapper that copies the incoming MutablePreferences, lets block edit the
 * copy, and returns the copy whatever block itself returns. invoke creates a new instance via
 * create holding the original value, then runs invokeSuspend. With label 0 the copy is built and
 * passed to block. If block suspends, a later resume with label 1 returns the copy stored in
 * preferences.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.prefs

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class CopyPreferencesLambda(
    @JvmField val block: Function2<Any?, Any?, Any?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<MutablePreferences, Continuation<*>, Any?> {

    @JvmField var preferences: Any? = null
    @JvmField var label = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val mutablePreferences: MutablePreferences?
        if (label == 0) {
            result.getOrThrow()
            val existingPreferences = (preferences as MutablePreferences).asMap()
            // Copying into a new LinkedHashMap keeps entry order and means block's edits never
            // reach the map passed in.
            val copy = MutablePreferences(LinkedHashMap(existingPreferences), false)
            // Stored here because the resumed path, label 1, returns whatever preferences holds.
            preferences = copy
            label = 1
            if (block.invoke(copy, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            mutablePreferences = copy
        } else {
            check(label == 1) { "call to 'resume' before 'invoke' with coroutine" }
            // result is only checked for an exception; block's return value is discarded.
            mutablePreferences = preferences as MutablePreferences?
            result.getOrThrow()
        }
        return mutablePreferences
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = CopyPreferencesLambda(block, completion as Continuation<Any?>)
        lambda.preferences = value
        return lambda
    }

    override fun invoke(value: MutablePreferences, completion: Continuation<*>): Any? {
        return (create(value, completion) as CopyPreferencesLambda).invokeSuspend(Result.success(Unit))
    }
}
