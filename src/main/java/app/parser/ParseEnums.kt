package app.parser

// The lowercase names are the wire values stored in the local payload, e.g. "complete_identity".

enum class TransferType { SHARED_TRANSFER, WALLET_BANK_TRANSFER, OTHER_TRANSFER }

enum class ParseQuality { COMPLETE_IDENTITY, PARTIAL_IDENTITY, MINIMAL, UNPARSED }

enum class AccountStatus { COMPLETE, PARTIAL, UNEXPECTED_LENGTH, MISSING }

enum class NameStatus { PRESENT_UNVERIFIED, POSSIBLY_TRUNCATED, MISSING }

enum class CaptureMode { LIVE, HISTORICAL_BACKFILL, REPAIR }
