/*
 * Event passed to the action listener, naming the action of the tapped control.
 */
package uts.sdk.modules.helloAndroidWordcardBatch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WordCardBatchActionEvent(
    @JsonNotNull
    open var action: String
) : UTSObject() {
    
}
