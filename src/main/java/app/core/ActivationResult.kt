package app.core

/** What the QR scanner hands back: the scanned text, or null when the scan was cancelled. */
data class ActivationResult(val token: String?)
