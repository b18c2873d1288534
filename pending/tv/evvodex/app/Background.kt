package tv.evvodex.app

import E3.n_2
import E3.y_2

import J2.B_2
import J2.F_2
import J2.d_2
import J2.u_2
import J2.v_2

import K2.m_2
import K2.r_2

import S2.p_2

import a.a_2

import android.content.Context
import android.os.Build

import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

object Background {
    fun schedule(ctx: Context) {
        val unit = TimeUnit.MINUTES
        val builder: F_2 = v_2(NoticeWorker::class.java, 1)
        val spec = builder.b as p_2
        // 15 minutes is 900000 ms, exactly the minimum, so no clamping or warning happens.
        val toMillis = unit.toMillis(15L)
        val tag = p_2.x
        // Interval and flex are clamped to their minimums; flex never exceeds the interval.
        if (toMillis < 900000L) {
            u_2.d().g(tag, "Interval duration lesser than minimum allowed value; Changed to 900000")
        }
        val interval = a_2.k(toMillis, 900000L)
        val flex = a_2.k(toMillis, 900000L)
        if (interval < 900000L) {
            u_2.d().g(tag, "Interval duration lesser than minimum allowed value; Changed to 900000")
        }
        spec.h = a_2.k(interval, 900000L)
        if (flex < 300000L) {
            u_2.d().g(tag, "Flex duration lesser than minimum allowed value; Changed to 300000")
        }
        if (flex > spec.h) {
            u_2.d().g(tag, "Flex duration greater than interval duration; Changed to $interval")
        }
        // Flex is clamped to 300000 at least and the interval at most; here both come to 900000.
        spec.i = a_2.p(flex, 300000L, spec.h)
        val constraints = d_2(
            2, false, false, false, false, -1L, -1L,
            if (Build.VERSION.SDK_INT >= 24) n_2.z0(LinkedHashSet()) else y_2.n
        )
        (builder.b as p_2).j = constraints
        val request = builder.b() as B_2
        val workManager = r_2.R(ctx)
        // The work is enqueued under the unique name "amp_notices", so scheduling again does not
        // add a second job.
        m_2(workManager, "amp_notices", 2, Collections.singletonList(request)).Y()
    }
}
