/*
 * Upgrades the chat cache schema step by step from version 1 to 4. Most steps add columns to chats
 * one ALTER TABLE at a time, and the first step also creates chat_favorites. CHAT_DB_MIGRATIONS
 * gathers the steps so Room can chain them.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** Row-level Room migrations for the chat cache database. */

/**
 * v1 -> v2:
 *  - adds the `last*` preview columns, `peerHasStatus` and `membersCount` to chats;
 *  - creates chat_favorites.
 */
internal val MIGRATION_1_2 =
    object : Migration(1, 2) {
        override fun migrate(connection: SQLiteConnection) {
            CHATS_COLUMNS_V2.forEach { column ->
                connection.execSQL("ALTER TABLE `chats` ADD COLUMN $column")
            }
            // IF NOT EXISTS keeps this step from failing if the table is already present.
            connection.execSQL(
                "CREATE TABLE IF NOT EXISTS `chat_favorites` " +
                    "(`chatId` TEXT NOT NULL, PRIMARY KEY(`chatId`))",
            )
        }
    }

/**
 * SQLite only allows adding a NOT NULL column when it has a non-null default, so those columns
 * carry DEFAULT 0 for existing rows.
 */
private val CHATS_COLUMNS_V2 =
    listOf(
        "`lastSenderId` TEXT",
        "`lastSenderName` TEXT",
        "`lastKind` TEXT",
        "`lastDurationMs` INTEGER",
        "`lastListened` INTEGER NOT NULL DEFAULT 0",
        "`lastCallMissed` INTEGER NOT NULL DEFAULT 0",
        "`lastCallVideo` INTEGER NOT NULL DEFAULT 0",
        "`lastStatus` TEXT",
        "`peerHasStatus` INTEGER NOT NULL DEFAULT 0",
        "`membersCount` INTEGER NOT NULL DEFAULT 0",
    )

/** v2 -> v3: per-chat flags (archived, marked unread, cleared-at, peer blocked). */
internal val MIGRATION_2_3 =
    object : Migration(2, 3) {
        override fun migrate(connection: SQLiteConnection) {
            CHATS_COLUMNS_V3.forEach { column ->
                connection.execSQL("ALTER TABLE `chats` ADD COLUMN $column")
            }
        }
    }

/**
 * clearedAt has no default, so upgraded rows hold NULL, which ChatsDao reads as never cleared.
 */
private val CHATS_COLUMNS_V3 =
    listOf(
        "`archived` INTEGER NOT NULL DEFAULT 0",
        "`markedUnread` INTEGER NOT NULL DEFAULT 0",
        "`clearedAt` INTEGER",
        "`peerBlocked` INTEGER NOT NULL DEFAULT 0",
    )

/** v3 -> v4: adds the `isSelf` flag to chats. */
internal val MIGRATION_3_4 =
    object : Migration(3, 4) {
        override fun migrate(connection: SQLiteConnection) {
            connection.execSQL("ALTER TABLE `chats` ADD COLUMN `isSelf` INTEGER NOT NULL DEFAULT 0")
        }
    }

/**
 * Room chains these by version, so a v1 database runs all three in turn.
 */
internal val CHAT_DB_MIGRATIONS = arrayOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
