package com.xq63.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttachmentsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = TestApp.context

    private fun zip(vararg parts: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> for ((n, t) in parts) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    private val docx = zip("word/document.xml" to
        "<w:document xmlns:w=\"w\"><w:body><w:p><w:r><w:t>Hello</w:t></w:r><w:r><w:t xml:space=\"preserve\"> Word</w:t></w:r></w:p><w:p><w:r><w:t>Second &amp; last</w:t></w:r></w:p></w:body></w:document>")
    private val xlsx = zip(
        "xl/sharedStrings.xml" to "<sst><si><t>Name</t></si><si><r><t>Al</t></r><r><t>i</t></r></si></sst>",
        "xl/worksheets/sheet1.xml" to "<worksheet><sheetData><row><c t=\"s\"><v>0</v></c><c><v>42</v></c></row><row><c t=\"s\"><v>1</v></c><c t=\"inlineStr\"><is><t>x</t></is></c></row></sheetData></worksheet>",
        "xl/worksheets/sheet2.xml" to "<worksheet><sheetData><row><c><v>7</v></c></row></sheetData></worksheet>",
    )

    /** A file in cacheDir/files, shared through the app's FileProvider as a picker would hand it. */
    private fun uri(name: String, bytes: ByteArray): Uri {
        TestApp.resetFileProvider()
        val f = File(File(context.cacheDir, "files").apply { mkdirs() }, name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(context, "com.xq63.app.files", f)
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** A PDF of [pages] blank pages, as the platform writes one. */
    private fun pdf(pages: Int): ByteArray = ByteArrayOutputStream().also { out ->
        PdfDocument().apply { repeat(pages) { finishPage(startPage(PdfDocument.PageInfo.Builder(612, 792, it + 1).create())) }; writeTo(out); close() }
    }.toByteArray()

    private fun read(u: Uri, images: Int = 10) = runBlocking { AttachmentReader.read(context, u, images, 2_800_000, 38_000) }

    private fun failsWith(code: String, block: () -> Unit) {
        try { block(); fail("no error") } catch (e: AttachmentError) { assertEquals(code, e.code) }
    }

    @Test fun docTextReadsWordAndExcelAndCuts() {
        assertEquals("Hello Word\nSecond & last", DocText.docx(docx))
        assertEquals("Name\t42\nAli\tx\n\n7", DocText.xlsx(xlsx))
        // A tab stop's definition is no tab, and an empty cell that Excel leaves out keeps its column.
        assertEquals("Plan\nAgenda\tnow", DocText.docx(zip("word/document.xml" to
            "<w:document><w:body><w:p><w:r><w:t>Plan</w:t></w:r></w:p><w:p><w:pPr><w:tabs><w:tab w:val=\"left\" w:pos=\"720\"/></w:tabs></w:pPr><w:r><w:t>Agenda</w:t><w:tab/><w:t>now</w:t></w:r></w:p></w:body></w:document>")))
        assertEquals("Ada\t\t36", DocText.xlsx(zip("xl/worksheets/sheet1.xml" to
            "<worksheet><sheetData><row><c r=\"A2\" t=\"inlineStr\"><is><t>Ada</t></is></c><c r=\"C2\"><v>36</v></c></row></sheetData></worksheet>")))
        assertEquals("Hello" to true, DocText.limit("Hello Word", 5))
        assertEquals("Hello" to false, DocText.limit("Hello", 5))
    }

    @Test fun readerTurnsEachKindIntoAnAttachmentAndNamesEachError() {
        val photo = read(uri("photo.jpg", jpeg()))
        assertEquals("image", photo.kind)
        assertEquals(1, photo.images.size)
        assertTrue(ImageStore.file(context, photo.thumb!!)!!.exists())
        // A transparent PNG is sent on white, not black.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val sent = Base64.decode(read(uri("logo.png", png)).images[0], Base64.NO_WRAP)
        assertEquals(android.graphics.Color.WHITE, BitmapFactory.decodeByteArray(sent, 0, sent.size).getPixel(0, 0))
        assertEquals("Hello Word\nSecond & last", read(uri("a.docx", docx)).text)
        val sheet = read(uri("b.xlsx", xlsx))
        assertEquals("xlsx" to "Name\t42\nAli\tx\n\n7", sheet.kind to sheet.text)
        failsWith("unsupported") { read(uri("notes.txt", "plain".toByteArray())) }
        failsWith("too_many") { read(uri("eleventh.jpg", jpeg()), images = 0) }
        failsWith("failed") { read(uri("broken.docx", "not a zip".toByteArray())) }
        failsWith("too_big") { read(uri("huge.docx", ByteArray(26_214_401))) }
    }

    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, result: Intent?, notice: String? = null) {
        compose.onNodeWithText(button).performClick()
        val give: () -> Unit = {
            scenario.onActivity { a ->
                val shadow = shadowOf(a)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
            }
        }
        if (notice != null) compose.waitForNotice(notice, give)
        else { give(); compose.waitUntil(10_000) { compose.hasNoText(EN.att_opening) } }
    }

    @Test fun photoWordExcelAndCameraAttachAndAreSentAndChipsGo() {
        val scenario = TestApp.launchSignedIn()
        compose.onNodeWithText(EN.navChat).performClick()
        pick(scenario, EN.att_photo, Intent().setData(uri("cat.jpg", jpeg())))
        pick(scenario, EN.att_doc, Intent().setData(uri("report.docx", docx)))
        pick(scenario, EN.att_doc, Intent().setData(uri("sums.xlsx", xlsx)))
        for (name in listOf("cat.jpg", "report.docx", "sums.xlsx")) compose.onNodeWithText(name).assertExists()
        pick(scenario, EN.att_doc, Intent().setData(uri("notes.txt", "plain".toByteArray())), EN.attachUnsupported)
        // A camera photo lands in cacheDir/files and attaches like a picked one.
        compose.onNodeWithText(EN.camera).performClick()
        scenario.onActivity { a ->
            val shadow = shadowOf(a)
            val started = shadow.nextStartedActivityForResult.intent
            val out = started.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            a.contentResolver.openOutputStream(out)!!.use { it.write(jpeg()) }
            shadow.receiveResult(started, Activity.RESULT_OK, null)
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("✕")).fetchSemanticsNodes().size == 4 }
        // Removing a chip drops its thumbnail.
        val thumbs = { ImageStore.dir(File(context.filesDir, "chats")).list()!!.size }
        assertEquals(2, thumbs())
        compose.onAllNodes(hasText("✕"))[3].performScrollTo().performClick()
        assertEquals(1, thumbs())
        compose.onAllNodes(hasSetTextAction()).filterToOne(hasText(EN.inputPlaceholder)).performTextInput("what are these")
        compose.onNodeWithText(EN.send).performClick()
        compose.waitForText("Attachments: report.docx, sums.xlsx. Images: 1.", substring = true)
        val sent = TestApp.stubState().getJSONObject("last_chat").getJSONArray("messages").getJSONObject(0)
        assertEquals(1, sent.getJSONArray("images").length())
        assertEquals("Hello Word\nSecond & last", sent.getJSONArray("docs").getJSONObject(0).getString("text"))
        val saved = ChatStore(context).let { it.load(it.list().single().id) }.first().attachments
        assertEquals(listOf("image", "docx", "xlsx"), saved.map { it.kind })
        assertFalse(saved.any { it.images.isNotEmpty() || it.text != null })
        // Edit puts the text back with the attachments, and they are sent again.
        compose.waitForText(EN.send)
        compose.onNodeWithText(EN.edit).performClick()
        compose.onAllNodes(hasSetTextAction()).filterToOne(hasText("what are these")).performTextReplacement("again")
        compose.onNodeWithText(EN.send).performClick()
        compose.waitForText("You said: again Attachments: report.docx, sums.xlsx. Images: 1.", substring = true)
    }

    @Test fun pdfPagesAreSentAsImagesAndALongOneIsCut() {
        val scenario = TestApp.launchSignedIn()
        compose.onNodeWithText(EN.navChat).performClick()
        pick(scenario, EN.att_doc, Intent().setData(uri("three.pdf", pdf(3))))
        compose.onAllNodes(hasSetTextAction()).filterToOne(hasText(EN.inputPlaceholder)).performTextInput("read it")
        compose.onNodeWithText(EN.send).performClick()
        compose.waitForText("You said: read it Images: 3.", substring = true)
        pick(scenario, EN.att_doc, Intent().setData(uri("fake.pdf", "not a pdf".toByteArray())), EN.attachFailed)
        pick(scenario, EN.att_doc, Intent().setData(uri("long.pdf", pdf(12))))
        compose.onNodeWithText(String.format(EN.att_partial, 10, 12)).assertExists()
    }

    @Test fun eleventhImageIsTooManyAndVoiceTypingNeedsARecogniser() {
        val scenario = TestApp.launchSignedIn()
        compose.onNodeWithText(EN.navChat).performClick()
        compose.waitForText(EN.mic)
        compose.waitForNotice(EN.noStt) { compose.onNodeWithText(EN.mic).performClick() }
        repeat(10) { pick(scenario, EN.att_photo, Intent().setData(uri("p$it.jpg", jpeg()))) }
        pick(scenario, EN.att_photo, Intent().setData(uri("p11.jpg", jpeg())), EN.attachTooMany)
        assertEquals(10, compose.onAllNodes(hasText("✕")).fetchSemanticsNodes().size)
    }
}
