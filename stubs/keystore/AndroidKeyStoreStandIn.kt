// Stand-in for the device keystore (the "AndroidKeyStore" JCA provider of an Android device), which
// Robolectric does not have. It keeps AES keys in memory for this process, so the app's
// AndroidKeystoreKeyProvider, AesGcmCredentialCipher and CredentialVault and androidx.security.crypto
// (MasterKey, EncryptedSharedPreferences through tink) run unchanged. Keys are plain AES SecretKeySpec
// values, so the JDK's own Cipher uses them. The host (the start and the tests) calls
// AndroidKeyStoreStandIn.install().
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The keys of this process by alias, shared by every KeyStore and KeyGenerator instance. */
private val keys = ConcurrentHashMap<String, SecretKey>()

private class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the device keystore") {
    init {
        putService(SpiService(this, "KeyStore", NAME) { InMemoryKeyStoreSpi() })
        putService(SpiService(this, "KeyGenerator", "AES") { AesKeyGeneratorSpi() })
    }

    private class SpiService(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
        Service(provider, type, algorithm, create.javaClass.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}

object AndroidKeyStoreStandIn {
    /**
     * Puts the stand-in first among the JCA providers. Idempotent; a provider of the same name from
     * another class loader (another Robolectric sandbox) is replaced, since it cannot read this
     * loader's key specs.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        val existing = Security.getProvider(AndroidKeyStoreProvider.NAME)
        if (existing is AndroidKeyStoreProvider) return
        if (existing != null) Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.insertProviderAt(AndroidKeyStoreProvider(), 1)
    }
}

private class InMemoryKeyStoreSpi : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Keys are created through KeyGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Keys are created through KeyGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificates are not kept")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("The keystore is not exported")
}

/** Makes an AES key of the spec's size and keeps it under the spec's alias, replacing any key there. */
private class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySizeBits = 256
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        alias = spec.keystoreAlias
        keySizeBits = spec.keySize
        random?.let { this.random = it }
    }

    // Without a spec the key is made but not kept, as a plain generator would.
    override fun engineInit(random: SecureRandom?) = engineInit(256, random)

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        alias = null
        keySizeBits = keysize
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        require(keySizeBits in setOf(128, 192, 256)) { "Unsupported AES key size $keySizeBits" }
        val key = SecretKeySpec(ByteArray(keySizeBits / 8).also(random::nextBytes), "AES")
        alias?.let { keys[it] = key }
        return key
    }
}
