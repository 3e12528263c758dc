package repository

import com.calbedex.android_sdk.db.CytezoDatabase
import cytezo.CyteZo
import entity.TemplateEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The base HTML template the story pages fill in, fetched from the server once and kept in Room. */
internal class TemplatesRepository(private val database: CytezoDatabase) {

    /** Fetches and stores the template unless one is stored; throws when the server fails. */
    suspend fun loadIfNeeded() {
        if (database.storyCacheDao().template(BASE_TEMPLATE) != null) return
        val html = withContext(Dispatchers.IO) { CyteZo.instance.apiService.fetchBaseTemplate() }
        database.storyCacheDao().insert(TemplateEntity(BASE_TEMPLATE, html))
    }

    /** The stored template, fetched and stored first when none is; null when the fetch fails. */
    suspend fun fetchBaseHtmlTemplateIfNeeded(): TemplateEntity? =
        try {
            loadIfNeeded()
            database.storyCacheDao().template(BASE_TEMPLATE)
        } catch (e: Exception) {
            null
        }

    private companion object {
        const val BASE_TEMPLATE = "base"
    }
}
