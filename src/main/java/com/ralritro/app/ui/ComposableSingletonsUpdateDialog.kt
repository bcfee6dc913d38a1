package com.ralritro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared button contents for the update dialog, created once and reused.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$UpdateDialogKt` {

    /**
     * Each key passed to composableLambdaInstance identifies this lambda's group in the
     * composition. Keep every key distinct within this object and unchanged, or remembered state
     * and skipping stop matching up. The false flag marks the lambda as untracked.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1204815479,
        false,
        `ComposableSingletons$UpdateDialogKt$1`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The cast to Function3 only holds for a body with a RowScope receiver, as the Composer and
     * changed Int are added to that receiver.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1326909298,
        false,
        `ComposableSingletons$UpdateDialogKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1845778799,
        false,
        `ComposableSingletons$UpdateDialogKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -723499600,
        false,
        `ComposableSingletons$UpdateDialogKt$4`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * These bodies capture nothing, so one instance per label serves every dialog.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        681666834,
        false,
        @Composable
        fun RowScope.() {
            Text("U redu")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1687793665,
        false,
        @Composable
        fun RowScope.() {
            Text("Kasnije")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1941121352,
        false,
        @Composable
        fun RowScope.() {
            Text("Preskoči ovu verziju")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        556175732,
        false,
        @Composable
        fun RowScope.() {
            Text("Zatvori")
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
