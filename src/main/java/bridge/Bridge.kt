/*
 * Plain holders for the bridge: an error with code, message and details, error-callback wrappers,
 * an identifier and a registrar-bound API.
 */
package bridge

import camera.ChannelRegistrar

class PigeonException(val code: String, val errorMessage: String?, val details: Any?) : Throwable(errorMessage)

class InstanceHolder(val callback: (PigeonException) -> Unit)

class ProxyHolder(val callback: (PigeonException) -> Unit)

class ReferenceRef(val identifier: Long)

class CameraApi(val registrar: ChannelRegistrar)

class ResultListener(val api: CameraApi)
