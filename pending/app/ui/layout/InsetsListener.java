/*
 * Receives window insets for an InsetsHost and decides when to push them to it. On every delivery,
 * a records the insets in lastApplied and updates currentInsets. It updates settledInsets and
 * calls InsetsHost.applyInsets only when neither pending nor animating is set. Otherwise,
 * onAnimationEnd or run later applies the stored value and clears it, resetting both flags.
 * Attaching the view requests a new inset pass.
 */
package app.ui.layout;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import V0.Q_2;
import V0.c0_2;
import V0.f0_2;
import V0.n_2;

import q4.e_2;

public final class InsetsListener implements Runnable, n_2, View.OnAttachStateChangeListener {
    public boolean animating;
    public f0_2 lastApplied;
    public WindowInsets lastInsets;
    public boolean pending;
    public final InsetsHost host;
    public final int type;

    public InsetsListener(InsetsHost insetsHost) {
        this.host = insetsHost;
        this.type = !insetsHost.consumeInsets ? 1 : 0;
    }

    public f0_2 a(View view, f0_2 windowInsets) {
        this.lastApplied = windowInsets;
        c0_2 csInsets = windowInsets.a;
        // currentInsets follows every delivery, even while a change is pending or animating,
        // whereas settledInsets is updated only when insets are applied.
        this.host.currentInsets.update(e_2.L(csInsets.f(8)));
        if (this.pending) {
            // Re-apply from run() once the pending change has settled
            if (Build.VERSION.SDK_INT == 30) {
                // The post is limited to API level 30; on other levels a pending delivery is not
                // re-applied from here.
                view.post(this);
            }
        } else if (!this.animating) {
            InsetsHost host = this.host;
            host.settledInsets.update(e_2.L(csInsets.f(8)));
            InsetsHost.applyInsets(host, windowInsets);
        }
        // Returns f0_2.b when the host consumes insets, and otherwise passes the received insets
        // back unchanged.
        return this.host.consumeInsets ? f0_2.b : windowInsets;
    }

    public void onAnimationEnd(Q_2 animation) {
        this.pending = false;
        this.animating = false;
        f0_2 windowInsets = this.lastApplied;
        // Applies only when a.a() on the animation is non-zero and insets were recorded;
        // lastApplied is cleared in either case.
        if (animation.a.a() != 0 && windowInsets != null) {
            InsetsHost host = this.host;
            c0_2 csInsets = windowInsets.a;
            host.settledInsets.update(e_2.L(csInsets.f(8)));
            host.currentInsets.update(e_2.L(csInsets.f(8)));
            InsetsHost.applyInsets(host, windowInsets);
        }
        this.lastApplied = null;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.pending) {
            this.pending = false;
            this.animating = false;
            f0_2 windowInsets = this.lastApplied;
            if (windowInsets == null) {
                return;
            }
            InsetsHost host = this.host;
            host.settledInsets.update(e_2.L(windowInsets.a.f(8)));
            InsetsHost.applyInsets(host, windowInsets);
            this.lastApplied = null;
        }
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public void onViewAttachedToWindow(View v) {
        v.requestApplyInsets();
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public void onViewDetachedFromWindow(View v) {
    }
}
