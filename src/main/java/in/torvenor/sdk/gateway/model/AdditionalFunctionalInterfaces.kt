/*
 * Host callbacks for the two toolbar items; the state is null when the page has reported none.
 */
package `in`.torvenor.sdk.gateway.model

/** The host's answers to the toolbar's FAQ and close items, with the page's current state. */
interface AdditionalFunctionalInterfaces<T> {
    fun onFaqClick(eSignState: T?)
    fun onCloseClick(eSignState: T?)
}
