// Stand-in for androidx.credentials, a sign-in service that can't be had here: the user closed the
// account picker.
package androidx.credentials.exceptions

/**
 * This extends Exception directly, unlike the library's class, which extends
 * GetCredentialException.
 */
class GetCredentialCancellationException(message: String?) : Exception(message)
