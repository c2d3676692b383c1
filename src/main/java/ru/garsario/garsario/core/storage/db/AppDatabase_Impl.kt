package ru.garsario.garsario.core.storage.db

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.chats.data.db.ChatsDao_Impl
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.data.db.MessagesDao_Impl

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
@StabilityInferred(parameters = 0)
public class AppDatabase_Impl : AppDatabase() {
  private val _chatsDao: Lazy<ChatsDao> = lazy {
    ChatsDao_Impl(this as RoomDatabase)
  }

  private val _messagesDao: Lazy<MessagesDao> = lazy {
    MessagesDao_Impl(this as RoomDatabase)
  }

  public override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "bc505b2c2f1124e7b19bc58bc4af9587", "0803edce426dfc1e9634ec8dafed35f3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`id` TEXT NOT NULL, `position` INTEGER NOT NULL, `type` TEXT NOT NULL, `title` TEXT, `avatarUrl` TEXT, `peerId` TEXT, `systemKey` TEXT, `isPrivate` INTEGER NOT NULL, `familyId` TEXT, `lastText` TEXT, `lastAt` INTEGER, `unread` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `lastSenderId` TEXT, `lastSenderName` TEXT, `lastKind` TEXT, `lastDurationMs` INTEGER, `lastListened` INTEGER NOT NULL DEFAULT 0, `lastCallMissed` INTEGER NOT NULL DEFAULT 0, `lastCallVideo` INTEGER NOT NULL DEFAULT 0, `lastStatus` TEXT, `peerHasStatus` INTEGER NOT NULL DEFAULT 0, `membersCount` INTEGER NOT NULL DEFAULT 0, `archived` INTEGER NOT NULL DEFAULT 0, `markedUnread` INTEGER NOT NULL DEFAULT 0, `clearedAt` INTEGER, `peerBlocked` INTEGER NOT NULL DEFAULT 0, `isSelf` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `text` TEXT, `createdAt` INTEGER NOT NULL, `sortKey` INTEGER NOT NULL, `senderName` TEXT NOT NULL, `senderAvatar` TEXT, `attachmentsJson` TEXT NOT NULL, `replyToId` TEXT, `replyToText` TEXT, `replyToSender` TEXT, `replyToDeleted` INTEGER NOT NULL, `editedAt` INTEGER, `reactionsJson` TEXT, `forwardedFrom` TEXT, `status` TEXT NOT NULL, `type` TEXT NOT NULL, `callJson` TEXT, `pending` INTEGER NOT NULL, `uploadedJson` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId_sortKey` ON `messages` (`chatId`, `sortKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_pending` ON `messages` (`pending`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_favorites` (`chatId` TEXT NOT NULL, PRIMARY KEY(`chatId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bc505b2c2f1124e7b19bc58bc4af9587')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `chats`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_favorites`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        this@AppDatabase_Impl.internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsChats: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChats.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsChats.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, 1))
        _columnsChats.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsChats.put("title", TableInfo.Column("title", "TEXT", false, 0, null, 1))
        _columnsChats.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", false, 0, null, 1))
        _columnsChats.put("peerId", TableInfo.Column("peerId", "TEXT", false, 0, null, 1))
        _columnsChats.put("systemKey", TableInfo.Column("systemKey", "TEXT", false, 0, null, 1))
        _columnsChats.put("isPrivate", TableInfo.Column("isPrivate", "INTEGER", true, 0, null, 1))
        _columnsChats.put("familyId", TableInfo.Column("familyId", "TEXT", false, 0, null, 1))
        _columnsChats.put("lastText", TableInfo.Column("lastText", "TEXT", false, 0, null, 1))
        _columnsChats.put("lastAt", TableInfo.Column("lastAt", "INTEGER", false, 0, null, 1))
        _columnsChats.put("unread", TableInfo.Column("unread", "INTEGER", true, 0, null, 1))
        _columnsChats.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, 1))
        _columnsChats.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null, 1))
        _columnsChats.put("lastSenderId", TableInfo.Column("lastSenderId", "TEXT", false, 0, null,
            1))
        _columnsChats.put("lastSenderName", TableInfo.Column("lastSenderName", "TEXT", false, 0,
            null, 1))
        _columnsChats.put("lastKind", TableInfo.Column("lastKind", "TEXT", false, 0, null, 1))
        _columnsChats.put("lastDurationMs", TableInfo.Column("lastDurationMs", "INTEGER", false, 0,
            null, 1))
        _columnsChats.put("lastListened", TableInfo.Column("lastListened", "INTEGER", true, 0, "0",
            1))
        _columnsChats.put("lastCallMissed", TableInfo.Column("lastCallMissed", "INTEGER", true, 0,
            "0", 1))
        _columnsChats.put("lastCallVideo", TableInfo.Column("lastCallVideo", "INTEGER", true, 0,
            "0", 1))
        _columnsChats.put("lastStatus", TableInfo.Column("lastStatus", "TEXT", false, 0, null, 1))
        _columnsChats.put("peerHasStatus", TableInfo.Column("peerHasStatus", "INTEGER", true, 0,
            "0", 1))
        _columnsChats.put("membersCount", TableInfo.Column("membersCount", "INTEGER", true, 0, "0",
            1))
        _columnsChats.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, "0", 1))
        _columnsChats.put("markedUnread", TableInfo.Column("markedUnread", "INTEGER", true, 0, "0",
            1))
        _columnsChats.put("clearedAt", TableInfo.Column("clearedAt", "INTEGER", false, 0, null, 1))
        _columnsChats.put("peerBlocked", TableInfo.Column("peerBlocked", "INTEGER", true, 0, "0",
            1))
        _columnsChats.put("isSelf", TableInfo.Column("isSelf", "INTEGER", true, 0, "0", 1))
        val _foreignKeysChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChats: TableInfo = TableInfo("chats", _columnsChats, _foreignKeysChats,
            _indicesChats)
        val _existingChats: TableInfo = read(connection, "chats")
        if (!_infoChats.equals(_existingChats)) {
          return ValidationResult(false,
              """
              |chats(ru.garsario.garsario.feature.chats.data.db.ChatRow).
              | Expected:
              |""".trimMargin() + _infoChats + """
              |
              | Found:
              |""".trimMargin() + _existingChats)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, 1))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null, 1))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", false, 0, null, 1))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("sortKey", TableInfo.Column("sortKey", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0, null, 1))
        _columnsMessages.put("senderAvatar", TableInfo.Column("senderAvatar", "TEXT", false, 0,
            null, 1))
        _columnsMessages.put("attachmentsJson", TableInfo.Column("attachmentsJson", "TEXT", true, 0,
            null, 1))
        _columnsMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null, 1))
        _columnsMessages.put("replyToText", TableInfo.Column("replyToText", "TEXT", false, 0, null,
            1))
        _columnsMessages.put("replyToSender", TableInfo.Column("replyToSender", "TEXT", false, 0,
            null, 1))
        _columnsMessages.put("replyToDeleted", TableInfo.Column("replyToDeleted", "INTEGER", true, 0,
            null, 1))
        _columnsMessages.put("editedAt", TableInfo.Column("editedAt", "INTEGER", false, 0, null, 1))
        _columnsMessages.put("reactionsJson", TableInfo.Column("reactionsJson", "TEXT", false, 0,
            null, 1))
        _columnsMessages.put("forwardedFrom", TableInfo.Column("forwardedFrom", "TEXT", false, 0,
            null, 1))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsMessages.put("callJson", TableInfo.Column("callJson", "TEXT", false, 0, null, 1))
        _columnsMessages.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("uploadedJson", TableInfo.Column("uploadedJson", "TEXT", false, 0,
            null, 1))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_chatId_sortKey", false,
            listOf("chatId", "sortKey"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_pending", false, listOf("pending"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return ValidationResult(false,
              """
              |messages(ru.garsario.garsario.feature.chats.data.db.MessageRow).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsChatFavorites: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChatFavorites.put("chatId", TableInfo.Column("chatId", "TEXT", true, 1, null, 1))
        val _foreignKeysChatFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatFavorites: TableInfo = TableInfo("chat_favorites", _columnsChatFavorites,
            _foreignKeysChatFavorites, _indicesChatFavorites)
        val _existingChatFavorites: TableInfo = read(connection, "chat_favorites")
        if (!_infoChatFavorites.equals(_existingChatFavorites)) {
          return ValidationResult(false,
              """
              |chat_favorites(ru.garsario.garsario.feature.chats.data.db.FavoriteChatRow).
              | Expected:
              |""".trimMargin() + _infoChatFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingChatFavorites)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this as RoomDatabase, _shadowTablesMap, _viewTables, "chats",
        "messages", "chat_favorites")
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChatsDao::class, ChatsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessagesDao::class, MessagesDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun chats(): ChatsDao = _chatsDao.value

  public override fun messages(): MessagesDao = _messagesDao.value
}
