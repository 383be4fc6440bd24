// Stand-in for the licence service's token check. The service's keys can't be had and the
// licence check stays in force, so every token is refused.
package unnamed

object LicenseClient {
    /** The verified token's claims. */
    class Payload(@JvmField val deviceId: String, @JvmField val expiresAt: Long)

    /** Verifies [token] for [issuer], [audience] and [authId]; always null here. */
    fun verify(token: String, issuer: String, audience: String, authId: String): Payload? = null
}
