/*
 * Runs as a WorkManager job that uploads encrypted log records from the app's _monitoringLog
 * folder. sendLog keeps at most ten decoded records whose log time lies in the validity window and
 * deletes every other file it examines. It then posts the kept records as one newline-delimited
 * body and deletes their files only after reading the response.
 */
package com.zalvovan.logger

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class SendLogWorker(val context: Context, val params: WorkerParameters) : Worker(context, params) {
    /**
     * Kept as a field so doWork's finally block can disconnect it even when sendLog throws.
     */
    private var urlConnection: HttpURLConnection? = null

    /**
     * Reports success whenever sendLog returns, even when nothing was sent; an exception from
     * sendLog propagates after the disconnect.
     */
    override fun doWork(): Result {
        Log.d("#####", "worker execute ! : $params")

        try {
            sendLog(params)
        } finally {
            urlConnection?.disconnect()
        }

        return Result.success()
    }


    /**
     * 로그 전송작업. NML 파일 조건들에 의한 필터링작업을 포함한다.
     */
    private fun sendLog(parameter: WorkerParameters) {
        // Without a URL or key, nothing is sent and no file is touched.
        val url = parameter.inputData.getString(LogConst.KEY_URL) ?: return
        val key = parameter.inputData.getString(LogConst.KEY_AUTHENTICATE) ?: return
        val validateDay = parameter.inputData.getInt(LogConst.KEY_VALIDATEDAY, Logger.config.validationDay)
        val dir = File(context.filesDir, "_monitoringLog")
        if (!dir.exists()) {
            return
        }

        val sendBuffer = ArrayList<String>()
        val sentFiles = ArrayList<File>()

        //현시점 기준으로 유효한 날짜 범위의 로그만 전송한다.
        val nowTime = System.currentTimeMillis()
        // Example: with validateDay 3, a log is kept only if the cutoff that LoggerUtil computes
        // for three days back is <= logTime < now.
        val filterTime = LoggerUtil.INSTANCE.calculateDateAddingDate(context, System.currentTimeMillis(), -validateDay)

        val files = dir.listFiles().asList()
        for (file in files) {
            //한 번에 최대 10개까지만 처리한다.
            if (sendBuffer.size >= 10) {
                break
            }

            try {
                // Decode or JSON errors land in the empty catch, and the file is then deleted
                // below because it was never added to sentFiles.
                val res = AES256.decode(file.readText())
                if (res != null && res.isNotEmpty()) {
                    val json = JSONObject(res)
                    val logTime: Long = json.getLong(LogConst.LOGTIME)

                    if (filterTime <= logTime && nowTime > logTime) {
                        // Flattens the record to one line: newlines become spaces, carriage
                        // returns are dropped, and TEMP_NEWLINE becomes a literal backslash-n.
                        val temp = res.replace("\n", " ")
                            .replace("\r", "")
                            .replace(LogConst.TEMP_NEWLINE, "\\n")

                        sendBuffer.add(temp)
                        sentFiles.add(file)
                    } else {
                        print("NML expired. delete it.")
                    }
                } else {
                    print("NML expired. delete it.")
                }
            } catch (e: Exception) {
            }

            //파일 삭제
            if (!sentFiles.contains(file)) file.delete()
        }

        // Skips the request, though rejected files have already been deleted.
        if (sendBuffer.size < 1) {
            return
        }

        urlConnection?.disconnect()

        // Example: three records give three lines joined by two \n characters, the shape
        // application/ndjson expects.
        val sendBody: String = sendBuffer.joinToString(separator = "\n")

        val url1 = URL(url)
        urlConnection = url1.openConnection() as HttpURLConnection
        urlConnection?.let {
            it.requestMethod = "POST"

            it.setRequestProperty("Authorization", key)
            it.setRequestProperty("Content-Type", "application/ndjson")
            it.doOutput = true
            it.doInput = true

            val writer = OutputStreamWriter(it.outputStream)
            writer.write(sendBody)
            writer.flush()
            writer.close()
            it.outputStream.flush()
            it.outputStream.close()
            println("URL : $url")
            // An error status makes inputStream throw below, so the kept files are not deleted.
            println("Response Code : ${it.responseCode}")
            //send completed
            BufferedReader(InputStreamReader(it.inputStream)).use { input ->
                val response = StringBuffer()
                while (true) {
                    val inputLine = input.readLine() ?: break
                    response.append(inputLine)
                }
                input.close()
                //read complete
                println("Response : $response")

                //마지막 전송시간 로컬에 등록
                val sendTime = System.currentTimeMillis()
                context.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(LogConst.PREF_KEY_LASTTIME, sendTime)
                    .apply()

                //Logger 내부 전송시간 등록
                Logger.updateSendLogTime(sendTime)
                // Deleting only here keeps the records on disk whenever the request or the
                // response read fails.
                sentFiles.forEach { sent -> sent.delete() }
            }
        }
    }
}
