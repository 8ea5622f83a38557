package fontprovider

typealias FontInfo = android.provider.FontsContract.FontInfo
