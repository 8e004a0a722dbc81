/*
 * Drives QuranOrtBridge's method channel through MainActivity's Flutter engine, covering file
 * hashing, model loading, inference on the tiny test model, disposal and argument checks. Each
 * call idles the main looper until a reply arrives and fails if none comes within 20 seconds, and
 * failures are checked by their errorCode.
 */
package com.rensato.app

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * tiny_logprobs.onnx: inputs audio_signal float [1, N] and length int64 [1]; output
 * Reshape(audio_signal, [1, -1, 4]) + length, so N samples give T = N / 4 steps of 4 values.
 * The channel is MainActivity's, whose destroy shuts the recognizer down.
 */
@RunWith(RobolectricTestRunner::class)
class QuranOrtBridgeTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = activity.get().flutterEngine.dartExecutor
    /**
     * The model is a test-classpath resource turned into a file-system path, because loadModel is
     * given a path.
     */
    private val model = File(javaClass.getResource("tiny_logprobs.onnx")!!.toURI()).path

    @After fun tearDown() {
        activity.destroy()
    }

    private fun call(method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.call(QuranOrtBridge.CHANNEL_NAME, method, args)
        val deadline = System.currentTimeMillis() + 20_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("no reply to $method", reply.done)
        return reply
    }

    @Test fun isSupported() = assertEquals(true, call("isSupported").value)

    @Test fun sha256FileHashesTheFile() {
        // Three bytes whose expected lowercase hex SHA-256 digest is compared below.
        val file = File.createTempFile("ort", ".bin").apply { writeText("abc"); deleteOnExit() }
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            call("sha256File", mapOf("path" to file.path)).value,
        )
    }

    @Test fun sha256FileOfMissingFileIsHashError() =
        assertEquals("HASH_ERROR", call("sha256File", mapOf("path" to "/nonexistent/x")).errorCode)

    @Test fun loadModelOfMissingPathIsLoadError() =
        assertEquals("LOAD_ERROR", call("loadModel", mapOf("path" to "/nonexistent/m.onnx")).errorCode)

    @Test fun loadedModelRunGivesFlattenedLogprobs() {
        assertEquals(true, call("loadModel", mapOf("path" to model)).value)
        @Suppress("UNCHECKED_CAST")
        val out = call("run", mapOf("samples" to FloatArray(8) { it.toFloat() })).value as Map<String, Any?>
        assertEquals(2, out["timeSteps"])
        assertEquals(4, out["vocabSize"])
        assertArrayEquals(FloatArray(8) { it + 8f }, out["logprobs"] as FloatArray, 0f)
    }

    @Test fun runBeforeLoadAndAfterDisposeIsRunError() {
        assertEquals("RUN_ERROR", call("run", mapOf("samples" to floatArrayOf(1f))).errorCode)
        call("loadModel", mapOf("path" to model))
        // dispose answers without an error and drops the loaded model, so run fails afterwards
        // just as it did before loading.
        assertNull(call("dispose").errorCode)
        assertEquals("RUN_ERROR", call("run", mapOf("samples" to FloatArray(4))).errorCode)
    }

    @Test fun missingArgumentsAreInvalidArgs() {
        for (method in listOf("sha256File", "loadModel", "run")) {
            // The method name is the assertion message, so a failure names the method. The empty
            // map leaves out every argument.
            assertEquals(method, "INVALID_ARGS", call(method, emptyMap<String, Any>()).errorCode)
        }
    }
}
