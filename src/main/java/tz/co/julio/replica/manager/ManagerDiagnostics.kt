/*
 * Sends health metrics for the current business to the app repository from a background IO scope,
 * so callers never wait on the reports. The api method throttles its reports and uses the id
 * passed to it, while report and startup send nothing until business is set; startup also turns
 * recent process exits into crash and ANR metrics.
 */
package tz.co.julio.replica.manager

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.text.format.DateUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ManagerDiagnostics(private val app: ManagerApp) {
    /**
     * While this is null, report and startup return without sending anything; it is volatile so a
     * value set on one thread is seen by callers on others.
     */
    @Volatile var business: String? = null
    /**
     * Elapsed-realtime of the last api report, guarded by the synchronized api method; at zero, a
     * call is skipped only within a minute of boot.
     */
    private var apiAt = 0L
    /**
     * SupervisorJob keeps one failed report from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Reports API health at most once per minute
    @Synchronized fun api(businessId: String, success: Boolean, millis: Long) { val now=SystemClock.elapsedRealtime(); if(now-apiAt<DateUtils.MINUTE_IN_MILLIS)return; apiAt=now; scope.launch{ app.repository.reportHealth(businessId,if(success)"api_success" else "api_failed",millis)} }
    /**
     * Unthrottled fire-and-forget; millis defaults to zero for metrics that only count an event.
     */
    fun report(metric:String,millis:Long=0) { val id=business?:return; scope.launch{app.repository.reportHealth(id,metric,millis)} }
    // Reports startup time, then crashes and ANRs recorded since the last stored exit timestamp
    fun startup(millis:Long){ val id=business?:return; scope.launch{ app.repository.reportHealth(id,"startup",millis); if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return@launch; runCatching{ val prefs=app.getSharedPreferences("manager-diagnostic-counts",Context.MODE_PRIVATE); val previous=prefs.getLong("exit_time",0); val exits=app.getSystemService(ActivityManager::class.java)!!.getHistoricalProcessExitReasons(app.packageName,0,5); val recent=exits.filter{it.timestamp>previous}; recent.forEach{ val metric=when(it.reason){ApplicationExitInfo.REASON_CRASH,ApplicationExitInfo.REASON_CRASH_NATIVE->"process_crash";ApplicationExitInfo.REASON_ANR->"process_anr";else->null}; if(metric!=null)app.repository.reportHealth(id,metric,0)}; exits.maxOfOrNull{it.timestamp}?.let{prefs.edit().putLong("exit_time",it).apply()} } } }
}
