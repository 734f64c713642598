/*
 * Keeps each conversation as a JSON file in a chats folder under app storage, plus an index file
 * that holds each id's title, update time, custom-title flag and pin flag. The public methods that
 * change data are synchronized. They write the chat file, then rewrite the index from list(),
 * which scans the chat files instead when the index can't be read. Saving drops the oldest
 * unpinned chats over the cap, together with their images. Failures inside save, rename and
 * setPinned are swallowed.
 */
package com.xq63.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** 对话本地存储：chats/<uuid>.json + index.json（标题、更新时间、置顶） */
class ChatStore(context: Context) {
    private val dir = File(context.filesDir, "chats").apply { mkdirs() }
    private val indexFile = File(dir, "index.json")
    // 非置顶对话的保留上限
    private val maxChats = 200

    fun newId(): String = UUID.randomUUID().toString()
    /**
     * Only ids of 36 lowercase hex digits or hyphens map to a file, so an id can never carry a
     * path separator; any other id gives null and the callers return early.
     */
    private fun file(id: String): File? =
        if (id.matches(Regex("^[0-9a-f-]{36}$"))) File(dir, "$id.json") else null

    @Synchronized
    fun list(): List<ChatMeta> = try {
        // Entries with an invalid id or a missing chat file are dropped; any read or parse failure
        // falls through to rebuildIndex.
        val idx = JSONObject(indexFile.readText())
        idx.keys().asSequence().mapNotNull { id ->
            val o = idx.optJSONObject(id) ?: return@mapNotNull null
            val f = file(id) ?: return@mapNotNull null
            if (!f.exists()) return@mapNotNull null
            ChatMeta(id, o.optString("title", "…"), o.optLong("updatedAt"),
                o.optBoolean("custom"), o.optBoolean("pinned"))
        }.sortedByDescending { it.updatedAt }.toList()
    } catch (e: Throwable) { rebuildIndex() }

    // index.json 缺失/损坏时由聊天文件重建
    private fun rebuildIndex(): List<ChatMeta> {
        // Skips the index itself and names that aren't valid ids. An unreadable file is dropped,
        // and a missing updatedAt falls back to the file's modification time.
        val metas = dir.listFiles()
            ?.filter { it.name.endsWith(".json") && it.name != indexFile.name && file(it.name.removeSuffix(".json")) != null }
            ?.mapNotNull { f ->
                runCatching {
                    val o = JSONObject(f.readText())
                    ChatMeta(f.name.removeSuffix(".json"), o.optString("title", "…"),
                        o.optLong("updatedAt", f.lastModified()), o.optBoolean("customTitle"),
                        o.optBoolean("pinned"))
                }.getOrNull()
            } ?: emptyList()
        val sorted = metas.sortedByDescending { it.updatedAt }
        // Writing the rebuilt index is best-effort; the list is returned even if that write fails.
        runCatching { writeIndex(sorted) }
        return sorted
    }

    private fun writeIndex(items: List<ChatMeta>) {
        val out = JSONObject()
        items.forEach {
            out.put(it.id, JSONObject().put("title", it.title)
                .put("updatedAt", it.updatedAt).put("custom", it.custom).put("pinned", it.pinned))
        }
        writeAtomic(indexFile, out.toString())
    }

    private fun writeAtomic(target: File, text: String) {
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeText(text)
        // If renaming the temp file over the target fails, the target is written directly and the
        // temp file is removed.
        if (!tmp.renameTo(target)) { target.writeText(text); tmp.delete() }
    }

    /**
     * An invalid id (the !! throws), a missing file or bad JSON all give an empty list.
     */
    fun load(id: String): List<Msg> = runCatching {
        ChatCodec.decode(file(id)!!.readText()).second
    }.getOrElse { emptyList() }

