// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
// with a KeyStore and an AES KeyGenerator. Keys are made by the JDK and kept in memory under the
// alias of their KeyGenParameterSpec, never leaving this process. The host installs it.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
  init {
    put("KeyStore.AndroidKeyStore", KeyStore::class.java.name)
    put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
  }

  class KeyStore : java.security.KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  class AesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
    override fun engineInit(keySize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

    override fun engineGenerateKey(): SecretKey {
      val alias = checkNotNull(spec) { "Not initialised" }.keystoreAlias
      val size = spec!!.keySize.takeIf { it > 0 } ?: 256
      // Keys come from the JDK's SunJCE provider and use only the spec's alias and key size. On a
      // device keystore, secret keys withhold their bytes from getEncoded and work only with the
      // block modes and paddings set in the spec. These keys expose their bytes and work with any
      // mode.
      return KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey().also { keys[alias] = it }
    }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
