/*
 * Stops the player, finishes and removes the activity's task if given, then kills the process 350
 * ms later on the main looper, even without an activity.
 */
package tv.evvodex.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Process

internal class StopAndExitAction(val act: Activity?) : Function0<Unit> {
    override fun invoke() { Player.stop()
        act?.finishAndRemoveTask()
        // Kill the process shortly after finishing the task.
        Handler(Looper.getMainLooper()).postDelayed({ killProcess() }, 350) }
    companion object { private fun killProcess() { Process.killProcess(Process.myPid()) } }
}
