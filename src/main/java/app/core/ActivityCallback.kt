package app.core

import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.alsebaee.privado.commerce.sms_sync.MainActivity
import kotlinx.coroutines.launch
import scheduling.UploadScheduler

// kind 0 handles the SMS permission result; any other kind handles an activation result.
class ActivityCallback(val activity: MainActivity, val kind: Int) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                val grants = result as Map<*, *>
                // One denied permission is enough to show the warning; an empty grant map counts
                // as all granted.
                if (grants.values.any { !(it as Boolean) }) {
                    activity.showNotice("يجب منح READ_SMS وRECEIVE_SMS لاستشعار الرسائل ومزامنتها.", true)
                } else {
                    UploadScheduler.enqueueRepairUpload(activity)
                    activity.showNotice("تم منح صلاحيات الرسائل وبدأ فحص صندوق الوارد.", false)
                }
                // fetchMe runs after both outcomes, granted or denied.
                activity.lifecycleScope.launch { activity.fetchMe() }
            }
            else -> {
                val result = result as ActivationResult
                // A null or blank token does nothing: no busy state, notice or activation.
                result.token?.takeIf { it.isNotBlank() }?.let { token ->
                    activity.setBusy(true)
                    activity.showNotice("جاري التحقق من رمز التفعيل…", false)
                    activity.lifecycleScope.launch { activity.activate(token) }
                }
            }
        }
    }
}
