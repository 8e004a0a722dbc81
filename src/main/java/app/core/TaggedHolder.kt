/*
 * Holds one integer tag, one untyped payload and one integer counter, and reads them in a
 * different way for each use. The constructor that builds the object decides which use it serves.
 * Most methods cast payload to their own expected type, so a method called on a holder built for
 * another use fails with ClassCastException. Along one path the object is a growable long list,
 * where count is the used length. Along others it reads variable-length integers, reads samples
 * for one track of a StreamingPeriod, builds an AppDialog, prints a brand list, or decrypts a byte
 * array. The streaming reads and the variable-length reader also keep their position or track in
 * count.
 */
package app.core

import app.analytics.KeyBuilder

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Message
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AbsListView
import android.widget.ListAdapter

import androidx.appcompat.app.AlertController.RecycleListView

import checks.IndexChecks
import collect.IntList

import com.google.android.gms.internal.firebase_auth_api.e6_2
import com.google.android.gms.internal.firebase_auth_api.e_2
import com.google.android.gms.internal.firebase_auth_api.ea_2
import com.google.android.gms.internal.firebase_auth_api.ni_2
import com.google.android.gms.internal.firebase_auth_api.p9_2
import com.google.android.gms.internal.firebase_auth_api.r8_2
import com.google.android.gms.internal.firebase_auth_api.s9
import com.google.android.gms.internal.firebase_auth_api.ui
import com.google.android.gms.internal.firebase_auth_api.xb_2
import com.google.android.gms.internal.firebase_auth_api.y6_2
import com.google.android.gms.internal.firebase_auth_api.za_2
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.internal.g_2

import content.ContentItem
import decoder.InputBuffer
import dialog.AppDialog
import dialog.ChoiceAdapter
import dialog.DialogParams
import dialog.ListClickHandler
import errors.Checks
import extractor.ExtractorCallback
import extractor.InputSource
import media.RequestTask
import queue.ItemQueue
import security.CryptoErrors
import source.SampleBuffer
import source.SampleReader
import streaming.StreamingPeriod
import streaming.TrackLoader
import strings.PrefKeys
import tasks.AsyncCall
import textbreak.BreakRules
import util.ByteScratch
import util.MediaUtil
import wrappers.ItemWrapper

import java.io.File
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Arrays

