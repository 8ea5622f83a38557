package fontres

typealias FontFamilyEntry = androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry
