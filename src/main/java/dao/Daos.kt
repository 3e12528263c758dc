/*
 * Room access for the tables that record presented and seen stories and for the cached templates.
 * Each insert replaces a row with the same key, so marking one story twice still leaves one row.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entity.PresentationEntity
import entity.SeenEntity
import entity.StoryProgress
import entity.TemplateEntity
import kotlinx.coroutines.flow.Flow

@Dao
internal interface StoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(presentation: PresentationEntity)
}

@Dao
internal interface StoryViewDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(seen: SeenEntity)
}

@Dao
internal interface StoryProgressDao {
    /** Emits again whenever either table changes. */
    @Query("SELECT storyId, 0 AS seen FROM presentations UNION ALL SELECT storyId, 1 AS seen FROM seen")
    fun progress(): Flow<List<StoryProgress>>
}

@Dao
internal interface StoryCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(template: TemplateEntity)

    /**
     * Returns null when no template is stored under this name.
     */
    @Query("SELECT * FROM templates WHERE name = :name")
    suspend fun template(name: String): TemplateEntity?
}
