/*
 * Encrypts and decrypts byte arrays with NaCl primitives from TweetNaclFast, doing the work on
 * Dispatchers.Default. The four encrypt and decrypt methods rethrow any exception as
 * ChaynsSpaceInvalidDataException. The symmetric pair uses the 32-byte fileKey with SecretBox and
 * prepends a 24-byte nonce. The sealed pair encrypts to publicKey with a fresh key pair for each
 * call and decrypts with privateKey. Companion helpers strip a length-prefixed padding header and
 * check that a private key matches a public key.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceInvalidDataException
import com.iwebpp.crypto.TweetNaclFast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("unused")
class TweetCipherHelper(fileKey: ByteArray? = null, val publicKey: ByteArray? = null, val privateKey: ByteArray? = null) {

    /**
     * When no key is passed, this is 32 random bytes. Both symmetric methods read it at call time,
     * so reassigning it changes the key for later calls.
     */
    var fileKey: ByteArray = fileKey ?: TweetNaclFast.randombytes(32)

    @Throws(ChaynsSpaceInvalidDataException::class)
    suspend fun symmetricEncryption(data: ByteArray): ByteArray {
        return try {
            withContext(Dispatchers.Default) {
                val nonce: ByteArray = TweetNaclFast.makeSecretBoxNonce()
                val box: TweetNaclFast.SecretBox = TweetNaclFast.SecretBox(this@TweetCipherHelper.fileKey)
                // The result is the 24-byte nonce followed by the SecretBox output, which is 16
                // bytes longer than data; for example, 10 input bytes give 50 bytes.
                return@withContext nonce + box.box(data, nonce)
            }
        } catch (e: Exception) {
            throw ChaynsSpaceInvalidDataException("symmetric encryption failed", e)
        }
    }

    @Throws(ChaynsSpaceInvalidDataException::class)
    suspend fun symmetricDecryption(data: ByteArray): ByteArray {
        return try {
            withContext(Dispatchers.Default) {
                // Input shorter than 24 bytes makes copyOfRange throw, and the catch below wraps
                // that like any other error, including the authentication-failed exception.
                val nonce: ByteArray = data.copyOfRange(0, 24)
                val encData: ByteArray = data.drop(24).toByteArray()
                TweetNaclFast.SecretBox(this@TweetCipherHelper.fileKey).open(encData, nonce)
                    ?: throw ChaynsSpaceInvalidDataException("symmetricDecryption: authentication failed")
            }
        } catch (e: Exception) {
            throw ChaynsSpaceInvalidDataException("symmetric decryption failed", e)
        }
    }

    // Output layout: nonce + ephemeral public key + ciphertext
    @Throws(ChaynsSpaceInvalidDataException::class)
    suspend fun sealedEncryption(data: ByteArray): ByteArray {
        return try {
            withContext(Dispatchers.Default) {
                if (this@TweetCipherHelper.publicKey == null || this@TweetCipherHelper.publicKey.size != 32) {
                    throw ChaynsSpaceInvalidDataException("sealedEncryption: public key is invalid")
                }
                val nonce: ByteArray = TweetNaclFast.makeBoxNonce()
                // A new key pair is made for each call. Its public half is placed in the output so
                // that the holder of privateKey can rebuild the shared key.
                val keyP: TweetNaclFast.Box.KeyPair = TweetNaclFast.Box.keyPair()

                val publicKey: ByteArray = keyP.publicKey
                val prefix: ByteArray = nonce + publicKey
                return@withContext prefix + TweetNaclFast.Box(this@TweetCipherHelper.publicKey, keyP.secretKey).box(data, nonce)
            }
        } catch (e: Exception) {
            throw ChaynsSpaceInvalidDataException("sealed encryption failed", e)
        }
    }

    @Throws(ChaynsSpaceInvalidDataException::class)
    suspend fun sealedDecryption(data: ByteArray): ByteArray {
        return try {
            withContext(Dispatchers.Default) {
                if (this@TweetCipherHelper.privateKey == null || this@TweetCipherHelper.privateKey.size != 32) {
                    throw ChaynsSpaceInvalidDataException("sealedEncryption: public key is invalid")
                }
                val nonce: ByteArray = data.copyOfRange(0, 24)
                val rest: ByteArray = data.drop(24).toByteArray()
                // These offsets mirror sealedEncryption: bytes 0 to 23 are the nonce, 24 to 55 the
                // sender public key, and the rest is ciphertext.
                val publicKey: ByteArray = rest.copyOfRange(0, 32)
                val encData: ByteArray = rest.drop(32).toByteArray()

                TweetNaclFast.Box(publicKey, this@TweetCipherHelper.privateKey).open(encData, nonce)
                    ?: throw ChaynsSpaceInvalidDataException("sealedDecryption: authentication failed")
            }
        } catch (e: Exception) {
            throw ChaynsSpaceInvalidDataException("sealed decryption failed", e)
        }
    }

    companion object {

        private val TAG = TweetCipherHelper::class.java.name

        // Skips the two length bytes plus as many padding bytes as their unsigned product
        fun removeObfuscationBytes(arr: ByteArray): ByteArray {
            // The first two bytes are multiplied as unsigned values and 2 is added for the bytes
            // themselves; for example, 3 and 4 skip 14 bytes, and 0xFF and 0xFF skip 65027. Input
            // shorter than that makes this method throw, uncaught.
            val num1: Int = ((arr[0].toUByte() * arr[1].toUByte()).toUInt().toInt()) + 2
            val targetLength: Int = arr.size - num1
            val target = ByteArray(targetLength)
            System.arraycopy(arr, num1, target, 0, targetLength)
            return target
        }

        fun validatePrivateKey(privateKey: ByteArray, publicKey: ByteArray): Boolean {
            // Derives the public key from privateKey and compares byte contents, so the result is
            // true only when both keys come from the same key pair.
            val derivedPublicKey: ByteArray = TweetNaclFast.Box.keyPair_fromSecretKey(privateKey).publicKey
            return derivedPublicKey.contentEquals(publicKey)
        }
    }
}
