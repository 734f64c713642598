/*
 * Saves a chat's messages under its id, or deletes that chat when the list is empty.
 */
package com.xq63.app

class SaveMessagesAction(
    private val list: List<Msg>,
    private val store: ChatStore,
    private val id: String,
) {
    suspend operator fun invoke() {
        if (list.isEmpty()) store.delete(id) else store.save(id, list)
    }
}
