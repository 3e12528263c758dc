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
        if (fetchBaseHtmlTemplateIfNeeded() != null) return
        val html = withContext(Dispatchers.IO) { CyteZo.instance.apiService.fetchBaseTemplate() }
        database.storyCacheDao().insert(TemplateEntity(BASE_TEMPLATE, html))
    }

    /** The stored template, or null before [loadIfNeeded] has stored one. */
    suspend fun fetchBaseHtmlTemplateIfNeeded(): TemplateEntity? = database.storyCacheDao().template(BASE_TEMPLATE)

    private companion object {
        const val BASE_TEMPLATE = "base"
    }
}
