/*
 * Returns the PayView's back-invocation dispatcher through an extension function.
 */
package kotlinx.coroutines.time

import android.os.Build
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi
import net.zalvovan.m.billing.raven.pay.PayView

/**
 * Callers must be on API 33 or higher, where onBackInvokedDispatcher exists.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
fun PayView.m(): OnBackInvokedDispatcher =
        onBackInvokedDispatcher
