/*
 * Hands a surface transaction to an attached surface control so it is applied along with that
 * control's next drawn frame.
 */
package app.bridge;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class SurfaceTransactions {
    public static void applyOnDraw(
        AttachedSurfaceControl attachedSurfaceControl,
        SurfaceControl.Transaction transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }
}
