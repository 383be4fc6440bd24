package unnamed

/** The strings that the app keeps hidden. Nothing is decoded here. */
object Strings {
    /** Gives back the encoded numbers as they stand. */
    fun decode(data: IntArray, key: Int): String = "$key:" + data.joinToString(".")

    fun authIdKey() = "authIdKey"
    fun tokenKey() = "tokenKey"
    fun packageKey() = "packageKey"
    fun hashKey() = "hashKey"
    fun versionNameKey() = "versionNameKey"
    fun versionCodeKey() = "versionCodeKey"
    fun launchTicketKey() = "launchTicketKey"
    fun signedTokenKey() = "signedTokenKey"
    fun tag() = "tag"
    fun cipherTag() = "cipherTag"
}