    @Synchronized
    fun save(id: String, messages: List<Msg>) {
        file(id) ?: return
        // Empty conversations are never written, so a chat has no file until its first message.
        if (messages.isEmpty()) return
        runCatching {
            val now = System.currentTimeMillis()
            // The current list supplies the existing flags; a chat not yet indexed starts
            // unpinned, with a title derived from its messages.
            val old = list()
            val kept = old.firstOrNull { it.id == id }
            val custom = kept?.custom == true
            // 自定义标题不被自动覆盖；否则由消息推导
            val title = if (custom) kept!!.title else ChatCodec.titleOf(messages)
            val pinned = kept?.pinned == true
            writeAtomic(file(id)!!, ChatCodec.encode(title, now, messages, custom, pinned))
            val updated = old.filterNot { it.id == id } + ChatMeta(id, title, now, custom, pinned)
            val sorted = updated.sortedByDescending { it.updatedAt }
            // 置顶不占上限、不被淘汰；普通按更新时间保留 maxChats-置顶数
            val pinnedKeep = sorted.filter { it.pinned }
            // With the cap of 200 and 5 pinned chats, the 195 newest unpinned chats stay. With 200
            // or more pinned, no unpinned chat is kept, not even this one.
            val normalKeep = sorted.filter { !it.pinned }.take((maxChats - pinnedKeep.size).coerceAtLeast(0))
            val keep = pinnedKeep + normalKeep
            sorted.filterNot { keep.contains(it) }.forEach {
                // 被淘汰会话的图片一并清理
                load(it.id).flatMap { m -> m.localImages }.forEach { name -> ImageStore.delete(dir, name) }
                file(it.id)?.delete()
            }
            writeIndex(sorted.filter { keep.contains(it) })
        }
        // 失败静默忽略
    }

    @Synchronized
    fun rename(id: String, newTitle: String) {
        file(id) ?: return
        runCatching {
            // The return leaves rename itself, because runCatching is inline; chats with no
            // readable messages are left untouched.
            val msgs = load(id); if (msgs.isEmpty()) return
            // For example, "  a \n b " becomes "a b"; the result is cut to 60 characters.
            val t = newTitle.trim().replace(Regex("\\s+"), " ").take(60)
            val custom = t.isNotEmpty()
            val title = if (custom) t else ChatCodec.titleOf(msgs) // 清空则恢复自动推导
            val all = list()
            val old = all.firstOrNull { it.id == id }
            // The old update time is kept, so renaming doesn't reorder the list.
            val ts = old?.updatedAt ?: System.currentTimeMillis()
            val pinned = old?.pinned == true
            writeAtomic(file(id)!!, ChatCodec.encode(title, ts, msgs, custom, pinned))
            writeIndex(all.map { if (it.id == id) ChatMeta(id, title, ts, custom, pinned) else it })
        }
    }

    @Synchronized
    fun setPinned(id: String, pinned: Boolean) {
        file(id) ?: return
        runCatching {
            val msgs = load(id); if (msgs.isEmpty()) return
            val all = list()
            // Only indexed chats can be pinned; the update time stays the same.
            val old = all.firstOrNull { it.id == id } ?: return
            writeAtomic(file(id)!!, ChatCodec.encode(old.title, old.updatedAt, msgs, old.custom, pinned))
            writeIndex(all.map { if (it.id == id) it.copy(pinned = pinned) else it })
        }
    }

    @Synchronized
    fun delete(id: String) {
        // 先清图，再删聊天文件与索引
        load(id).flatMap { it.localImages }.forEach { ImageStore.delete(dir, it) }
        file(id)?.delete()
        // list() already drops this id, since its file is gone; the filter repeats that.
        runCatching { writeIndex(list().filterNot { it.id == id }) }
    }

    @Synchronized
    fun deleteAll() { dir.deleteRecursively(); dir.mkdirs() }

    val imagesDir: File get() = ImageStore.dir(dir)

    // 孤儿图片清理：仅删超过宽限期（10 分钟）且没有任何对话引用的文件
    @Synchronized
    fun cleanOrphanImages() {
        // Loads every indexed chat to collect referenced image names. Unreferenced files younger
        // than the grace period survive.
        val referenced = list().flatMap { load(it.id) }.flatMap { it.localImages }.toSet()
        imagesDir.listFiles()?.forEach { f ->
            if (f.name !in referenced && System.currentTimeMillis() - f.lastModified() > 10 * 60_000L) f.delete()
        }
    }
}
