/*
 * Provides one process-wide Room database holding presentation, seen and template rows, exposed
 * through four DAOs. getDatabase builds it on the first call and returns the same object
 * afterwards. A volatile field plus a lock on the companion make sure concurrent first calls build
 * only one database.
 */
package com.calbedex.android_sdk.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.StoryCacheDao
import dao.StoryDao
import dao.StoryProgressDao
import dao.StoryViewDao
import entity.PresentationEntity
import entity.SeenEntity
import entity.TemplateEntity
import unnamed.Logger

@Database(entities = [PresentationEntity::class, SeenEntity::class, TemplateEntity::class], version = 1)
internal abstract class CytezoDatabase : RoomDatabase() {
    abstract fun storyDao(): StoryDao
    abstract fun storyViewDao(): StoryViewDao
    abstract fun storyProgressDao(): StoryProgressDao
    abstract fun storyCacheDao(): StoryCacheDao

    companion object {
        @Volatile
        private var INSTANCE: CytezoDatabase? = null

        /**
         * Uses the application context, so the database never keeps the calling activity alive. A
         * schema version change without a migration drops and rebuilds every table, and instances
         * in other processes are told when tables change.
         */
        fun getDatabase(context: Context): CytezoDatabase {
            // Reuse the INSTANCE if there is one, otherwise build the database
            val database = INSTANCE ?: synchronized(this) {
                // A thread that waited here takes the database the first one built.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CytezoDatabase::class.java,
                    "cytezo_db"
                ).fallbackToDestructiveMigration()
                .enableMultiInstanceInvalidation()
                .build()
                .also { INSTANCE = it }
            }
            Logger.log("Database: ${INSTANCE}")
            return database
        }
    }
}
