package duration

typealias DurationUnit = kotlin.time.DurationUnit
