/*
 * Base class for repositories that turns a Retrofit Call into LiveData, which emits LOADING and
 * then a SUCCESS or FAILURE value, and logs each outcome. Subclasses supply the database and the
 * TAG used in those logs. The Retrofit service and the prefs object are created lazily on first
 * use. The log-table methods pass straight through to the database's logDao.
 */
package co.ixdarix.core.data.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.ixdarix.core.CoreApp
import co.ixdarix.core.data.api.db.IxdarixDatabase
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.entity.IxdarixLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

abstract class IxdarixRepository {
	val app = CoreApp.get()
	protected abstract val mDb: IxdarixDatabase
	/**
	 * Lazy, so the Retrofit client is built only when a subclass first uses the service.
	 */
	val mIxdarixServices: IxdarixServices by lazy { RetrofitClient.getClient(app).create(IxdarixServices::class.java) }
	val mIxdarixPrefsRepo by lazy { IxdarixSharedPrefsImpl }
	abstract val TAG: String

	fun logFetchFail(tag: String, call: Call<*>, t: Throwable): Int {
		val message = "error for ${call.request().url()}, ${t.message} "
		val stackTraceString = StringBuilder("")
		t.stackTrace.forEach {
			// One frame per line, indented, so the logged trace reads like a normal stack trace.
			stackTraceString.append("\tat $it\n")
		}

		return Log.e(tag, message + stackTraceString)
	}
	fun logFetchResponse(tag: String, call: Call<*>, code: Int, extra: String = ""): Int {
		return Log.d(tag, "$code, ${call.request().url()}, $extra")
	}

	fun logInfo(tag: String, text: String) = Log.i(tag, text)

	/**
	 * Abstract Fetch, contains static boilerplate online request functionality.
	 *
	 * Each point down the line is covered - success, onFail, onResponse
	 */
	fun <T : Any> abstractFetch(serviceCall: Call<T>, onErrorDataName: String = "data", onSuccessBlock: (liveData: MutableLiveData<IxdarixRequest<T>>, response: Response<T>) -> Unit = { liveData, response ->
		liveData.postValue(IxdarixRequest.SUCCESS(response.body()))
	}): LiveData<IxdarixRequest<T>> {
		val liveData = MutableLiveData<IxdarixRequest<T>>()
		// postValue is used because Retrofit callbacks can run off the main thread. LiveData
		// delivers only the latest posted value, so an observer may miss LOADING if a result is
		// posted first.
		liveData.postValue(IxdarixRequest.LOADING)

		serviceCall.enqueue(object : Callback<T> {
			override fun onResponse(call: Call<T>, response: Response<T>) {
				logFetchResponse(TAG, call, response.code(), "${response.body()}")
				// Only exactly 200 counts as success, so a 201 or 204 becomes a FAILURE whose
				// message holds onErrorDataName and the code.
				if (response.code() != HttpURLConnection.HTTP_OK) {
					val message = String.format(app.getString(co.ixdarix.core.R.string.error_retrieve_abstract), onErrorDataName, response.code())
					liveData.postValue(IxdarixRequest.FAILURE(message))
				} else {
					// The default block posts SUCCESS with a body that may be null. A custom block
					// must post its own value, or the LiveData stays at LOADING.
					onSuccessBlock.invoke(liveData, response)
				}
			}
			override fun onFailure(call: Call<T>, t: Throwable) {
				logFetchFail(TAG, call, t)
				// Network and conversion failures use the same format string, with the throwable's
				// message in place of the code.
				val message = String.format(app.getString(co.ixdarix.core.R.string.error_retrieve_abstract), onErrorDataName, t.message)
				liveData.postValue(IxdarixRequest.FAILURE(message))
			}
		})
		return liveData
	}

	suspend fun addLog(log: IxdarixLog) = mDb.logDao.save(log)
	suspend fun getLogById(insertedId: Long) = mDb.logDao.getLogById(insertedId)
	suspend fun nukeLogs() = mDb.logDao.nukeAllLogs()
	suspend fun getLogSize(): Long {
		// A null size from the DAO is reported as 0.
		return mDb.logDao.getLogSize() ?: 0
	}

}
