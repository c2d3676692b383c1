/*
 * Stores and reads chat messages in the SQLite table `messages` through Room, mapping each
 * MessageRow's 21 constructor fields to columns of the same names. Writes run through
 * performSuspending with a writable connection inside a transaction. One-shot reads use a
 * read-only connection without a transaction. observeNewest instead returns a Flow that re-runs
 * its query whenever the table changes. The `pending` column splits rows into locally queued ones
 * (1) and server-confirmed ones (0), and most queries filter on it. Each method prepares a
 * statement, binds positional arguments from index 1, steps it and closes it in a finally block.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements MessagesDao over the RoomDatabase passed in. Apart from that database, the only state
 * is the single upsert adapter below, which upsertAll and upsert share; nothing is cached between
 * calls.
 */
@Suppress("UNCHECKED_CAST")
public class MessagesDao_Impl(
  private val db: RoomDatabase,
) : MessagesDao {
  /**
   * Pairs an INSERT with an UPDATE keyed on id. Room's upsert runs the insert first, and when that
   * hits a unique or primary-key conflict it runs the update for the same row. The update
   * overwrites every column, so upserting a row whose reactionsJson is null also clears reactions
   * already stored for that id.
   */
  private val upsertAdapterOfMessageRow: EntityUpsertAdapter<MessageRow> =
      EntityUpsertAdapter<MessageRow>(object : EntityInsertAdapter<MessageRow>() {
        // The column order here fixes bind indices 1 to 21. Adding or moving a MessageRow field
        // means changing this INSERT, the UPDATE below, both bind methods and every MessageRow
        // constructor call in the readers, in the same order.
        protected override fun createQuery(): String =
            "INSERT INTO `messages` (`id`,`chatId`,`senderId`,`text`,`createdAt`,`sortKey`,`senderName`,`senderAvatar`,`attachmentsJson`,`replyToId`,`replyToText`,`replyToSender`,`replyToDeleted`,`editedAt`,`reactionsJson`,`forwardedFrom`,`status`,`type`,`callJson`,`pending`,`uploadedJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Non-null fields are bound directly. Each nullable field is copied to a local and becomes
        // SQL NULL when absent. Booleans become the integers 1 and 0.
        protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.chatId)
          statement.bindText(3, entity.senderId)
          // A null text is stored as SQL NULL, and the readers' isNull check turns it back into a
          // Kotlin null, so the round trip keeps the distinction.
          val _tmpText: String? = entity.text
          if (_tmpText == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpText)
          }
          // createdAt and sortKey are stored as integers. The time-range queries compare
          // createdAt, while the ordering queries and trim sort by sortKey.
          statement.bindLong(5, entity.createdAt)
          statement.bindLong(6, entity.sortKey)
          statement.bindText(7, entity.senderName)
          val _tmpSenderAvatar: String? = entity.senderAvatar
          if (_tmpSenderAvatar == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpSenderAvatar)
          }
          // attachmentsJson is non-nullable and has no null branch, so rows written here always
          // hold text in this column. The readers rely on that when they call getText without an
          // isNull check.
          statement.bindText(9, entity.attachmentsJson)
          val _tmpReplyToId: String? = entity.replyToId
          if (_tmpReplyToId == null) {
            statement.bindNull(10)
          } else {
            statement.bindText(10, _tmpReplyToId)
          }
          val _tmpReplyToText: String? = entity.replyToText
          if (_tmpReplyToText == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmpReplyToText)
          }
          val _tmpReplyToSender: String? = entity.replyToSender
          if (_tmpReplyToSender == null) {
            statement.bindNull(12)
          } else {
            statement.bindText(12, _tmpReplyToSender)
          }
          // true is stored as 1 and false as 0. The readers treat any non-zero value as true.
          val _tmp: Int = if (entity.replyToDeleted) 1 else 0
          statement.bindLong(13, _tmp.toLong())
          val _tmpEditedAt: Long? = entity.editedAt
          if (_tmpEditedAt == null) {
            statement.bindNull(14)
          } else {
            statement.bindLong(14, _tmpEditedAt)
          }
          val _tmpReactionsJson: String? = entity.reactionsJson
          if (_tmpReactionsJson == null) {
            statement.bindNull(15)
          } else {
            statement.bindText(15, _tmpReactionsJson)
          }
          val _tmpForwardedFrom: String? = entity.forwardedFrom
          if (_tmpForwardedFrom == null) {
            statement.bindNull(16)
          } else {
            statement.bindText(16, _tmpForwardedFrom)
          }
          // status and type are non-nullable and always written as text. setStatus and
          // setStatusAndText can later change status on its own.
          statement.bindText(17, entity.status)
          statement.bindText(18, entity.type)
          val _tmpCallJson: String? = entity.callJson
          if (_tmpCallJson == null) {
            statement.bindNull(19)
          } else {
            statement.bindText(19, _tmpCallJson)
          }
          // Only 1 or 0 is ever written for pending. Every row stored through this adapter
          // therefore matches exactly one of the `pending = 1` and `pending = 0` filters used by
          // the queries below.
          val _tmp_1: Int = if (entity.pending) 1 else 0
          statement.bindLong(20, _tmp_1.toLong())
          val _tmpUploadedJson: String? = entity.uploadedJson
          if (_tmpUploadedJson == null) {
            statement.bindNull(21)
          } else {
            statement.bindText(21, _tmpUploadedJson)
          }
        }
      }, object : EntityDeleteOrUpdateAdapter<MessageRow>() {
        // The UPDATE writes all 21 columns, including id, and matches the row by id. Because the
        // new id equals the matched id, the key never changes.
        protected override fun createQuery(): String =
            "UPDATE `messages` SET `id` = ?,`chatId` = ?,`senderId` = ?,`text` = ?,`createdAt` = ?,`sortKey` = ?,`senderName` = ?,`senderAvatar` = ?,`attachmentsJson` = ?,`replyToId` = ?,`replyToText` = ?,`replyToSender` = ?,`replyToDeleted` = ?,`editedAt` = ?,`reactionsJson` = ?,`forwardedFrom` = ?,`status` = ?,`type` = ?,`callJson` = ?,`pending` = ?,`uploadedJson` = ? WHERE `id` = ?"

        // Indices 1 to 21 mirror the insert binding exactly, so each value lands in the same
        // column whether the upsert takes the insert or the update path.
        protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.chatId)
          statement.bindText(3, entity.senderId)
          val _tmpText: String? = entity.text
          if (_tmpText == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpText)
          }
          statement.bindLong(5, entity.createdAt)
          statement.bindLong(6, entity.sortKey)
          statement.bindText(7, entity.senderName)
          val _tmpSenderAvatar: String? = entity.senderAvatar
          if (_tmpSenderAvatar == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpSenderAvatar)
          }
          statement.bindText(9, entity.attachmentsJson)
          val _tmpReplyToId: String? = entity.replyToId
          if (_tmpReplyToId == null) {
            statement.bindNull(10)
          } else {
            statement.bindText(10, _tmpReplyToId)
          }
          val _tmpReplyToText: String? = entity.replyToText
          if (_tmpReplyToText == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmpReplyToText)
          }
          val _tmpReplyToSender: String? = entity.replyToSender
          if (_tmpReplyToSender == null) {
            statement.bindNull(12)
          } else {
            statement.bindText(12, _tmpReplyToSender)
          }
          val _tmp: Int = if (entity.replyToDeleted) 1 else 0
          statement.bindLong(13, _tmp.toLong())
          val _tmpEditedAt: Long? = entity.editedAt
          if (_tmpEditedAt == null) {
            statement.bindNull(14)
          } else {
            statement.bindLong(14, _tmpEditedAt)
          }
          val _tmpReactionsJson: String? = entity.reactionsJson
          if (_tmpReactionsJson == null) {
            statement.bindNull(15)
          } else {
            statement.bindText(15, _tmpReactionsJson)
          }
          val _tmpForwardedFrom: String? = entity.forwardedFrom
          if (_tmpForwardedFrom == null) {
            statement.bindNull(16)
          } else {
            statement.bindText(16, _tmpForwardedFrom)
          }
          statement.bindText(17, entity.status)
          statement.bindText(18, entity.type)
          val _tmpCallJson: String? = entity.callJson
          if (_tmpCallJson == null) {
            statement.bindNull(19)
          } else {
            statement.bindText(19, _tmpCallJson)
          }
          val _tmp_1: Int = if (entity.pending) 1 else 0
          statement.bindLong(20, _tmp_1.toLong())
          val _tmpUploadedJson: String? = entity.uploadedJson
          if (_tmpUploadedJson == null) {
            statement.bindNull(21)
          } else {
            statement.bindText(21, _tmpUploadedJson)
          }
          // Index 22 is the WHERE placeholder. It is bound to the same id as SET position 1, so
          // the update targets the row that caused the insert conflict.
          statement.bindText(22, entity.id)
        }
      })

  /**
   * The whole list is written inside one writable transaction (inTransaction = true). If any row
   * fails with an error other than the handled conflict, the exception leaves the block and none
   * of the list is committed.
   */
  public override suspend fun upsertAll(rows: List<MessageRow>): Unit = performSuspending(db,
      false, true) { _connection ->
    upsertAdapterOfMessageRow.upsert(_connection, rows)
  }

  /**
   * Single-row form with the same insert-or-update behaviour and its own transaction. Calling it
   * in a loop opens one transaction per row, whereas upsertAll uses one for the batch.
   */
  public override suspend fun upsert(row: MessageRow): Unit = performSuspending(db, false, true) {
      _connection ->
    upsertAdapterOfMessageRow.upsert(_connection, row)
  }

  /**
   * Returns newest-first rows for one chat, ordered by sortKey with id as the tie-breaker. For
   * example, with limit 50 on a chat of 80 rows it emits the 50 rows with the highest sortKey. A
   * negative limit means no bound in SQLite, and 0 yields an empty list.
   */
  public override fun observeNewest(chatId: String, limit: Int): Flow<List<MessageRow>> {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? ORDER BY sortKey DESC, id DESC LIMIT ?"
    // createFlow runs the block when the flow is collected, then again each time Room reports a
    // change to the `messages` table, such as any write made through this DAO. Each emission is a
    // freshly built list, and the false argument means the read runs outside a transaction.
    return createFlow(db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound by position in the order the ? marks appear: chatId at 1, limit at
        // 2.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved by name once, before stepping, so the loop reads by index.
        // getColumnIndexOrThrow throws if the result set lacks one of the 21 columns, so a schema
        // missing a column fails here rather than producing a half-filled row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
        val _result: MutableList<MessageRow> = mutableListOf()
        // step returns true while a row is available. An unknown chat id simply yields an empty
        // list.
        while (_stmt.step()) {
          val _item: MessageRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpSenderAvatar: String?
          if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
            _tmpSenderAvatar = null
          } else {
            _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          }
          val _tmpAttachmentsJson: String
          _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToDeleted: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and compared with 0. This inverts the 1 or 0
          // encoding used by the bind methods.
          _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
          _tmpReplyToDeleted = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCallJson: String?
          if (_stmt.isNull(_columnIndexOfCallJson)) {
            _tmpCallJson = null
          } else {
            _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
          }
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpUploadedJson: String?
          if (_stmt.isNull(_columnIndexOfUploadedJson)) {
            _tmpUploadedJson = null
          } else {
            _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
          }
          // Arguments are positional and must follow MessageRow's parameter order. That order
          // matches the column order used by both bind methods.
          _item =
              MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot snapshot of the same newest-first query that observeNewest streams. It runs once on
   * a read-only connection without a transaction and is not re-run when the table later changes.
   */
  public override suspend fun newest(chatId: String, limit: Int): List<MessageRow> {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? ORDER BY sortKey DESC, id DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
        val _result: MutableList<MessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpSenderAvatar: String?
          if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
            _tmpSenderAvatar = null
          } else {
            _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          }
          val _tmpAttachmentsJson: String
          _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
          _tmpReplyToDeleted = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCallJson: String?
          if (_stmt.isNull(_columnIndexOfCallJson)) {
            _tmpCallJson = null
          } else {
            _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
          }
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpUploadedJson: String?
          if (_stmt.isNull(_columnIndexOfUploadedJson)) {
            _tmpUploadedJson = null
          } else {
            _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
          }
          _item =
              MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same ordering as newest, but `pending = 0` drops queued rows before LIMIT applies. For
   * example, a chat with 3 pending and 10 server rows and limit 5 returns the 5 newest server rows
   * and none of the pending ones.
   */
  public override suspend fun newestServer(chatId: String, limit: Int): List<MessageRow> {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? AND pending = 0 ORDER BY sortKey DESC, id DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
        val _result: MutableList<MessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpSenderAvatar: String?
          if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
            _tmpSenderAvatar = null
          } else {
            _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          }
          val _tmpAttachmentsJson: String
          _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
          _tmpReplyToDeleted = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCallJson: String?
          if (_stmt.isNull(_columnIndexOfCallJson)) {
            _tmpCallJson = null
          } else {
            _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
          }
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpUploadedJson: String?
          if (_stmt.isNull(_columnIndexOfUploadedJson)) {
            _tmpUploadedJson = null
          } else {
            _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
          }
          _item =
              MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by id. The upsert conflict logic treats id as the key, and this lookup takes
   * at most one row. It returns null when no row has that id.
   */
  public override suspend fun `get`(id: String): MessageRow? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
        val _result: MessageRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpSenderAvatar: String?
          if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
            _tmpSenderAvatar = null
          } else {
            _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          }
          val _tmpAttachmentsJson: String
          _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
          _tmpReplyToDeleted = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCallJson: String?
          if (_stmt.isNull(_columnIndexOfCallJson)) {
            _tmpCallJson = null
          } else {
            _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
          }
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpUploadedJson: String?
          if (_stmt.isNull(_columnIndexOfUploadedJson)) {
            _tmpUploadedJson = null
          } else {
            _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
          }
          _result =
              MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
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
   * Counts every row of the chat, pending and server alike. COUNT(*) always produces one row, so
   * an empty or unknown chat yields 0 from that row, and the else branch is reached only if no row
   * comes back at all.
   */
  public override suspend fun count(chatId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE chatId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT is read as a Long and narrowed to Int for the return type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest createdAt among server rows of the chat. MAX over no matching rows still returns one
   * row holding NULL, which the isNull check turns into null, so a chat with only pending rows, or
   * none, gives null.
   */
  public override suspend fun newestServerAt(chatId: String): Long? {
    val _sql: String = "SELECT MAX(createdAt) FROM messages WHERE chatId = ? AND pending = 0"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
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
   * Oldest createdAt among server rows, with the same null result when the chat has no server
   * rows. Together with newestServerAt it gives the createdAt span of server rows held locally.
   */
  public override suspend fun oldestServerAt(chatId: String): Long? {
    val _sql: String = "SELECT MIN(createdAt) FROM messages WHERE chatId = ? AND pending = 0"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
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
   * Ids of server rows at or after fromMs; the bound is inclusive, so with fromMs 1000 a row
   * created at 1000 is listed. There is no ORDER BY, so the list order is whatever SQLite
   * produces. For the same bound, deleteServerBefore removes exactly the server rows this query
   * leaves out.
   */
  public override suspend fun serverIdsFrom(chatId: String, fromMs: Long): List<String> {
    val _sql: String =
        "SELECT id FROM messages WHERE chatId = ? AND pending = 0 AND createdAt >= ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, fromMs)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects only id, so the value is at column 0.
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
   * Queued rows of one chat, oldest sortKey first and with no limit. Server rows are excluded by
   * `pending = 1`.
   */
  public override suspend fun pending(chatId: String): List<MessageRow> {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? AND pending = 1 ORDER BY sortKey"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
        val _result: MutableList<MessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpSenderAvatar: String?
          if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
            _tmpSenderAvatar = null
          } else {
            _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          }
          val _tmpAttachmentsJson: String
          _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
          _tmpReplyToDeleted = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCallJson: String?
          if (_stmt.isNull(_columnIndexOfCallJson)) {
            _tmpCallJson = null
          } else {
            _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
          }
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpUploadedJson: String?
          if (_stmt.isNull(_columnIndexOfUploadedJson)) {
            _tmpUploadedJson = null
          } else {
            _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
          }
          _item =
              MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Scans all chats rather than one. DISTINCT returns each chat id once, however many pending rows
   * it has, and an empty table gives an empty list.
   */
  public override suspend fun chatsWithPending(): List<String> {
    val _sql: String = "SELECT DISTINCT chatId FROM messages WHERE pending = 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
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
   * Chats where the sender has at least one server-confirmed row, each listed once. Pending rows
   * by that sender do not count here.
   */
  public override suspend fun chatsWithSender(senderId: String): List<String> {
    val _sql: String =
        "SELECT DISTINCT chatId FROM messages WHERE senderId = ? AND pending = 0"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, senderId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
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
   * Per chat, counts the sender's rows created at or after sinceMs and takes the latest of their
   * createdAt values. Unlike chatsWithSender, there is no pending filter, so queued rows count
   * too. For example, 2 server rows and 1 pending row in chat A after sinceMs give mine = 3 and
   * lastMineAt = the largest of those 3 createdAt values. Chats with no qualifying rows produce no
   * group and so no entry.
   */
  public override suspend fun myActivity(senderId: String, sinceMs: Long): List<ChatMineRow> {
    val _sql: String = """
        |SELECT chatId, COUNT(*) AS mine, MAX(createdAt) AS lastMineAt FROM messages
        |           WHERE senderId = ? AND createdAt >= ? GROUP BY chatId
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, senderId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sinceMs)
        // The indices are fixed at 0, 1 and 2 from the SELECT list order rather than looked up by
        // name. Reordering the selected expressions requires changing these three values.
        val _columnIndexOfChatId: Int = 0
        val _columnIndexOfMine: Int = 1
        val _columnIndexOfLastMineAt: Int = 2
        val _result: MutableList<ChatMineRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatMineRow
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpMine: Int
          _tmpMine = _stmt.getLong(_columnIndexOfMine).toInt()
          // lastMineAt is nullable in ChatMineRow, so a NULL aggregate is mapped to null instead
          // of being read as a number.
          val _tmpLastMineAt: Long?
          if (_stmt.isNull(_columnIndexOfLastMineAt)) {
            _tmpLastMineAt = null
          } else {
            _tmpLastMineAt = _stmt.getLong(_columnIndexOfLastMineAt)
          }
          // Positional arguments follow ChatMineRow's order: chat id, count, latest time.
          _item = ChatMineRow(_tmpChatId,_tmpMine,_tmpLastMineAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes server rows created strictly before beforeMs, inside a writable transaction. With
   * beforeMs 5000, a row at 4999 is removed and a row at 5000 stays. Pending rows are never
   * touched, so queued messages survive any cutoff.
   */
  public override suspend fun deleteServerBefore(chatId: String, beforeMs: Long): Unit {
    val _sql: String =
        "DELETE FROM messages WHERE chatId = ? AND pending = 0 AND createdAt < ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, beforeMs)
        // step executes the DELETE. It produces no result rows, and its return value is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every server row of the chat while keeping its pending rows, so queued messages
   * outlive a full reload of the chat's server history.
   */
  public override suspend fun deleteAllServer(chatId: String): Unit {
    val _sql: String = "DELETE FROM messages WHERE chatId = ? AND pending = 0"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built before entering the transaction, with one placeholder per id; for 3 ids it
   * reads `DELETE FROM messages WHERE id IN (?,?,?)`. Rows are removed whatever their pending
   * flag, and ids with no stored row are ignored. A repeated id just binds the same value twice.
   */
  public override suspend fun deleteIds(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM messages WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The index starts at 1 and advances after each bind, so the n-th id in the list fills the
        // n-th placeholder.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one row by id whether it is pending or server-confirmed. A missing id matches nothing
   * and raises no error.
   */
  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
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
   * Changes only the status column, leaving the other 20 untouched, unlike an upsert, which
   * rewrites the whole row. An id with no row matches nothing and nothing happens.
   */
  public override suspend fun setStatus(id: String, status: String): Unit {
    val _sql: String = "UPDATE messages SET status = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates status and text together in one statement, so readers never see one changed without
   * the other.
   */
  public override suspend fun setStatusAndText(
    id: String,
    status: String,
    text: String?,
  ): Unit {
    val _sql: String = "UPDATE messages SET status = ?, text = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // A null text is written as SQL NULL, replacing any stored text with a null.
        if (text == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, text)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only uploadedJson for the given id. A null json clears the column.
   */
  public override suspend fun setUploaded(id: String, json: String?): Unit {
    val _sql: String = "UPDATE messages SET uploadedJson = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (json == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, json)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only reactionsJson for the given id. A null json writes NULL, which readers map back
   * to a null reactionsJson.
   */
  public override suspend fun setReactions(id: String, json: String?): Unit {
    val _sql: String = "UPDATE messages SET reactionsJson = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (json == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, json)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the keep server rows with the highest sortKey in the chat and deletes its other server
   * rows; pending rows are never deleted. For example, 120 server rows with keep 100 lose the 20
   * with the lowest sortKey. With keep 0 the subquery selects nothing and every server row of the
   * chat goes. A negative keep removes the LIMIT, so nothing is deleted.
   */
  public override suspend fun trim(chatId: String, keep: Int): Unit {
    val _sql: String = """
        |DELETE FROM messages WHERE chatId = ? AND pending = 0 AND id NOT IN
        |           (SELECT id FROM messages WHERE chatId = ? AND pending = 0 ORDER BY sortKey DESC LIMIT ?)
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has two chatId placeholders, one in the outer DELETE and one in the subquery,
        // so the same chat id is bound at 1 and 2 and keep at 3.
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row of every chat, including pending ones, in one writable transaction. Any
   * collected observeNewest flow is then re-run and emits an empty list.
   */
  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM messages"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * requiredConverters is empty because every field is bound and read directly as text, integer or
   * NULL, with booleans turned into 1 and 0 by the code above.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
