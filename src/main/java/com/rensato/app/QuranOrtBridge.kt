/*
 * Exposes an ONNX Runtime speech model to Flutter over a method channel, so Dart can hash a file,
 * load a model, run it on float samples, or dispose of it. Each call checks its arguments on the
 * platform thread, then does its work on one background thread and posts the reply back to the
 * main looper. The session, its path and the detected input names are shared state guarded by one
 * lock, so loadModel must finish before run can succeed. Run returns the first model output
 * flattened row by row, along with its time and vocabulary sizes.
 */
package com.rensato.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Lightweight ORT bridge for the offline Quran recognizer.
 */
class QuranOrtBridge(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    companion object {
        /**
         * The Dart side must use exactly this channel name.
         */
        const val CHANNEL_NAME = "sabeeli/quran_offline_ort"
        private const val TAG = "QuranOrtBridge"
    }

    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    /**
     * A single worker thread runs jobs in the order they are queued, so a run queued after
     * loadModel sees the loaded session, and a later dispose waits for earlier runs to finish.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Replies are posted to the main looper because Flutter results must be delivered on the
     * platform thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards environment, session, loadedPath and the input names, which load, run and dispose all
     * read or replace.
     */
    private val lock = Any()

    private var environment: OrtEnvironment? = null
    private var session: OrtSession? = null
    private var loadedPath: String? = null
    /**
     * These are defaults, used when none of the model's inputs start with "audio" or "length";
     * loadModelSync replaces them when it finds a match.
     */
    private var audioInputName: String = "audio_signal"
    private var lengthInputName: String = "length"

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * Only argument checks run here; slow work goes to the executor. Every branch answers result
     * exactly once, either directly or from a posted callback.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> result.success(true)

            "sha256File" -> {
                val path = call.argument<String>("path")
                if (path.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "File path is required", null)
                    return
                }
                // The file is hashed off the platform thread, so a large model file does not stall
                // the UI.
                executor.execute {
                    try {
                        val sha = computeSha256(File(path))
                        mainHandler.post { result.success(sha) }
                    } catch (e: Exception) {
                        mainHandler.post { result.error("HASH_ERROR", e.message, null) }
                    }
                }
            }

            "loadModel" -> {
                val path = call.argument<String>("path")
                if (path.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "Model path is required", null)
                    return
                }
                executor.execute {
                    try {
                        loadModelSync(path)
                        mainHandler.post { result.success(true) }
                    } catch (e: Exception) {
                        Log.e(TAG, "loadModel failed", e)
                        mainHandler.post { result.error("LOAD_ERROR", e.message, null) }
                    }
                }
            }

            "run" -> {
                val samples = call.argument<FloatArray>("samples")
                // Empty input is rejected up front rather than building a tensor of shape [1, 0].
                if (samples == null || samples.isEmpty()) {
                    result.error("INVALID_ARGS", "Float32 samples array is required", null)
                    return
                }
                executor.execute {
                    try {
                        val output = runSync(samples)
                        mainHandler.post { result.success(output) }
                    } catch (e: Exception) {
                        Log.e(TAG, "run failed", e)
                        mainHandler.post { result.error("RUN_ERROR", e.message, null) }
                    }
                }
            }

            "dispose" -> {
                // Dispose always reports success, because disposeSync swallows any close error.
                executor.execute {
                    disposeSync()
                    mainHandler.post { result.success(null) }
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Reads the file in 64 KiB chunks so memory use stays fixed whatever the file size, and
     * returns 64 lowercase hex characters. A missing file throws, which the caller reports as
     * HASH_ERROR.
     */
    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two hex digits, and negative bytes are formatted unsigned: the byte -1
        // becomes "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun loadModelSync(modelPath: String) {
        synchronized(lock) {
            // Reloading the same path while a session is open does nothing; a different path first
            // closes the old session.
            if (session != null && loadedPath == modelPath) return
            disposeSync()

            val file = File(modelPath)
            // A missing or zero-length file is rejected before ONNX Runtime sees it.
            if (!file.exists() || file.length() <= 0L) {
                throw IllegalArgumentException("ONNX model not found at $modelPath")
            }

            val env = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions()
            // Half the cores for intra-op work, but never fewer than two threads.
            val processors = Runtime.getRuntime().availableProcessors()
            // For example, 8 processors give 4 intra-op threads.
            opts.setIntraOpNumThreads(if (processors > 3) processors / 2 else 2)
            opts.setInterOpNumThreads(1)
            // The session options are closed as soon as the session has been created.
            val createdSession = opts.use { env.createSession(file.absolutePath, it) }

            // Input names are matched by prefix, ignoring case, so "audio_signal" and "length" are
            // both recognised; inputs that match neither prefix are ignored.
            for (name in createdSession.inputNames) {
                when {
                    name.startsWith("audio", ignoreCase = true) -> audioInputName = name
                    name.startsWith("length", ignoreCase = true) -> lengthInputName = name
                }
            }

            // State is set only after creation succeeds; if creation throws, the fields stay as
            // disposeSync left them.
            environment = env
            session = createdSession
            loadedPath = modelPath
            Log.i(
                TAG,
                "Loaded ONNX model inputs=${createdSession.inputNames} outputs=${createdSession.outputNames}",
            )
        }
    }

    private fun runSync(samples: FloatArray): Map<String, Any?> {
        synchronized(lock) {
            val env = environment ?: throw IllegalStateException("ONNX environment not loaded")
            val loadedSession = session ?: throw IllegalStateException("ONNX session not loaded")

            // The audio is fed as a batch of one. For example, 16000 samples give an audio tensor
            // of shape [1, 16000] and a length tensor [16000] of shape [1].
            val shape = longArrayOf(1L, samples.size.toLong())
            // Both input tensors and the output set are closed by use once the result map is
            // built.
            return OnnxTensor.createTensor(env, FloatBuffer.wrap(samples), shape).use { audioTensor ->
                OnnxTensor.createTensor(
                    env,
                    LongBuffer.wrap(longArrayOf(samples.size.toLong())),
                    longArrayOf(1L),
                ).use { lengthTensor ->
                    loadedSession.run(
                        mapOf(
                            audioInputName to audioTensor,
                            lengthInputName to lengthTensor,
                        ),
                    ).use { outputs ->
                        val logprobsValue = outputs[0].value
                        val logprobs: FloatArray
                        val timeSteps: Int
                        val vocab: Int

                        when (logprobsValue) {
                            is Array<*> -> {
                                // A three-level array is read as [batch][time][vocab] and only
                                // batch 0 is used; a two-level array is read as [time][vocab].
                                if (logprobsValue.getOrNull(0) is Array<*>) {
                                    @Suppress("UNCHECKED_CAST")
                                    val batches = logprobsValue as Array<Array<FloatArray>>
                                    val sequence = batches[0]
                                    timeSteps = sequence.size
                                    // When there are no time steps, vocab is 0 and the result is
                                    // an empty array.
                                    vocab = if (timeSteps > 0) sequence[0].size else 0
                                    // Values are laid out row by row, so entry (t, v) sits at
                                    // index t*vocab + v. With 50 steps and a vocab of 30, the
                                    // array holds 1500 floats and step 2 starts at index 60.
                                    logprobs = FloatArray(timeSteps * vocab)
                                    for (t in 0 until timeSteps) {
                                        sequence[t].copyInto(logprobs, t * vocab, 0, vocab)
                                    }
                                } else {
                                    @Suppress("UNCHECKED_CAST")
                                    val rows = logprobsValue as Array<FloatArray>
                                    timeSteps = rows.size
                                    // The row width is taken from the first row, and every row
                                    // copies exactly that many floats.
                                    vocab = if (timeSteps > 0) rows[0].size else 0
                                    logprobs = FloatArray(timeSteps * vocab)
                                    for (t in 0 until timeSteps) {
                                        rows[t].copyInto(logprobs, t * vocab, 0, vocab)
                                    }
                                }
                            }
                            else -> throw IllegalStateException(
                                "Unexpected ONNX output type: ${logprobsValue?.javaClass}",
                            )
                        }

                        // The method channel turns this map into a Dart map, with the FloatArray
                        // arriving as a float list.
                        mapOf(
                            "logprobs" to logprobs,
                            "timeSteps" to timeSteps,
                            "vocabSize" to vocab,
                        )
                    }
                }
            }
        }
    }

    /**
     * Close errors are ignored so that session and loadedPath are always cleared; the environment
     * reference is kept.
     */
    private fun disposeSync() {
        synchronized(lock) {
            try {
                session?.close()
            } catch (_: Exception) {
            }
            session = null
            loadedPath = null
        }
    }

    /**
     * Detaching the handler stops new calls from arriving. The final dispose is queued behind any
     * pending jobs, and shutdown lets queued tasks finish while refusing new ones.
     */
    fun shutdown() {
        channel.setMethodCallHandler(null)
        executor.execute { disposeSync() }
        executor.shutdown()
    }
}