import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.ShortBufferException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class TaggedHolder : p9_2, AsyncCall, SampleReader, ExtractorCallback {

    /**
     * Set by each constructor and read by b and toString to choose a branch. Kind 2 selects the
     * y6_2 decryption path in b, any other value selects the r8_2 path, and kind 9 selects the
     * brand listing in toString.
     */
    var kind: Int = 0

    /**
     * Its type depends on the constructor: ByteArray, LongArray, r8_2, y6_2, ByteScratch, IntList,
     * ItemQueue, DialogParams or any caller-supplied object.
     */
    var payload: Any? = null

    /**
     * Means different things per use: used length of the long list, track index for streaming
     * reads, bytes consumed by readVarLong, theme resource for the dialog, major brand for kind 9,
     * or the limit for getCodePointInfo.
     */
    var count: Int = 0

    constructor(capacity: Int, discriminator: Int) {
        kind = discriminator
        when (discriminator) {
            10 -> {

                // Only capacities from 1 to 256 are accepted. For example, 0 or 257 goes to
                // Checks.fail with an "Invalid distance" message and then throws.
                if (capacity < 1 || capacity > 256) {
                    Checks.fail(PrefKeys.messageOf(capacity, "Invalid distance: "))
                    throw NullPointerException()
                } else {
                    count = capacity
                    payload = ByteArray(capacity)
                }
            }

            // The long list starts with count 0 and a zero-filled array of the given capacity, and
            // appendLong and appendAll grow it later.
            12 -> {
                payload = LongArray(capacity)
            }

            else -> {
                // Every other discriminator, including 8 from the ItemQueue constructor, keeps
                // only the number and leaves payload null.
                count = capacity
            }
        }
    }

    constructor(config: r8_2) {
        kind = 3
        payload = config
        // The r8_2 path in b is chosen for this kind, and zza reports this value.
        count = config.a
    }

    constructor(config: y6_2) {
        kind = 2
        payload = config
        // b splits keyBytes into a first part of a bytes and a second part of b bytes, so count is
        // the total key length this config uses.
        count = config.a + config.b
    }

    constructor() {
        kind = 7
        // Eight bytes are enough for readVarLong, which reads one length byte plus at most seven
        // following bytes.
        payload = ByteScratch(8)
    }

    constructor(entries: IntArray?, discriminator: Int) {
        kind = 9
        count = discriminator
        // Null and empty input share IntList.EMPTY. Any other array is copied, so later changes to
        // the caller's array do not reach toString.
        val convertedEntries = if (entries != null) {
            if (entries.isEmpty()) {
                IntList.EMPTY
            } else {
                IntList(entries.copyOf(entries.size))
            }
        } else {
            IntList.EMPTY
        }
        payload = convertedEntries
    }

    constructor(source: Any?, discriminator: Int, flag: Int) {
        kind = flag
        payload = source
        count = discriminator
    }

    /**
     * The delegated call runs the else branch, so count becomes code and kind becomes 8, and then
     * the queue replaces the null payload for queueSample.
     */
    constructor(unit: ItemQueue, code: Int) : this(code, 8) {
        payload = unit
    }

    constructor(spec: Context) {
        kind = 6
        // The theme is resolved twice. The first lookup gives the id stored in count, and the
        // context is wrapped with the theme resolved from that id. buildDialog later passes count
        // to AppDialog.
        val offset = AppDialog.resolveTheme(spec, 0)
        payload = DialogParams(ContextThemeWrapper(spec, AppDialog.resolveTheme(spec, offset)))
        count = offset
    }

    constructor(entriesPresent: Boolean, allowedEntries: Boolean, forcedPresence: Boolean) {
        kind = 0
        // count becomes 1 when any of the three flags is true, otherwise 0. For example, (false,
        // false, true) gives 1.
        count = if (entriesPresent || allowedEntries || forcedPresence) 1 else 0
    }

    /**
     * Rethrows the error the period has stored, if there is one, and otherwise returns normally.
     */
    override fun throwPendingError() {
        val pending = (payload as StreamingPeriod).pendingError
        if (pending != null) {
            throw pending
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        ShortBufferException::class
    )
    /**
     * Skips offset leading bytes of ciphertext, then decrypts the rest with keyBytes according to
     * kind. Input shorter than offset goes to CryptoErrors.fail and yields null. A tag mismatch
     * throws AEADBadTagException.
     */
    override fun b(offset: Int, keyBytes: ByteArray, ciphertext: ByteArray): ByteArray? {
        return when (kind) {
            2 -> {
                if (ciphertext.size < offset) {
                    CryptoErrors.fail("ciphertext too short")
                    null
                } else {
                    val body = ciphertext.copyOfRange(offset, ciphertext.size)
                    val aead = (payload as y6_2).let { boxing ->
                        val firstKey = Arrays.copyOf(keyBytes, boxing.a)
                        // The second part begins right after the first part. For a = 16 and b =
                        // 32, it takes key bytes 16 through 47.
                        val secondKey = Arrays.copyOfRange(keyBytes, boxing.a, boxing.a + boxing.b)
                        val builder = KeyBuilder(4, false)
                        builder.firstKey = null
                        builder.secondKey = null
                        builder.extra = null
                        builder.params = boxing
                        builder.firstKey = ea_2(e_2.a(firstKey), 2)
                        builder.secondKey = ea_2(e_2.a(secondKey), 2)
                        ui.a(builder.build())
                    }
                    // The same e6_2.w value is also used as the associated data in the other
                    // branch.
                    aead.b(body, e6_2.w)
                }
            }

            else -> {
                if (ciphertext.size < offset) {
                    CryptoErrors.fail("ciphertext too short")
                    null
                } else {
                    val body = ciphertext.copyOfRange(offset, ciphertext.size)
                    val siv = s9(13).let { wrapper ->
                        wrapper.c = null
                        wrapper.d = null
                        wrapper.b = payload as r8_2
                        wrapper.c = ea_2(e_2.a(keyBytes), 2)
                        val key = wrapper.d()
                        // siv.b is used below as the AES key for the counter cipher, siv.c as the
                        // required leading bytes, and siv.a to compute the expected tag.
                        ni_2((key.C.b as e_2).b(), key.D)
                    }
                    val associatedData = arrayOf<ByteArray?>(e6_2.w)
                    val prefix = siv.c
                    // The body must hold the prefix plus a 16-byte tag. With a 5-byte prefix, a
                    // 20-byte body is the shortest accepted, and it has an empty plaintext.
                    if (body.size < prefix.size + 16) {
                        CryptoErrors.fail("Ciphertext too short.")
                        null
                    } else if (!xb_2.b(prefix, body)) {
                        CryptoErrors.fail("Decryption failed (OutputPrefix mismatch).")
                        null
                    } else {
                        val cipher = ni_2.f.get() as Cipher
                        val tag = Arrays.copyOfRange(body, prefix.size, prefix.size + 16)
                        val iv = tag.clone()
                        // The tag doubles as the counter IV once the top bits of bytes 8 and 12 are cleared
                        iv[8] = (iv[8].toInt() and 0x7f).toByte()
                        iv[12] = (iv[12].toInt() and 0x7f).toByte()
                        // Mode 2 is Cipher.DECRYPT_MODE. Decryption runs before any check on the
                        // tag, and the result is returned only after the tag check below passes.
                        cipher.init(2, SecretKeySpec(siv.b, "AES"), IvParameterSpec(iv))
                        val start = prefix.size + 16
                        val length = body.size - start
                        // With a 5-byte prefix and a 30-byte body, start is 21 and 9 bytes are
                        // decrypted.
                        var plaintext: ByteArray? = cipher.doFinal(body, start, length)
                        // An empty result reported as null on the Android runtime is replaced with
                        // an empty array, so the tag step always has a block to work with.
                        if (length == 0 && plaintext == null && "The Android Project" == System.getProperty("java.vendor")) {
                            plaintext = ByteArray(0)
                        }
                        // Two blocks are processed: the associated data first and the plaintext
                        // last.
                        val blocks = Arrays.copyOf(associatedData, 2)
                        blocks[1] = plaintext
                        val cmac = siv.a
                        val expectedTag: ByteArray
                        if (blocks.size == 0) {
                            expectedTag = cmac.a(16, ni_2.e)
                        } else {
                            // The running value starts from ni_2.d. Each block before the last is
                            // folded in through za_2.U and za_2.L, and a null block counts as
                            // empty.
                            var digest = cmac.a(16, ni_2.d)
                            for (i in 0 until blocks.size - 1) {
                                val block = blocks[i] ?: ByteArray(0)
                                digest = za_2.L(za_2.U(digest), cmac.a(16, block))
                            }
                            val last = blocks[blocks.size - 1]!!
                            val mixed: ByteArray
                            // A last block of 16 bytes or more has the running value XORed into
                            // its final bytes. For a 20-byte plaintext, bytes 4 to 19 change.
                            if (last.size >= 16) {
                                if (last.size < digest.size) {
                                    Checks.fail("xorEnd requires a.length >= b.length")
                                    return null
                                }
                                val shift = last.size - digest.size
                                mixed = Arrays.copyOf(last, last.size)
                                for (j in digest.indices) {
                                    mixed[shift + j] = (mixed[shift + j].toInt() xor digest[j].toInt()).toByte()
                                }
                            } else {
                                if (last.size >= 16) {
                                    Checks.fail("x must be smaller than a block.")
                                    return null
                                }
                                // A shorter block is padded to 16 bytes, with 0x80 placed right
                                // after the data and zeros after that. Example: 3 bytes become
                                // data, 0x80, then 12 zeros.
                                val padded = Arrays.copyOf(last, 16)
                                padded[last.size] = (-128).toByte()
                                mixed = za_2.L(padded, za_2.U(digest))
                            }
                            expectedTag = cmac.a(16, mixed)
                        }
                        // MessageDigest.isEqual compares the whole arrays, not stopping at the
                        // first differing byte.
                        if (!MessageDigest.isEqual(tag, expectedTag)) {
                            throw AEADBadTagException("Integrity check failed.")
                        }
                        plaintext
                    }
                }
            }
        }
    }

    /**
     * Requires a holder built with discriminator 12. When the array is full it doubles. For
     * example, 4 of 4 slots used grows the array to 8 before the write.
     */
    fun appendLong(value: Long) {
        if (count == (payload as LongArray).size) {
            payload = (payload as LongArray).copyOf(2 * count)
        }
        val values = payload as LongArray
        count++
        values[count - 1] = value
    }

    /**
     * Calls load on the payload as FutureSource, passing count.
     */
    override fun call(): ListenableFuture<*> {
        return (payload as FutureSource).load(count)
    }

    /**
     * Grows at most once, to whichever is larger: double the current size or the exact size
     * needed. Example: count 3, size 4, adding 5 values gives max(8, 8) = 8.
     */
    fun appendAll(values: LongArray) {
        val cnt = count + values.size
        var buf = (payload as LongArray)
        if (cnt > buf.size) {
            buf = buf.copyOf(Math.max(2 * buf.size, cnt))
            payload = buf
        }
        // Copies after the used part, so any stale slots past count are overwritten.
        System.arraycopy(values, 0, buf, count, values.size)
        count = cnt
    }

    /**
     * Passes BreakRules.classify the code points on either side of currentPos, using -1 where
     * there is none. For "ab", position 0 gives (-1, 'a') and position 2 gives ('b', -1).
     * Positions below 0 or past the end give -1 before the cursor.
     */
    fun getTabStopText(currentPos: Int): Int {
        val charSeq = payload as CharSequence
        return BreakRules.classify(
            if (currentPos <= 0 || currentPos > charSeq.length) -1
            else Character.codePointBefore(charSeq, currentPos),
            if (currentPos < charSeq.length) Character.codePointAt(
                charSeq,
                currentPos
            ) else -1
        )
    }

    /**
     * Needs the DialogParams payload from the Context constructor, and uses count as the theme.
     */
    fun buildDialog(): AppDialog {
        val options = payload as DialogParams
        val dialog = AppDialog(options.context, count)
        val controller = dialog.controller
        // A custom title view takes precedence, so title and icon are ignored when it is set.
        if (options.customTitleView != null) {
            controller.customTitleView = options.customTitleView
        } else {
            options.title?.apply {
                controller.title = this
                controller.titleView?.text = this
            }
            options.icon?.apply {
                controller.icon = this
                controller.iconView?.run {
                    visibility = View.VISIBLE
                    setImageDrawable(this@apply)
                }
            }
        }
        if (options.negativeButtonText != null) {
            val listener = options.negativeButtonListener
            // The listener travels inside a handler message with what -2. There is no message when
            // no listener is set, but the button text is still applied.
            val message: Message? = if (listener != null) controller.handler.obtainMessage(-2, listener) else null
            controller.negativeButtonText = options.negativeButtonText
            controller.negativeButtonMessage = message
        }
        // The list view is inflated from the controller's layout only when an adapter is supplied.
        // Single-choice mode chooses the single-choice item layout and sets CHOICE_MODE_SINGLE.
        if (options.adapter != null) {
            val recyclerView = options.inflater.inflate(controller.listLayout, null) as RecycleListView
            val resource = if (options.isSingleChoice) {
                controller.singleChoiceItemLayout
            } else {
                controller.listItemLayout
            }
            if (options.adapter != null) {
                controller.adapter = options.adapter as ListAdapter
            } else {
                controller.adapter = ChoiceAdapter(
                    options.context, resource,
                    android.R.id.text1, null
                )
            }
            controller.checkedItem = options.checkedItem
            // Item clicks are wired only when a click listener exists. ListClickHandler receives
            // both the params and the controller.
            if (options.onClickListener != null) {
                recyclerView.onItemClickListener =
                    ListClickHandler(options, controller)
            }
            if (options.isSingleChoice) {
                recyclerView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
            }
            controller.listView = recyclerView
        }
        if (options.view != null) {
            // A custom view also turns off viewSpacingSpecified.
            controller.view = options.view
            controller.viewSpacingSpecified = false
        }
        // Every built dialog is cancelable and cancels on outside touch, and any cancel or dismiss
        // listener is cleared.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener(null)
        dialog.setOnDismissListener(null)
        options.onKeyListener?.apply {
            dialog.setOnKeyListener(this)
        }
        return dialog
    }

    /**
     * Reads from the sample buffer of track count in the StreamingPeriod payload. While reads are
     * suspended it returns -3 without touching the buffer.
     */
    override fun readData(
        position: RequestTask,
        log: InputBuffer,
        limit: Int
    ): Int {
        val period = payload as StreamingPeriod
        val track = count
        if (period.readsSuspended) {
            return -3
        } else {
            // Passes loadingFinished along so the buffer can tell a track that has fully loaded
            // from one that is still loading.
            val loader = period.trackLoaders[track] as TrackLoader
            return loader.sampleBuffer.read(position, log, limit, loader.loadingFinished)
        }
    }

    fun getLong(position: Int): Long {
        // An out-of-range index throws IndexOutOfBoundsException; only positions below count
        // are valid, not the whole array.
        if (position < 0 || position >= count) {
            val builder = PrefKeys.messageBuilder(position, "Invalid index ", ", size is ")
            throw IndexOutOfBoundsException(g_2.l(count, builder))
        }
        return (payload as LongArray)[position]
    }

    /**
     * Reports not ready while reads are suspended, and otherwise asks the track's sample buffer.
     */
    override fun isReady(): Boolean {
        val period = payload as StreamingPeriod
        val track = count
        return if (period.readsSuspended) false else {
            val loader = period.trackLoaders[track] as TrackLoader
            loader.sampleBuffer.isReady(loader.loadingFinished)
        }
    }

    /**
     * Reads are suspended gives -3 and nothing skipped. Otherwise the buffer skips as many samples
     * as it counts for timeUs, and that number is returned.
     */
    override fun skipToTime(timeUs: Long): Int {
        val period = payload as StreamingPeriod
        val track = count
        if (period.readsSuspended) {
            return -3
        } else {
            val loader = period.trackLoaders[track] as TrackLoader
            val buffer: SampleBuffer = loader.sampleBuffer
            val skipCount = buffer.getSkipCount(timeUs, loader.loadingFinished)
            buffer.skip(skipCount)
            return skipCount
        }
    }

    /**
     * Wraps item and adds it to the ItemQueue payload with start and end.
     */
    fun queueSample(item: ContentItem, start: Int, end: Int) {
        (payload as ItemQueue).enqueue(ItemWrapper(item), start, end)
    }

    // The number of leading zero bits in the first byte gives the count of extra bytes to read.
    fun readVarLong(input: InputSource): Long {
        val holder = payload as ByteScratch
        // Reads one byte into slot 0 of the scratch buffer. The following bytes go into slots 1
        // and up.
        input.readBytes(holder.data, 0, 1, false)
        val firstByte = holder.data[0].toInt() and 0xFF
        // A zero first byte has no length marker, so the method returns Long.MIN_VALUE and count
        // is left unchanged.
        if (firstByte != 0) {
            var mask = 128
            var length = 0
            while (firstByte and mask == 0) {
                mask = mask shr 1
                length++
            }
            // Clears the marker bit and keeps the remaining bits as the high part. Example: 0x41
            // has one leading zero, so length is 1 and the high part is 0x01. A next byte of 0x23
            // gives 0x123, which is 291.
            var result = firstByte and (mask.inv())
            input.readBytes(holder.data, 1, length, false)
            for (i in 0 until length) {
                result = result shl 8
                result += holder.data[i + 1].toInt() and 0xFF
            }
            // count advances by every byte consumed. In the 0x41 example it advances by 2.
            count += 1 + length
            return result.toLong()
        }
        return Long.MIN_VALUE
    }

    // Packs the code point above its char count; -8 once the index reaches the end.
    fun getCodePointInfo(index: Int): Int {
        // count is the exclusive end. Indices from count onward are treated as the end even when
        // the sequence is longer.
        if (index < count) {
            val codePoint = Character.codePointAt(payload as CharSequence, index)
            val charCount = Character.charCount(codePoint)
            // 'A' (65, one char) gives 65 << 3 | 1 = 521. A supplementary code point carries a
            // char count of 2. The end value -8 equals -1 << 3 with a count of 0.
            return codePoint shl 3 or charCount
        }
        return -8
    }

    override fun toString(): String {
        when (kind) {
            // Kind 9 lists count as the major brand and each IntList value as a compatible brand,
            // each through MediaUtil.brandToString.
            9 -> {
                val brands = (payload as IntList)
                val list: MutableList<Any?> = ArrayList(brands.size)
                var i = 0
                while (i < brands.size) {
                    IndexChecks.checkIndex(i, brands.size)
                    list.add(MediaUtil.brandToString(brands.values[i]))
                    i++
                }
                return "UnsupportedBrands{major=" + MediaUtil.brandToString(count) + ", compatible=" + list + "}"
            }

            else -> return super.toString()
        }
    }

    /**
     * Returns count on every path: the config's a for kind 3, a + b for kind 2, and whatever count
     * holds otherwise.
     */
    override fun zza(): Int {
        return when (kind) {
            2 -> count
            else -> count
        }
    }

    companion object {

        @JvmStatic
        fun deleteDatabaseFile(
            fileName: String
        ) {
            // The ":memory:" name, compared ignoring case, and names that are blank after trimming
            // are skipped without logging.
            if (!fileName.equals(":memory:", ignoreCase = true)) {
                p@ run {
                    if (fileName.trim { it <= ' ' }.isEmpty()) {
                        return@p
                    }
                    Log.w("SupportSQLite", "deleting the database file: $fileName")
                    // A failed delete is logged and swallowed, so the caller never sees the
                    // exception.
                    try {
                        SQLiteDatabase.deleteDatabase(File(fileName))
                    } catch (diff: Exception) {
                        Log.w("SupportSQLite", "delete failed: ", diff)
                    }
                }
            }
        }
    }
}
