package co.ixdarix.core.data.api.server

/**
 * Typing FAILURE and LOADING as Nothing lets them stand in for any IxdarixRequest<T>, since T is
 * covariant.
 */
sealed class IxdarixRequest<out T :Any> {
    data class SUCCESS<T:Any>(var data : T? = null) : IxdarixRequest<T>()
    class FAILURE(var text: String) : IxdarixRequest<Nothing>()
    object LOADING : IxdarixRequest<Nothing>()
}
