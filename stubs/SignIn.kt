// Stand-in for the driver's sign-in, which is not in this project: it stores the key and the
// backend's address through KeyStore, as the real sign-in would after the backend accepts it.
package stubs

import android.content.Context
import ru.galterel.magistral.KeyStore

object SignIn {
    fun signIn(ctx: Context, key: String, server: String) = KeyStore(ctx).save(key, server)
}
