/*
 * Checks a repository subclass that brings its own in-memory Room database. It stores two logs,
 * reads them back by order, id and count, and then empties them. It then runs abstractFetch three
 * times: before Fleet.loggedIn, after it, and against loopback port 9. Each LiveData is read
 * through last().
 */
package co.ixdarix.core

import androidx.lifecycle.LiveData
import androidx.room.Room
import co.ixdarix.assistant.Fleet
import co.ixdarix.assistant.waitUntil
import co.ixdarix.core.data.api.db.IxdarixDatabase
import co.ixdarix.core.data.api.db.LogTypeConverter
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.entity.IxdarixLog
import co.ixdarix.core.data.entity.LogType
import co.ixdarix.core.data.repository.IxdarixRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class LogStoreTest {

    /** A caller's repository: it hands in its own database, here one in memory. */
    class CallerRepository : IxdarixRepository() {
        /**
         * Each repository gets a fresh in-memory database. Main-thread queries are allowed so Room
         * does not refuse the DAO calls made on the test's thread.
         */
        override val mDb: IxdarixDatabase = Room.inMemoryDatabaseBuilder(app, IxdarixDatabase::class.java)
            .allowMainThreadQueries().build()
        override val TAG = "callerrepo"
        suspend fun newestFirst() = mDb.logDao.getAllLogs()
    }

    /**
     * Observes forever, and the observer is never removed. It blocks in waitUntil until a value
     * other than LOADING arrives, so it returns the fetch's final SUCCESS or FAILURE.
     */
    private fun <T : Any> LiveData<IxdarixRequest<T>>.last(): IxdarixRequest<T> {
        var last: IxdarixRequest<T>? = null
        observeForever { last = it }
        waitUntil { last != null && last !is IxdarixRequest.LOADING }
        return last!!
    }

    @Test
    fun `a caller's repository keeps logs in Room and maps the platform's answers`() {
        // Read only for its effect; the value itself is unused.
        Fleet.server
        val repo = CallerRepository()
        runBlocking {
            val first = repo.addLog(IxdarixLog(text = "scan started", type = LogType.BLUETOOTH, timestamp = 1000))
            val second = repo.addLog(IxdarixLog(text = "token refused", type = LogType.ERROR, timestamp = 2000))
            // Timestamps 2000 and 1000: the later log comes first.
            assertEquals(listOf("token refused", "scan started"), repo.newestFirst().map { it.text })
            assertEquals(LogType.ERROR, repo.getLogById(second).type)
            assertEquals(1000L, repo.getLogById(first).timestamp)
            assertEquals(2L, repo.getLogSize())
            repo.nukeLogs()
            assertEquals(0L, repo.getLogSize())
        }
        // a stored list column comes back as the converter's own type
        assertEquals(listOf(LogType.ERROR), LogTypeConverter().fromStringToList("[\"ERROR\"]"))

        // 401 without a token, 200 with one, and no answer at all
        val denied = repo.abstractFetch(repo.mIxdarixServices.fetchCurrentUser(), "user").last()
        // The second argument of abstractFetch, "user" here, shows in the failure text next to the
        // HTTP status.
        assertEquals("Could not retrieve user (401)", (denied as IxdarixRequest.FAILURE).text)
        Fleet.loggedIn()
        val user = repo.abstractFetch(repo.mIxdarixServices.fetchCurrentUser(), "user").last()
        assertEquals(Fleet.EMAIL, (user as IxdarixRequest.SUCCESS).data?.email)
        // Nothing in this test serves loopback port 9, so the call gets no HTTP status. The
        // failure text carries the error instead, which is why the pattern only looks for the
        // address.
        val nowhere = Retrofit.Builder().baseUrl("http://127.0.0.1:9/").addConverterFactory(GsonConverterFactory.create())
            .build().create(IxdarixServices::class.java)
        val failed = repo.abstractFetch(nowhere.fetchCurrentUser(), "user").last() as IxdarixRequest.FAILURE
        // failed.text is also the assertion message, so a mismatch prints the text actually
        // received.
        assertTrue(failed.text, Regex("Could not retrieve user \\(.*127\\.0\\.0\\.1.*\\)").matches(failed.text))
    }
}
