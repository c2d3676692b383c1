/*
 * Maps chat rows and favorite markers between Kotlin objects and two SQLite tables through Room,
 * and runs two read-only queries over a messages table. Writes go through performSuspending in a
 * write transaction, either via the two insert adapters built in init or via a prepared UPDATE or
 * DELETE whose placeholders are bound by position and then stepped once. Reads prepare a SELECT,
 * find column positions, walk the rows with step and rebuild each ChatRow field by field, turning
 * INTEGER 0/1 back into Booleans and NULL into Kotlin null. The observe methods wrap the same read
 * in createFlow, which re-runs it whenever a listed table changes, while the suspend readers run
 * it once. Every prepared statement is closed in a finally block, so an exception in binding or
 * reading still releases it.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ChatsDao over one RoomDatabase. Its three fields are assigned once in init and never
 * reassigned, and connection and thread handling is left to Room's performSuspending and
 * createFlow.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChatsDao_Impl(
  __db: RoomDatabase,
) : ChatsDao {
  /**
   * Every query and write below goes through this handle, and Room picks the connection used for
   * each call.
   */
  private val __db: RoomDatabase

  /**
   * Writes whole ChatRow objects with INSERT OR REPLACE: a row that collides on a unique
   * constraint is deleted and the new one is written in its place. Every column is overwritten,
   * not merged.
   */
  private val __insertAdapterOfChatRow: EntityInsertAdapter<ChatRow>

  /**
   * Writes favorite markers with INSERT OR IGNORE, so a row that would break a unique constraint
   * is skipped without error instead of replacing the stored one.
   */
  private val __insertAdapterOfFavoriteChatRow: EntityInsertAdapter<FavoriteChatRow>
  /**
   * Both adapters are built once here and reused by insertAll and addFavorites. Each holds only
   * its SQL text and its bind logic.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfChatRow = object : EntityInsertAdapter<ChatRow>() {
      // The 29 column names and the 29 placeholders line up one to one, and bind below fills them
      // in exactly this order. Adding or moving a column means changing the list, the placeholder
      // count and the bind indices together.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chats` (`id`,`position`,`type`,`title`,`avatarUrl`,`peerId`,`systemKey`,`isPrivate`,`familyId`,`lastText`,`lastAt`,`unread`,`pinned`,`muted`,`lastSenderId`,`lastSenderName`,`lastKind`,`lastDurationMs`,`lastListened`,`lastCallMissed`,`lastCallVideo`,`lastStatus`,`peerHasStatus`,`membersCount`,`archived`,`markedUnread`,`clearedAt`,`peerBlocked`,`isSelf`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one ChatRow to the placeholders in the INSERT's column order, counting from 1.
      // Non-null values are bound directly, nullable ones become SQL NULL when absent, Int fields
      // are widened to Long, and Booleans are stored as 1 or 0.
      protected override fun bind(statement: SQLiteStatement, entity: ChatRow) {
        // id is bound without a null check because the field is non-null. It fills the first
        // column.
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.position.toLong())
        statement.bindText(3, entity.type)
        // Optional text fields all follow this pattern: a Kotlin null becomes SQL NULL rather than
        // some text value, so the readers can tell the two apart with isNull.
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTitle)
        }
        val _tmpAvatarUrl: String? = entity.avatarUrl
        if (_tmpAvatarUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAvatarUrl)
        }
        val _tmpPeerId: String? = entity.peerId
        if (_tmpPeerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPeerId)
        }
        val _tmpSystemKey: String? = entity.systemKey
        if (_tmpSystemKey == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSystemKey)
        }
        // SQLite has no Boolean type, so isPrivate goes in as INTEGER: true binds 1 and false
        // binds 0. The readers below map any non-zero value back to true.
        val _tmp: Int = if (entity.isPrivate) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmpFamilyId: String? = entity.familyId
        if (_tmpFamilyId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFamilyId)
        }
        val _tmpLastText: String? = entity.lastText
        if (_tmpLastText == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastText)
        }
        // Nullable Long timestamps are bound as INTEGER or NULL. The null branch keeps "no last
        // message time" distinct from a time of 0.
        val _tmpLastAt: Long? = entity.lastAt
        if (_tmpLastAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastAt)
        }
        // unread is a non-null Int widened to Long for bindLong. It is stored unchanged, with no
        // range check; membersCount further down is handled the same way.
        statement.bindLong(12, entity.unread.toLong())
        val _tmp_1: Int = if (entity.pinned) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.muted) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
        val _tmpLastSenderId: String? = entity.lastSenderId
        if (_tmpLastSenderId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLastSenderId)
        }
        val _tmpLastSenderName: String? = entity.lastSenderName
        if (_tmpLastSenderName == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpLastSenderName)
        }
        val _tmpLastKind: String? = entity.lastKind
        if (_tmpLastKind == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLastKind)
        }
        // lastDurationMs follows the nullable-Long pattern, so a missing duration is stored as
        // NULL, not 0.
        val _tmpLastDurationMs: Long? = entity.lastDurationMs
        if (_tmpLastDurationMs == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpLastDurationMs)
        }
        // The three last-message flags in columns 19 to 21 are each bound as 1/0 on their own. The
        // binding does not depend on lastKind.
        val _tmp_3: Int = if (entity.lastListened) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.lastCallMissed) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.lastCallVideo) 1 else 0
        statement.bindLong(21, _tmp_5.toLong())
        val _tmpLastStatus: String? = entity.lastStatus
        if (_tmpLastStatus == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpLastStatus)
        }
        val _tmp_6: Int = if (entity.peerHasStatus) 1 else 0
        statement.bindLong(23, _tmp_6.toLong())
        statement.bindLong(24, entity.membersCount.toLong())
        val _tmp_7: Int = if (entity.archived) 1 else 0
        statement.bindLong(25, _tmp_7.toLong())
        val _tmp_8: Int = if (entity.markedUnread) 1 else 0
        statement.bindLong(26, _tmp_8.toLong())
        // clearedAt stays NULL until markCleared sets it, and observeNewChatActivity treats NULL
        // as never cleared. A row written through insertAll replaces whatever markCleared stored
        // with the row's own clearedAt value.
        val _tmpClearedAt: Long? = entity.clearedAt
        if (_tmpClearedAt == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmpClearedAt)
        }
        val _tmp_9: Int = if (entity.peerBlocked) 1 else 0
        statement.bindLong(28, _tmp_9.toLong())
        // isSelf is the 29th and last placeholder, matching the end of the column list in
        // createQuery.
        val _tmp_10: Int = if (entity.isSelf) 1 else 0
        statement.bindLong(29, _tmp_10.toLong())
      }
    }
    // The favorites table takes a single column, so this adapter has one placeholder.
    this.__insertAdapterOfFavoriteChatRow = object : EntityInsertAdapter<FavoriteChatRow>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `chat_favorites` (`chatId`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteChatRow) {
        // chatId is bound as non-null text, the only value this row carries.
        statement.bindText(1, entity.chatId)
      }
    }
  }

  /**
   * Writes the whole list with the REPLACE adapter in one call that is not read-only and runs in a
   * transaction. Either every row lands or, if one fails, none do. An empty list writes nothing.
   */
  public override suspend fun insertAll(rows: List<ChatRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatRow.insert(_connection, rows)
  }

  /**
   * Inserts favorite markers in one transaction. Rows that hit a unique constraint are dropped by
   * INSERT OR IGNORE, so on such a table, repeating a chatId leaves one stored copy.
   */
  public override suspend fun addFavorites(rows: List<FavoriteChatRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteChatRow.insert(_connection, rows)
  }

  /**
   * Runs the interface's own replaceAll body inside performInTransactionSuspending. Whatever DAO
   * calls that body makes share one transaction and commit or roll back together, and createFlow
   * observers of the touched tables re-query once the transaction has ended.
   */
  public override suspend fun replaceAll(rows: List<ChatRow>): Unit = performInTransactionSuspending(__db) {
    // super@ChatsDao_Impl targets the default body in ChatsDao. Calling replaceAll without the
    // qualifier would re-enter this override and recurse.
    super@ChatsDao_Impl.replaceAll(rows)
  }

  /**
   * Counts, for each chat, the messages ownerId sent at or after sinceMs, and finds the time of
   * the latest one. Pending messages, types other than 'text' and 'media', and anything at or
   * before the chat's clearedAt are skipped. Chats with no matching message are absent from the
   * list rather than reported with 0.
   */
  public override fun observeNewChatActivity(ownerId: String, sinceMs: Long): Flow<List<NewChatActivityRow>> {
    // Example: with sinceMs 500 and a chat whose clearedAt is 1000, messages at 600, 1000 and 1200
    // give mine 1 and lastMineAt 1200. The messages at 600 and 1000 pass createdAt >= 500 but fail
    // createdAt > 1000. With clearedAt NULL all three count and mine is 3. The INNER JOIN also
    // drops messages whose chatId has no row in chats.
    val _sql: String = """
        |SELECT m.chatId, COUNT(*) AS mine, MAX(m.createdAt) AS lastMineAt
        |        FROM messages m INNER JOIN chats c ON c.id = m.chatId
        |        WHERE m.senderId = ? AND m.pending = 0 AND m.type IN ('text', 'media')
        |        AND m.createdAt >= ? AND (c.clearedAt IS NULL OR m.createdAt > c.clearedAt)
        |        GROUP BY m.chatId
        """.trimMargin()
    // The flow watches both messages and chats. It re-runs the whole query after any write to
    // either table, including markCleared moving clearedAt, and not only after writes that change
    // the result.
    return createFlow(__db, false, arrayOf("messages", "chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders count from 1 in the order they appear in the SQL: 1 is the sender id, 2 is
        // the lower time bound.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sinceMs)
        // Result columns are read by fixed position because the SELECT names them explicitly in
        // the order chatId, mine, lastMineAt. Reordering the SELECT list means changing these
        // three indices.
        val _columnIndexOfChatId: Int = 0
        val _columnIndexOfMine: Int = 1
        val _columnIndexOfLastMineAt: Int = 2
        val _result: MutableList<NewChatActivityRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: NewChatActivityRow
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpMine: Long
          // COUNT(*) is read as Long and stays Long in NewChatActivityRow, so there is no
          // narrowing here.
          _tmpMine = _stmt.getLong(_columnIndexOfMine)
          val _tmpLastMineAt: Long?
          if (_stmt.isNull(_columnIndexOfLastMineAt)) {
            _tmpLastMineAt = null
          } else {
            _tmpLastMineAt = _stmt.getLong(_columnIndexOfLastMineAt)
          }
          // Arguments are passed by position in the order chatId, count, latest time.
          _item = NewChatActivityRow(_tmpChatId,_tmpMine,_tmpLastMineAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the full chat list sorted by position and re-runs after each change to chats. Rows with
   * equal position come back in an order SQLite does not fix.
   */
  public override fun observeAll(): Flow<List<ChatRow>> {
    val _sql: String = "SELECT * FROM chats ORDER BY position"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * returns columns in table order, so each index is looked up by name.
        // getColumnIndexOrThrow fails the query if a column this mapping needs is missing from the
        // table.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfSystemKey: Int = getColumnIndexOrThrow(_stmt, "systemKey")
        val _columnIndexOfIsPrivate: Int = getColumnIndexOrThrow(_stmt, "isPrivate")
        val _columnIndexOfFamilyId: Int = getColumnIndexOrThrow(_stmt, "familyId")
        val _columnIndexOfLastText: Int = getColumnIndexOrThrow(_stmt, "lastText")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfLastSenderName: Int = getColumnIndexOrThrow(_stmt, "lastSenderName")
        val _columnIndexOfLastKind: Int = getColumnIndexOrThrow(_stmt, "lastKind")
        val _columnIndexOfLastDurationMs: Int = getColumnIndexOrThrow(_stmt, "lastDurationMs")
        val _columnIndexOfLastListened: Int = getColumnIndexOrThrow(_stmt, "lastListened")
        val _columnIndexOfLastCallMissed: Int = getColumnIndexOrThrow(_stmt, "lastCallMissed")
        val _columnIndexOfLastCallVideo: Int = getColumnIndexOrThrow(_stmt, "lastCallVideo")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfPeerHasStatus: Int = getColumnIndexOrThrow(_stmt, "peerHasStatus")
        val _columnIndexOfMembersCount: Int = getColumnIndexOrThrow(_stmt, "membersCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
        val _columnIndexOfClearedAt: Int = getColumnIndexOrThrow(_stmt, "clearedAt")
        val _columnIndexOfPeerBlocked: Int = getColumnIndexOrThrow(_stmt, "peerBlocked")
        val _columnIndexOfIsSelf: Int = getColumnIndexOrThrow(_stmt, "isSelf")
        val _result: MutableList<ChatRow> = mutableListOf()
        // Each step moves to the next row. An empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: ChatRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: Int
          // INTEGER columns come back as Long and are narrowed with toInt, which keeps only the
          // low 32 bits. For example, a stored 4294967297 would read as 1.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpPeerId: String?
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null
          } else {
            _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          }
          val _tmpSystemKey: String?
          if (_stmt.isNull(_columnIndexOfSystemKey)) {
            _tmpSystemKey = null
          } else {
            _tmpSystemKey = _stmt.getText(_columnIndexOfSystemKey)
          }
          val _tmpIsPrivate: Boolean
          val _tmp: Int
          // Booleans are decoded as value != 0, so 1, 2 or -1 in the column all read as true, and
          // only 0 reads as false.
          _tmp = _stmt.getLong(_columnIndexOfIsPrivate).toInt()
          _tmpIsPrivate = _tmp != 0
          val _tmpFamilyId: String?
          if (_stmt.isNull(_columnIndexOfFamilyId)) {
            _tmpFamilyId = null
          } else {
            _tmpFamilyId = _stmt.getText(_columnIndexOfFamilyId)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          val _tmpLastAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAt)) {
            _tmpLastAt = null
          } else {
            // Nullable INTEGER columns are checked with isNull first. SQLite's integer read
            // returns 0 for NULL, which could not be told apart from a real timestamp of 0.
            _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpLastSenderName: String?
          if (_stmt.isNull(_columnIndexOfLastSenderName)) {
            _tmpLastSenderName = null
          } else {
            _tmpLastSenderName = _stmt.getText(_columnIndexOfLastSenderName)
          }
          val _tmpLastKind: String?
          if (_stmt.isNull(_columnIndexOfLastKind)) {
            _tmpLastKind = null
          } else {
            _tmpLastKind = _stmt.getText(_columnIndexOfLastKind)
          }
          val _tmpLastDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfLastDurationMs)) {
            _tmpLastDurationMs = null
          } else {
            _tmpLastDurationMs = _stmt.getLong(_columnIndexOfLastDurationMs)
          }
          val _tmpLastListened: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastListened).toInt()
          _tmpLastListened = _tmp_3 != 0
          val _tmpLastCallMissed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastCallMissed).toInt()
          _tmpLastCallMissed = _tmp_4 != 0
          val _tmpLastCallVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLastCallVideo).toInt()
          _tmpLastCallVideo = _tmp_5 != 0
          val _tmpLastStatus: String?
          if (_stmt.isNull(_columnIndexOfLastStatus)) {
            _tmpLastStatus = null
          } else {
            _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          }
          val _tmpPeerHasStatus: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPeerHasStatus).toInt()
          _tmpPeerHasStatus = _tmp_6 != 0
          val _tmpMembersCount: Int
          _tmpMembersCount = _stmt.getLong(_columnIndexOfMembersCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_7 != 0
          val _tmpMarkedUnread: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_8 != 0
          val _tmpClearedAt: Long?
          if (_stmt.isNull(_columnIndexOfClearedAt)) {
            _tmpClearedAt = null
          } else {
            _tmpClearedAt = _stmt.getLong(_columnIndexOfClearedAt)
          }
          val _tmpPeerBlocked: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPeerBlocked).toInt()
          _tmpPeerBlocked = _tmp_9 != 0
          val _tmpIsSelf: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfIsSelf).toInt()
          _tmpIsSelf = _tmp_10 != 0
          // Arguments are positional and follow ChatRow's constructor order, which matches the
          // INSERT column order. Swapping two fields of the same type would still compile but
          // would put data in the wrong field.
          _item = ChatRow(_tmpId,_tmpPosition,_tmpType,_tmpTitle,_tmpAvatarUrl,_tmpPeerId,_tmpSystemKey,_tmpIsPrivate,_tmpFamilyId,_tmpLastText,_tmpLastAt,_tmpUnread,_tmpPinned,_tmpMuted,_tmpLastSenderId,_tmpLastSenderName,_tmpLastKind,_tmpLastDurationMs,_tmpLastListened,_tmpLastCallMissed,_tmpLastCallVideo,_tmpLastStatus,_tmpPeerHasStatus,_tmpMembersCount,_tmpArchived,_tmpMarkedUnread,_tmpClearedAt,_tmpPeerBlocked,_tmpIsSelf)
          _result.add(_item)
        }
        // The finished list is the lambda's value, which createFlow emits to collectors.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeAll: the same SQL and mapping, run once as a read-only call outside a
   * transaction. It returns a snapshot and does not follow later changes.
   */
  public override suspend fun all(): List<ChatRow> {
    val _sql: String = "SELECT * FROM chats ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column lookup by name is repeated on every call, because the statement is prepared fresh
        // each time.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfSystemKey: Int = getColumnIndexOrThrow(_stmt, "systemKey")
        val _columnIndexOfIsPrivate: Int = getColumnIndexOrThrow(_stmt, "isPrivate")
        val _columnIndexOfFamilyId: Int = getColumnIndexOrThrow(_stmt, "familyId")
        val _columnIndexOfLastText: Int = getColumnIndexOrThrow(_stmt, "lastText")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfLastSenderName: Int = getColumnIndexOrThrow(_stmt, "lastSenderName")
        val _columnIndexOfLastKind: Int = getColumnIndexOrThrow(_stmt, "lastKind")
        val _columnIndexOfLastDurationMs: Int = getColumnIndexOrThrow(_stmt, "lastDurationMs")
        val _columnIndexOfLastListened: Int = getColumnIndexOrThrow(_stmt, "lastListened")
        val _columnIndexOfLastCallMissed: Int = getColumnIndexOrThrow(_stmt, "lastCallMissed")
        val _columnIndexOfLastCallVideo: Int = getColumnIndexOrThrow(_stmt, "lastCallVideo")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfPeerHasStatus: Int = getColumnIndexOrThrow(_stmt, "peerHasStatus")
        val _columnIndexOfMembersCount: Int = getColumnIndexOrThrow(_stmt, "membersCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
        val _columnIndexOfClearedAt: Int = getColumnIndexOrThrow(_stmt, "clearedAt")
        val _columnIndexOfPeerBlocked: Int = getColumnIndexOrThrow(_stmt, "peerBlocked")
        val _columnIndexOfIsSelf: Int = getColumnIndexOrThrow(_stmt, "isSelf")
        val _result: MutableList<ChatRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatRow
          val _tmpId: String
          // id and type are read with getText and no null check, matching their non-null ChatRow
          // fields.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpPeerId: String?
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null
          } else {
            _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          }
          val _tmpSystemKey: String?
          if (_stmt.isNull(_columnIndexOfSystemKey)) {
            _tmpSystemKey = null
          } else {
            _tmpSystemKey = _stmt.getText(_columnIndexOfSystemKey)
          }
          val _tmpIsPrivate: Boolean
          val _tmp: Int
          // isPrivate uses the same non-zero test as the other Boolean columns below.
          _tmp = _stmt.getLong(_columnIndexOfIsPrivate).toInt()
          _tmpIsPrivate = _tmp != 0
          val _tmpFamilyId: String?
          if (_stmt.isNull(_columnIndexOfFamilyId)) {
            _tmpFamilyId = null
          } else {
            _tmpFamilyId = _stmt.getText(_columnIndexOfFamilyId)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          val _tmpLastAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAt)) {
            _tmpLastAt = null
          } else {
            _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpLastSenderName: String?
          if (_stmt.isNull(_columnIndexOfLastSenderName)) {
            _tmpLastSenderName = null
          } else {
            _tmpLastSenderName = _stmt.getText(_columnIndexOfLastSenderName)
          }
          val _tmpLastKind: String?
          if (_stmt.isNull(_columnIndexOfLastKind)) {
            _tmpLastKind = null
          } else {
            _tmpLastKind = _stmt.getText(_columnIndexOfLastKind)
          }
          val _tmpLastDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfLastDurationMs)) {
            _tmpLastDurationMs = null
          } else {
            _tmpLastDurationMs = _stmt.getLong(_columnIndexOfLastDurationMs)
          }
          val _tmpLastListened: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastListened).toInt()
          _tmpLastListened = _tmp_3 != 0
          val _tmpLastCallMissed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastCallMissed).toInt()
          _tmpLastCallMissed = _tmp_4 != 0
          val _tmpLastCallVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLastCallVideo).toInt()
          _tmpLastCallVideo = _tmp_5 != 0
          val _tmpLastStatus: String?
          if (_stmt.isNull(_columnIndexOfLastStatus)) {
            _tmpLastStatus = null
          } else {
            _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          }
          val _tmpPeerHasStatus: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPeerHasStatus).toInt()
          _tmpPeerHasStatus = _tmp_6 != 0
          val _tmpMembersCount: Int
          _tmpMembersCount = _stmt.getLong(_columnIndexOfMembersCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_7 != 0
          val _tmpMarkedUnread: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_8 != 0
          val _tmpClearedAt: Long?
          if (_stmt.isNull(_columnIndexOfClearedAt)) {
            _tmpClearedAt = null
          } else {
            _tmpClearedAt = _stmt.getLong(_columnIndexOfClearedAt)
          }
          val _tmpPeerBlocked: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPeerBlocked).toInt()
          _tmpPeerBlocked = _tmp_9 != 0
          val _tmpIsSelf: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfIsSelf).toInt()
          _tmpIsSelf = _tmp_10 != 0
          _item = ChatRow(_tmpId,_tmpPosition,_tmpType,_tmpTitle,_tmpAvatarUrl,_tmpPeerId,_tmpSystemKey,_tmpIsPrivate,_tmpFamilyId,_tmpLastText,_tmpLastAt,_tmpUnread,_tmpPinned,_tmpMuted,_tmpLastSenderId,_tmpLastSenderName,_tmpLastKind,_tmpLastDurationMs,_tmpLastListened,_tmpLastCallMissed,_tmpLastCallVideo,_tmpLastStatus,_tmpPeerHasStatus,_tmpMembersCount,_tmpArchived,_tmpMarkedUnread,_tmpClearedAt,_tmpPeerBlocked,_tmpIsSelf)
          _result.add(_item)
        }
        // The list becomes the value of performSuspending and so the return value of all().
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one chat by id and returns null when no row matches. Only the first row is read, so
   * any further rows with the same id would be ignored.
   */
  public override suspend fun get(id: String): ChatRow? {
    val _sql: String = "SELECT * FROM chats WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // id fills the only placeholder. It is bound before step runs; the column lookups below
        // only need the prepared statement, not a row.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfSystemKey: Int = getColumnIndexOrThrow(_stmt, "systemKey")
        val _columnIndexOfIsPrivate: Int = getColumnIndexOrThrow(_stmt, "isPrivate")
        val _columnIndexOfFamilyId: Int = getColumnIndexOrThrow(_stmt, "familyId")
        val _columnIndexOfLastText: Int = getColumnIndexOrThrow(_stmt, "lastText")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfLastSenderName: Int = getColumnIndexOrThrow(_stmt, "lastSenderName")
        val _columnIndexOfLastKind: Int = getColumnIndexOrThrow(_stmt, "lastKind")
        val _columnIndexOfLastDurationMs: Int = getColumnIndexOrThrow(_stmt, "lastDurationMs")
        val _columnIndexOfLastListened: Int = getColumnIndexOrThrow(_stmt, "lastListened")
        val _columnIndexOfLastCallMissed: Int = getColumnIndexOrThrow(_stmt, "lastCallMissed")
        val _columnIndexOfLastCallVideo: Int = getColumnIndexOrThrow(_stmt, "lastCallVideo")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfPeerHasStatus: Int = getColumnIndexOrThrow(_stmt, "peerHasStatus")
        val _columnIndexOfMembersCount: Int = getColumnIndexOrThrow(_stmt, "membersCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
        val _columnIndexOfClearedAt: Int = getColumnIndexOrThrow(_stmt, "clearedAt")
        val _columnIndexOfPeerBlocked: Int = getColumnIndexOrThrow(_stmt, "peerBlocked")
        val _columnIndexOfIsSelf: Int = getColumnIndexOrThrow(_stmt, "isSelf")
        val _result: ChatRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpPeerId: String?
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null
          } else {
            _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          }
          val _tmpSystemKey: String?
          if (_stmt.isNull(_columnIndexOfSystemKey)) {
            _tmpSystemKey = null
          } else {
            _tmpSystemKey = _stmt.getText(_columnIndexOfSystemKey)
          }
          val _tmpIsPrivate: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrivate).toInt()
          _tmpIsPrivate = _tmp != 0
          val _tmpFamilyId: String?
          if (_stmt.isNull(_columnIndexOfFamilyId)) {
            _tmpFamilyId = null
          } else {
            _tmpFamilyId = _stmt.getText(_columnIndexOfFamilyId)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          val _tmpLastAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAt)) {
            _tmpLastAt = null
          } else {
            _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpLastSenderName: String?
          if (_stmt.isNull(_columnIndexOfLastSenderName)) {
            _tmpLastSenderName = null
          } else {
            _tmpLastSenderName = _stmt.getText(_columnIndexOfLastSenderName)
          }
          val _tmpLastKind: String?
          if (_stmt.isNull(_columnIndexOfLastKind)) {
            _tmpLastKind = null
          } else {
            _tmpLastKind = _stmt.getText(_columnIndexOfLastKind)
          }
          val _tmpLastDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfLastDurationMs)) {
            _tmpLastDurationMs = null
          } else {
            _tmpLastDurationMs = _stmt.getLong(_columnIndexOfLastDurationMs)
          }
          val _tmpLastListened: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastListened).toInt()
          _tmpLastListened = _tmp_3 != 0
          val _tmpLastCallMissed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastCallMissed).toInt()
          _tmpLastCallMissed = _tmp_4 != 0
          val _tmpLastCallVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLastCallVideo).toInt()
          _tmpLastCallVideo = _tmp_5 != 0
          val _tmpLastStatus: String?
          if (_stmt.isNull(_columnIndexOfLastStatus)) {
            _tmpLastStatus = null
          } else {
            _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          }
          val _tmpPeerHasStatus: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPeerHasStatus).toInt()
          _tmpPeerHasStatus = _tmp_6 != 0
          val _tmpMembersCount: Int
          _tmpMembersCount = _stmt.getLong(_columnIndexOfMembersCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_7 != 0
          val _tmpMarkedUnread: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_8 != 0
          val _tmpClearedAt: Long?
          if (_stmt.isNull(_columnIndexOfClearedAt)) {
            _tmpClearedAt = null
          } else {
            _tmpClearedAt = _stmt.getLong(_columnIndexOfClearedAt)
          }
          val _tmpPeerBlocked: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPeerBlocked).toInt()
          _tmpPeerBlocked = _tmp_9 != 0
          val _tmpIsSelf: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfIsSelf).toInt()
          _tmpIsSelf = _tmp_10 != 0
          // The mapped row is assigned directly as the result instead of being added to a list.
          _result = ChatRow(_tmpId,_tmpPosition,_tmpType,_tmpTitle,_tmpAvatarUrl,_tmpPeerId,_tmpSystemKey,_tmpIsPrivate,_tmpFamilyId,_tmpLastText,_tmpLastAt,_tmpUnread,_tmpPinned,_tmpMuted,_tmpLastSenderId,_tmpLastSenderName,_tmpLastKind,_tmpLastDurationMs,_tmpLastListened,_tmpLastCallMissed,_tmpLastCallVideo,_tmpLastStatus,_tmpPeerHasStatus,_tmpMembersCount,_tmpArchived,_tmpMarkedUnread,_tmpClearedAt,_tmpPeerBlocked,_tmpIsSelf)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable form of get: emits the chat or null, and re-runs after any write to chats,
   * including writes that touch only other chats.
   */
  public override fun observe(id: String): Flow<ChatRow?> {
    val _sql: String = "SELECT * FROM chats WHERE id = ?"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound again on every re-run, because createFlow calls this lambda anew and the
        // statement is prepared each time.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfSystemKey: Int = getColumnIndexOrThrow(_stmt, "systemKey")
        val _columnIndexOfIsPrivate: Int = getColumnIndexOrThrow(_stmt, "isPrivate")
        val _columnIndexOfFamilyId: Int = getColumnIndexOrThrow(_stmt, "familyId")
        val _columnIndexOfLastText: Int = getColumnIndexOrThrow(_stmt, "lastText")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfLastSenderName: Int = getColumnIndexOrThrow(_stmt, "lastSenderName")
        val _columnIndexOfLastKind: Int = getColumnIndexOrThrow(_stmt, "lastKind")
        val _columnIndexOfLastDurationMs: Int = getColumnIndexOrThrow(_stmt, "lastDurationMs")
        val _columnIndexOfLastListened: Int = getColumnIndexOrThrow(_stmt, "lastListened")
        val _columnIndexOfLastCallMissed: Int = getColumnIndexOrThrow(_stmt, "lastCallMissed")
        val _columnIndexOfLastCallVideo: Int = getColumnIndexOrThrow(_stmt, "lastCallVideo")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfPeerHasStatus: Int = getColumnIndexOrThrow(_stmt, "peerHasStatus")
        val _columnIndexOfMembersCount: Int = getColumnIndexOrThrow(_stmt, "membersCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
        val _columnIndexOfClearedAt: Int = getColumnIndexOrThrow(_stmt, "clearedAt")
        val _columnIndexOfPeerBlocked: Int = getColumnIndexOrThrow(_stmt, "peerBlocked")
        val _columnIndexOfIsSelf: Int = getColumnIndexOrThrow(_stmt, "isSelf")
        val _result: ChatRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpPeerId: String?
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null
          } else {
            _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          }
          val _tmpSystemKey: String?
          if (_stmt.isNull(_columnIndexOfSystemKey)) {
            _tmpSystemKey = null
          } else {
            _tmpSystemKey = _stmt.getText(_columnIndexOfSystemKey)
          }
          val _tmpIsPrivate: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrivate).toInt()
          _tmpIsPrivate = _tmp != 0
          val _tmpFamilyId: String?
          if (_stmt.isNull(_columnIndexOfFamilyId)) {
            _tmpFamilyId = null
          } else {
            _tmpFamilyId = _stmt.getText(_columnIndexOfFamilyId)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          val _tmpLastAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAt)) {
            _tmpLastAt = null
          } else {
            _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpLastSenderName: String?
          if (_stmt.isNull(_columnIndexOfLastSenderName)) {
            _tmpLastSenderName = null
          } else {
            _tmpLastSenderName = _stmt.getText(_columnIndexOfLastSenderName)
          }
          val _tmpLastKind: String?
          if (_stmt.isNull(_columnIndexOfLastKind)) {
            _tmpLastKind = null
          } else {
            _tmpLastKind = _stmt.getText(_columnIndexOfLastKind)
          }
          val _tmpLastDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfLastDurationMs)) {
            _tmpLastDurationMs = null
          } else {
            _tmpLastDurationMs = _stmt.getLong(_columnIndexOfLastDurationMs)
          }
          val _tmpLastListened: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastListened).toInt()
          _tmpLastListened = _tmp_3 != 0
          val _tmpLastCallMissed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastCallMissed).toInt()
          _tmpLastCallMissed = _tmp_4 != 0
          val _tmpLastCallVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLastCallVideo).toInt()
          _tmpLastCallVideo = _tmp_5 != 0
          val _tmpLastStatus: String?
          if (_stmt.isNull(_columnIndexOfLastStatus)) {
            _tmpLastStatus = null
          } else {
            _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          }
          val _tmpPeerHasStatus: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPeerHasStatus).toInt()
          _tmpPeerHasStatus = _tmp_6 != 0
          val _tmpMembersCount: Int
          _tmpMembersCount = _stmt.getLong(_columnIndexOfMembersCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_7 != 0
          val _tmpMarkedUnread: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_8 != 0
          val _tmpClearedAt: Long?
          if (_stmt.isNull(_columnIndexOfClearedAt)) {
            _tmpClearedAt = null
          } else {
            _tmpClearedAt = _stmt.getLong(_columnIndexOfClearedAt)
          }
          val _tmpPeerBlocked: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPeerBlocked).toInt()
          _tmpPeerBlocked = _tmp_9 != 0
          val _tmpIsSelf: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfIsSelf).toInt()
          _tmpIsSelf = _tmp_10 != 0
          _result = ChatRow(_tmpId,_tmpPosition,_tmpType,_tmpTitle,_tmpAvatarUrl,_tmpPeerId,_tmpSystemKey,_tmpIsPrivate,_tmpFamilyId,_tmpLastText,_tmpLastAt,_tmpUnread,_tmpPinned,_tmpMuted,_tmpLastSenderId,_tmpLastSenderName,_tmpLastKind,_tmpLastDurationMs,_tmpLastListened,_tmpLastCallMissed,_tmpLastCallVideo,_tmpLastStatus,_tmpPeerHasStatus,_tmpMembersCount,_tmpArchived,_tmpMarkedUnread,_tmpClearedAt,_tmpPeerBlocked,_tmpIsSelf)
        } else {
          _result = null
        }
        // The row or null is the lambda's value, which createFlow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recent non-empty senderName used by this sender in messages, or null if there
   * is none. senderName != '' also rejects NULL names, because a comparison with NULL yields NULL,
   * which WHERE treats as false. Example: names 'A' at 100 and '' at 200 give 'A', since the later
   * row is filtered out before ORDER BY createdAt DESC and LIMIT 1 pick the newest.
   */
  public override suspend fun senderName(senderId: String): String? {
    val _sql: String = "SELECT senderName FROM messages WHERE senderId = ? AND senderName != '' ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, senderId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the ids of all favorite chats and re-runs on every change to chat_favorites. There is no
   * ORDER BY, so the order is not fixed. Only chat_favorites is read, so an id is returned whether
   * or not chats still holds that chat.
   */
  public override fun observeFavorites(): Flow<List<String>> {
    val _sql: String = "SELECT chatId FROM chat_favorites"
    return createFlow(__db, false, arrayOf("chat_favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // chatId is read with getText and no null check, because the list element type is
          // non-null String.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every chat row in one write transaction. This statement names only chats; favorite
   * markers are removed separately by clearFavorites.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM chats"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // step runs the DELETE once. A write returns no rows, so its Boolean result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the stored unread count of one chat. An id that matches no row changes nothing and
   * reports nothing, since no row count is returned.
   */
  public override suspend fun setUnread(id: String, unread: Int) {
    val _sql: String = "UPDATE chats SET unread = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The value is bound first and the id second, matching the order of the two placeholders
        // in the SQL.
        _stmt.bindLong(_argIndex, unread.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores pinned as 1 or 0 for one chat. setArchived can later reset it to 0, so a pin does not
   * survive archiving.
   */
  public override suspend fun setPinned(id: String, pinned: Boolean) {
    val _sql: String = "UPDATE chats SET pinned = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Boolean is turned into 1 or 0 here as well, the same encoding the insert adapter
        // uses.
        val _tmp: Int = if (pinned) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores muted as 1 or 0 for one chat. As with the other setters, an unknown id changes no row.
   */
  public override suspend fun setMuted(id: String, muted: Boolean) {
    val _sql: String = "UPDATE chats SET muted = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (muted) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites avatarUrl with a non-null url. This method cannot set the column back to NULL.
   */
  public override suspend fun setAvatar(id: String, url: String) {
    val _sql: String = "UPDATE chats SET avatarUrl = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * With archived true, the row gets archived 1 and pinned 0. With archived false, it gets
   * archived 0 and pinned keeps its value, so unarchiving does not bring back an earlier pin.
   */
  public override suspend fun setArchived(id: String, archived: Boolean) {
    // Archiving a chat also unpins it; the flag is bound twice for that.
    val _sql: String = "UPDATE chats SET archived = ?, pinned = CASE WHEN ? THEN 0 ELSE pinned END WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (archived) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        // The second binding feeds CASE WHEN ?, where SQLite treats the INTEGER 1 as true and 0 as
        // false.
        val _tmp_1: Int = if (archived) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 3
        // id fills the third placeholder, in the WHERE clause.
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the manual unread mark as 1 or 0. It is a separate column from the unread count that
   * setUnread writes, and neither setter touches the other.
   */
  public override suspend fun setMarkedUnread(id: String, marked: Boolean) {
    val _sql: String = "UPDATE chats SET markedUnread = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (marked) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on peerId rather than id, so every chat with that peer is updated in one statement.
   * Chats whose peerId is NULL never match, because NULL = ? is not true.
   */
  public override suspend fun setPeerBlocked(peerId: String, blocked: Boolean) {
    val _sql: String = "UPDATE chats SET peerBlocked = ? WHERE peerId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (blocked) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, peerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clearing records the cut-off time, resets both unread counters and empties the last-message
   * preview. observeNewChatActivity then ignores messages created at or before this time.
   * lastDurationMs and the lastListened, lastCallMissed and lastCallVideo flags are not part of
   * this UPDATE and keep their old values.
   */
  public override suspend fun markCleared(id: String, at: Long) {
    // All the resets happen in one UPDATE statement, so a reader never sees clearedAt set while
    // the old preview is still present. Example: at 5000 hides a message created at 5000 from
    // observeNewChatActivity, but not one created at 5001.
    val _sql: String = "UPDATE chats SET clearedAt = ?, unread = 0, markedUnread = 0, lastText = NULL, lastAt = NULL, lastSenderId = NULL, lastSenderName = NULL, lastKind = NULL, lastStatus = NULL WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one chat by id, and a missing id is a no-op. This statement names only chats, so
   * entries in chat_favorites for that id are left alone.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM chats WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the listed ids from chat_favorites in one statement. The SQL is built on each call
   * with one placeholder per id: for ['a','b','c'] it becomes IN (?,?,?), and the loop binds 'a'
   * to 1, 'b' to 2 and 'c' to 3. Ids that are not stored match nothing, and a repeated id just
   * matches the same row.
   */
  public override suspend fun removeFavorites(ids: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM chat_favorites WHERE chatId IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes _inputSize question marks separated by commas. The count equals
    // the number of bindings in the loop below, because both come from ids. A list longer than
    // SQLite's host-parameter limit makes prepare fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // _argIndex starts at 1 and goes up once per id, so after the loop it equals ids.size + 1.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step runs the DELETE for all listed ids together, inside the write transaction that
        // performSuspending opened.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties chat_favorites entirely and leaves chats as it is.
   */
  public override suspend fun clearFavorites() {
    val _sql: String = "DELETE FROM chat_favorites"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converter classes this DAO needs. The list is empty because every field binds
   * as TEXT or INTEGER directly, with Booleans handled inline as 1/0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
