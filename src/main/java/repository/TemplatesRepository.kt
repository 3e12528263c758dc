package repository

import com.calbedex.android_sdk.db.CytezoDatabase
import cytezo.CyteZo
import entity.TemplateEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The base HTML template the story pages fill in, fetched from the server once and kept in Room. */
internal class TemplatesRepository(private val database: CytezoDatabase) {

    /** The stored template, fetched and stored first unless one is; throws when the server fails. */
    suspend fun loadIfNeeded(): TemplateEntity {
        // A stored template is returned without any network call; the fetch below runs only while
        // none is stored.
        database.storyCacheDao().template(BASE_TEMPLATE)?.let { return it }
        // The fetch runs on the IO dispatcher, so callers may call this from the main thread.
        val html = withContext(Dispatchers.IO) { CyteZo.instance.apiService.fetchBaseTemplate() }
        return TemplateEntity(BASE_TEMPLATE, html).also { database.storyCacheDao().insert(it) }
    }

    /** As [loadIfNeeded], but null when the fetch fails. */
    suspend fun fetchBaseHtmlTemplateIfNeeded(): TemplateEntity? =
        try {
            // Any exception, from the fetch or the insert, becomes null.
            loadIfNeeded()
        } catch (e: Exception) {
            null
        }

    private companion object {
        const val BASE_TEMPLATE = "base"
    }
}
