package backcallback

typealias BackCallback = androidx.activity.OnBackPressedDispatcher

typealias BackDispatcherHost = android.app.Activity
